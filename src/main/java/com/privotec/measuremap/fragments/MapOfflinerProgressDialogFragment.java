/*
 * Shows a dialog with a radial progress bar out of 100 and a message for the map offliner.
 * setProgress may be called before or after the dialog is created. Values from early calls are
 * held in mStartProgress and mStartText and applied in onCreateDialog; later calls update the
 * views directly. The hide button's handler only returns true.
 */
package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeRadialProgress;
import com.privotec.measuremap.custom.MaterialDialog;

public class MapOfflinerProgressDialogFragment extends DialogFragment {
    private TextView mTextView;
    private AwesomeRadialProgress mProgress;
    // Progress given before the dialog exists, shown when it is created
    private int mStartProgress;
    private String mStartText;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.map_offliner_progress, null, false);
        mTextView = (TextView) root.findViewById(R.id.text);
        mProgress = (AwesomeRadialProgress) root.findViewById(R.id.progress);
        // The maximum is 100, so progress is taken as a percentage; 37 fills 37% of the ring.
        mProgress.setMaxValue(100);
        mProgress.setProgress(mStartProgress);
        // If no text was given earlier, the layout's own text stays.
        if (mStartText != null) mTextView.setText(mStartText);
        return new MaterialDialog.Builder(getActivity())
            .setCustomView(root)
            .setPositiveButton(R.string.hide, new MaterialDialog.OnClickListener() {
                @Override
                public boolean onClick(MaterialDialog dialog, int id) {
                    return true;
                }
            })
            .setCancelOnTouchOutside(true)
            .setTitle(R.string.map_offliner)
            .create();
    }

    /**
     * Before the dialog exists (show() commits later) the values are kept for onCreateDialog. A
     * null text keeps the current message.
     */
    public void setProgress(int progress, String text) {
        // mProgress stays null until onCreateDialog has run, which shows that the views do not
        // exist yet.
        if (mProgress == null) {
            mStartProgress = progress;
            if (text != null) mStartText = text;
            return;
        }
        if (text != null) {
            mTextView.setText(text);
        }
        mProgress.setProgress(progress);
    }
}
