// Stand-in for the maker's system bar helper (com.shaji): tells the sizes of the system bars the activity's window
// draws under (translucent status / navigation bars, from window flags or theme).
package com.shaji.android.custom;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.WindowManager;

public class SystemBarTintManager {
    private final SystemBarConfig mConfig;

    public SystemBarTintManager(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.windowTranslucentStatus,
                android.R.attr.windowTranslucentNavigation});
        boolean translucentStatus = a.getBoolean(0, false) || (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        boolean translucentNavigation = a.getBoolean(1, false) || (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
        a.recycle();
        mConfig = new SystemBarConfig(activity, translucentStatus, translucentNavigation);
    }

    public SystemBarConfig getConfig() {
        return mConfig;
    }

    public static class SystemBarConfig {
        private final boolean mTranslucentStatus;
        private final int mStatusBarHeight, mActionBarHeight, mNavigationBarHeight;

        SystemBarConfig(Activity activity, boolean translucentStatus, boolean translucentNavigation) {
            Resources res = activity.getResources();
            mTranslucentStatus = translucentStatus;
            mStatusBarHeight = dimension(res, "status_bar_height");
            TypedValue tv = new TypedValue();
            mActionBarHeight = activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
                    ? TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics()) : 0;
            // The navigation bar lies at the bottom on tablets and in portrait; at the side on phones in landscape.
            boolean atBottom = res.getConfiguration().smallestScreenWidthDp >= 600
                    || res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            mNavigationBarHeight = translucentNavigation && atBottom ? dimension(res, "navigation_bar_height") : 0;
        }

        private static int dimension(Resources res, String name) {
            int id = res.getIdentifier(name, "dimen", "android");
            return id > 0 ? res.getDimensionPixelSize(id) : 0;
        }

        public int getStatusBarHeight() {
            return mStatusBarHeight;
        }

        /** Height of the window area under a translucent status bar, plus the action bar's if asked. */
        public int getPixelInsetTop(boolean withActionBar) {
            return (mTranslucentStatus ? mStatusBarHeight : 0) + (withActionBar ? mActionBarHeight : 0);
        }

        /** Height of a translucent navigation bar at the bottom of the screen, else 0. */
        public int getPixelInsetBottom() {
            return mNavigationBarHeight;
        }
    }
}
