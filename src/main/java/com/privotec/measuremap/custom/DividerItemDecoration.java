package com.privotec.measuremap.custom;

import android.content.Context;

/**
 * List divider (the theme's android:listDivider) between the rows of a RecyclerView, for the
 * given LinearLayoutManager orientation.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
