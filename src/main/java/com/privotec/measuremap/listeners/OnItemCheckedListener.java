/*
 * Reports a changed checked state for the item at the given position.
 */
package com.privotec.measuremap.listeners;

public interface OnItemCheckedListener {
    void onItemChecked(boolean isChecked, int position);
}
