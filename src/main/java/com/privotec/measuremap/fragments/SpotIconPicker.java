/*
 * Builds, once in its constructor, a grid of tappable 48 dp icons, one for each position
 * SpotIconFetcher knows, inside a focusable popup, and show() drops that popup below the anchor
 * view. Each icon's click listener keeps its own id and resource, passes them to the listener if
 * there is one, then dismisses the popup.
 */
package com.privotec.measuremap.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.privotec.measuremap.R;
import com.privotec.measuremap.imageutils.SpotIconFetcher;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.utils.Utils;

/**
 * Popup grid of the spot icons under the spot's icon view. A tap hands the icon's id and drawable
 * to the listener and closes the popup.
 */
public class SpotIconPicker {

    /**
     * Receives the picked position in SpotIconFetcher's list and the drawable resource id found at
     * that position.
     */
    public interface OnIconPickedListener {
        void onIconPicked(int iconId, int resource);
    }

    private BaseMainActivity mActivity;
    private ImageView mAnchor;
    private OnIconPickedListener mListener;
    private PopupWindow mPopupWindow;

    public SpotIconPicker(BaseMainActivity activity, ImageView anchor, OnIconPickedListener listener) {
        mActivity = activity;
        mAnchor = anchor;
        mListener = listener;
        init();
    }

    private void init() {
        View rootView = mActivity.getLayoutInflater().inflate(R.layout.spot_icon_picker, null, false);
        GridLayout grid = (GridLayout) rootView.findViewById(R.id.spot_icon_grid);
        // 48 dp converted to pixels for the screen's density; each icon gets a square cell of this
        // size.
        int size = Utils.convertPixelsFromDp(mActivity, 48);

        for (int id = 0; id < SpotIconFetcher.getIconCount(); id++) {
            // Copies of the loop values, so each anonymous listener keeps the id and resource of
            // its own icon.
            final int iconId = id;
            final int resource = SpotIconFetcher.getResourceById(id);
            ImageView icon = new ImageView(mActivity);
            icon.setImageResource(resource);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onIconPicked(iconId, resource);
                    }
                    // mPopupWindow is assigned after this loop, but before any icon can be tapped,
                    // because the popup can only be shown once init has finished.
                    mPopupWindow.dismiss();
                }
            });
            grid.addView(icon);
        }

        // The popup is focusable (the last argument), so it takes touches and the back key while
        // open.
        mPopupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background together with setOutsideTouchable lets a touch outside the popup dismiss
        // it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
    }

    public void show() {
        mPopupWindow.showAsDropDown(mAnchor);
    }
}
