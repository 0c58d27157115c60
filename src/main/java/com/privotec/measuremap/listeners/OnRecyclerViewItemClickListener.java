/*
 * Reports a click on a list item's view, together with its position.
 */
package com.privotec.measuremap.listeners;

import android.view.View;

public interface OnRecyclerViewItemClickListener {
    void onItemClick(View view, int position);
}
