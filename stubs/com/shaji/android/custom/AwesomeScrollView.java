// Stand-in for the maker's scroll view (com.shaji): a ScrollView that reports scroll changes to one listener.
package com.shaji.android.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class AwesomeScrollView extends ScrollView {
    public interface OnAwesomeScrollChangeListener {
        void onAwesomeScrollChange(AwesomeScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private OnAwesomeScrollChangeListener mListener;

    public AwesomeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnAwesomeScrollChangeListener(OnAwesomeScrollChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (mListener != null) {
            mListener.onAwesomeScrollChange(this, x, y, oldx, oldy);
        }
    }
}
