/*
 * Builds a dialog whose whole layout is made in code when it is first shown. The Builder only
 * collects texts, listeners and flags, and onCreate turns them into a vertical column: an optional
 * title, a scrolling message, a custom view and a right-aligned button bar. Because the views
 * appear only then, an enable state or positive text set earlier is kept in a field or in the
 * shared Builder and applied in onCreate. The created-listener runs last, once every view exists,
 * so it is where callers can reach the buttons or the custom view.
 */
package com.privotec.measuremap.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privotec.measuremap.R;

/**
 * The app's dialog: optional title, message and custom view above a negative and a positive
 * button, made with MaterialDialog.Builder. A button's listener returns true to close the dialog
 * and false to keep it open; a button without a listener just closes it. With immediate dismiss
 * the dialog closes before the listener runs.
 */
public class MaterialDialog extends Dialog {

    public interface OnClickListener {
        /** which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. Returns true to dismiss. */
        boolean onClick(MaterialDialog dialog, int which);
    }

    public interface OnDialogCreatedListener {
        void onDialogCreated(MaterialDialog dialog);
    }

    /**
     * Shared with the Builder that made the dialog. setPositiveButtonText writes into it, so a
     * later onCreate reads the new text.
     */
    private final Builder mBuilder;
    /**
     * Null until onCreate runs, and stays null for a button whose text is null.
     */
    private Button mPositiveButton, mNegativeButton;
    /**
     * Holds the wanted state while the button does not exist yet; onCreate applies it.
     */
    private boolean mPositiveEnabled = true;
    private OnDialogCreatedListener mOnDialogCreatedListener;

    /**
     * Private, so dialogs come only from Builder.create. The title feature is requested here
     * because it must come before setContentView in onCreate.
     */
    private MaterialDialog(Builder builder) {
        super(builder.context);
        mBuilder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(builder.cancelOnTouchOutside);
        setOnCancelListener(builder.onCancelListener);
        setOnDismissListener(builder.onDismissListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // 24 dp is both the side padding of the title, message and custom view and the top padding
        // of the column.
        int pad = dp(24);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, pad, 0, dp(8));

        if (mBuilder.title != null) {
            TextView title = new TextView(context);
            title.setText(mBuilder.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(pad, 0, pad, dp(16));
            root.addView(title);
        }
        if (mBuilder.message != null) {
            TextView message = new TextView(context);
            message.setText(mBuilder.message);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            message.setPadding(pad, 0, pad, dp(16));
            ScrollView scroll = new ScrollView(context);
            scroll.addView(message);
            // Height 0 with weight 1 gives the message the space left over. It shares that space
            // equally with a custom view of the same weight and scrolls when its text is longer.
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        View custom = mBuilder.customView;
        // A View passed to setCustomView wins over a layout id, and an id of 0 means none.
        // Inflating against root with attach false gives the view layout params without adding it
        // to root.
        if (custom == null && mBuilder.customViewId != 0) {
            custom = LayoutInflater.from(context).inflate(mBuilder.customViewId, root, false);
        }
        if (custom != null) {
            // A View can have only one parent, so a view still attached elsewhere is detached
            // first; otherwise addView would throw.
            if (custom.getParent() instanceof ViewGroup) {
                ((ViewGroup) custom.getParent()).removeView(custom);
            }
            FrameLayout frame = new FrameLayout(context);
            frame.setPadding(pad, 0, pad, 0);
            frame.addView(custom);
            root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }

        LinearLayout buttons = new LinearLayout(context);
        // The negative button is added first, so it sits left of the positive one, and END gravity
        // pushes both to the right edge.
        buttons.setGravity(Gravity.END);
        buttons.setPadding(dp(8), dp(8), dp(8), 0);
        mNegativeButton = button(buttons, mBuilder.negativeText, DialogInterface.BUTTON_NEGATIVE, mBuilder.negativeListener);
        mPositiveButton = button(buttons, mBuilder.positiveText, DialogInterface.BUTTON_POSITIVE, mBuilder.positiveListener);
        root.addView(buttons);
        setContentView(root);

        // Applies a disable requested before the dialog was shown.
        setPositiveButtonEnabled(mPositiveEnabled);
        if (mOnDialogCreatedListener != null) {
            mOnDialogCreatedListener.onDialogCreated(this);
        }
    }

    /**
     * Returns null and adds nothing when text is null, which is how a dialog gets one button or
     * none. With immediate dismiss the dialog closes first and the listener's return value is
     * ignored. Without it, a listener that returns false keeps the dialog open.
     */
    private Button button(LinearLayout bar, CharSequence text, final int which, final OnClickListener listener) {
        if (text == null) {
            return null;
        }
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBuilder.immediateDismiss) {
                    dismiss();
                    if (listener != null) {
                        listener.onClick(MaterialDialog.this, which);
                    }
                } else if (listener == null || listener.onClick(MaterialDialog.this, which)) {
                    dismiss();
                }
            }
        });
        bar.addView(button);
        return button;
    }

    /**
     * Converts dp to pixels with the screen density, rounded. At density 2.0, dp(24) gives 48 px;
     * at 1.5 it gives 36.
     */
    private int dp(float dp) {
        return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
    }

    /** Called once the dialog's views exist (on its first show). */
    public void setOnDialogCreatedListener(OnDialogCreatedListener listener) {
        mOnDialogCreatedListener = listener;
    }

    /**
     * May be called before the dialog is shown; the value is stored and applied in onCreate. A
     * disabled button is also faded to 40% opacity.
     */
    public void setPositiveButtonEnabled(boolean enabled) {
        mPositiveEnabled = enabled;
        if (mPositiveButton != null) {
            mPositiveButton.setEnabled(enabled);
            mPositiveButton.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /**
     * The text is stored in the Builder as well, so it is used if the views are built after this
     * call.
     */
    public void setPositiveButtonText(int textId) {
        mBuilder.positiveText = getContext().getText(textId);
        if (mPositiveButton != null) {
            mPositiveButton.setText(textId);
        }
    }

    /**
     * Each setter overwrites the earlier value and returns the builder for chaining. Unset texts
     * stay null, so that part is left out; flags stay false and the layout id stays 0. The int
     * overloads resolve the resource through the builder's context at call time.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title, message, positiveText, negativeText;
        private OnClickListener positiveListener, negativeListener;
        private View customView;
        private int customViewId;
        private boolean cancelOnTouchOutside, immediateDismiss;
        private DialogInterface.OnCancelListener onCancelListener;
        private DialogInterface.OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setCustomView(View view) {
            customView = view;
            return this;
        }

        public Builder setCustomView(int layoutId) {
            customViewId = layoutId;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setCancelOnTouchOutside(boolean cancel) {
            cancelOnTouchOutside = cancel;
            return this;
        }

        public Builder setImmediateDismiss(boolean immediate) {
            immediateDismiss = immediate;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            onCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        /**
         * Only constructs the dialog; nothing is laid out until it is shown.
         */
        public MaterialDialog create() {
            return new MaterialDialog(this);
        }
    }
}
