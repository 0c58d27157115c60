/*
 * Builds a MaterialDialog whose only content is a platform ProgressBar; it sets no title or
 * buttons of its own and nothing in it changes after creation.
 */
package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.ProgressBar;

import com.privotec.measuremap.custom.MaterialDialog;

/**
 * A dialog with an indeterminate progress, for work that gives no percentage.
 */
public class ProgressDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .setCustomView(new ProgressBar(getActivity()))
                .create();
    }
}
