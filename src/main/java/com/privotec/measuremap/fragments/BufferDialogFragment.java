/*
 * Shows a MaterialDialog with a distance box and a join-style radio group for the polygon whose id
 * is in the arguments. The positive button stays disabled until the box holds a number above zero;
 * this is checked on every edit and once when the dialog's views exist. On create, the distance is
 * converted to meters, the polygon is buffered with the chosen JTS join style and the app is asked
 * to cluster. Only then does the dialog close.
 */
package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePolygon;
import com.vividsolutions.jts.operation.buffer.BufferParameters;

/**
 * Creates a buffer around a polygon: the distance is typed in the short length unit, the corner
 * style is round, mitre or bevel.
 */
public class BufferDialogFragment extends DialogFragment {

    /**
     * Argument key of the polygon id, set through newInstance.
     */
    private static final String KEY_POLYGON_ID = "/polygonId";

    /**
     * Kept as a field because the text watcher and the created-listener reach the dialog's button
     * through it.
     */
    private MaterialDialog mDialog;
    private EditText etDistance;

    public static BufferDialogFragment newInstance(int polygonId) {
        Bundle args = new Bundle();
        args.putInt(KEY_POLYGON_ID, polygonId);
        BufferDialogFragment fragment = new BufferDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final App app = (App) getActivity().getApplication();
        final int polygonId = getArguments().getInt(KEY_POLYGON_ID);

        // Inflated without a parent; MaterialDialog wraps it in its own frame.
        View view = getActivity().getLayoutInflater().inflate(R.layout.buffer_dialog, null, false);
        etDistance = (EditText) view.findViewById(R.id.buffer_distance_et);
        final RadioGroup rgJoin = (RadioGroup) view.findViewById(R.id.buffer_join_rg);
        ((TextView) view.findViewById(R.id.buffer_unit_tv)).setText(app.getDistanceUnit(true));

        etDistance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: "" or "-3" disable the button, while "2.5" enables it. mDialog is
                // already set here, since the watcher fires only on edits made after
                // onCreateDialog.
                mDialog.setPositiveButtonEnabled(getDistance() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mDialog = new MaterialDialog.Builder(getActivity())
                .setTitle(R.string.buffer)
                .setCustomView(view)
                .setPositiveButton(R.string.create, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int which) {
                        // Looked up at click time because the polygon may be gone by then. In that
                        // case returning false keeps the dialog open.
                        AwesomePolygon poly = app.getPolygonById(polygonId);
                        double distance = getDistance();
                        if (poly == null || distance <= 0) {
                            return false;
                        }
                        int joinStyle;
                        // With nothing checked the id is -1, and the round join is used.
                        int checked = rgJoin.getCheckedRadioButtonId();
                        if (checked == R.id.buffer_join_mitre_rb) {
                            joinStyle = BufferParameters.JOIN_MITRE;
                        } else if (checked == R.id.buffer_join_bevel_rb) {
                            joinStyle = BufferParameters.JOIN_BEVEL;
                        } else {
                            joinStyle = BufferParameters.JOIN_ROUND;
                        }
                        // The true flag selects the short unit, the same one the label next to the
                        // box shows.
                        poly.createBuffer(app.convertToMeters(distance, true), joinStyle);
                        app.cluster();
                        return true;
                    }
                })
                .setNegativeButton(R.string.cancel, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int which) {
                        return true;
                    }
                })
                .setCancelOnTouchOutside(true)
                .create();
        // Runs once the button exists, so an empty box on first show starts with the button
        // disabled.
        mDialog.setOnDialogCreatedListener(new MaterialDialog.OnDialogCreatedListener() {
            @Override
            public void onDialogCreated(MaterialDialog dialog) {
                mDialog.setPositiveButtonEnabled(getDistance() > 0);
            }
        });
        return mDialog;
    }

    /**
     * The typed distance, or 0 when the box holds no number.
     */
    private double getDistance() {
        // Surrounding spaces are ignored; text such as "2,5" or "" is not a number and gives 0.
        try {
            return Double.parseDouble(etDistance.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
