/*
 * Callers push values through setGeneratingFilename and setProgress, which store them in fields
 * and post a refresh to the main looper. onCreateDialog inflates the views and refreshes once from
 * those fields, so values set before the dialog existed still appear. updateViews is the one place
 * that copies the fields onto the views, and it skips any view not yet inflated.
 */
package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeRadialProgress;
import com.privotec.measuremap.custom.MaterialDialog;

/**
 * Progress of an export: the file being written and a 0-100 radial progress. The values may come
 * from any thread and before the dialog exists; they are kept and shown on the UI thread.
 */
public class ExportProgressDialogFragment extends DialogFragment {
    /**
     * Bound to the main looper, not the caller's thread, so posted refreshes run on the UI thread
     * whichever thread calls the setters.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mTextView;
    private AwesomeRadialProgress mProgress;
    private String mFilename;
    private int mProgressValue;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.map_offliner_progress, null, false);
        mTextView = (TextView) root.findViewById(R.id.text);
        mProgress = (AwesomeRadialProgress) root.findViewById(R.id.progress);
        // With a maximum of 100 the stored value reads as a percentage, for example 40 fills 40 of
        // 100; values are passed on without clamping.
        mProgress.setMaxValue(100);
        updateViews();
        return new MaterialDialog.Builder(getActivity())
                .setCustomView(root)
                .setPositiveButton(R.string.hide, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        return true;
                    }
                })
                .setCancelOnTouchOutside(true)
                .setTitle(R.string.menu_export)
                .create();
    }

    public void setGeneratingFilename(String filename) {
        mFilename = filename;
        postUpdate();
    }

    public void setProgress(int progress) {
        mProgressValue = progress;
        postUpdate();
    }

    /**
     * Each setter posts its own refresh, so quick calls queue several, and each reads the latest
     * field values when it runs.
     */
    private void postUpdate() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    private void updateViews() {
        // A null filename leaves the text untouched, so the layout's own text shows until the
        // first name arrives.
        if (mTextView != null && mFilename != null) {
            mTextView.setText(mFilename);
        }
        if (mProgress != null) {
            mProgress.setProgress(mProgressValue);
        }
    }
}
