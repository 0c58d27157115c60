// Stand-in for the maker's Roboto text widgets (com.shaji): a plain EditText.
package com.shaji.android.custom.robototextview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class RobotoEditText extends EditText {
    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
