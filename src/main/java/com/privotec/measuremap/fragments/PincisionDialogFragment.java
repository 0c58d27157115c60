/*
 * Lets the user place the next polygon point by typing a distance, a bearing, or both, measured
 * from the last point of the app's current polygon. Each of the two switches enables one field,
 * and turning one switch off forces the other on, so the dialog runs in one of three modes. Each
 * switch change swaps the note text and the positive button label. Every edit and every switch
 * change re-runs canContinue to enable or disable the positive button. On confirm, the mode and
 * any fixed value are stored on the map fragment, the point is computed with
 * SphericalUtil.computeOffset, and it is handed to the activity's addPolygonPoint.
 */
package com.privotec.measuremap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.utils.Constants;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.rey.material.widget.Switch;

public class PincisionDialogFragment extends DialogFragment {
    private App app;
    private BaseMainActivity mActivity;
    private MaterialDialog mDialog;
    private BaseMainActivity.AwesomeMapFragment mMap;
    private EditText etAngle, etDistance;
    private Switch swAngle, swDistance;
    private TextView tvNote;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseMainActivity, because any other activity fails this cast. The
        // reference is used later to add points, read the crosshair position and hide the
        // keyboard.
        mActivity = (BaseMainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getActivity().getApplication();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The map fragment is looked up by id in the host's fragment manager, so it must be
        // attached there when the dialog is built. Its pincision fields are written on confirm.
        mMap = (BaseMainActivity.AwesomeMapFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.map_fragment);

        View view = getActivity().getLayoutInflater().inflate(R.layout.pincision_dialog, null, false);

        etAngle = (EditText) view.findViewById(R.id.pincision_angle_et);
        etDistance = (EditText) view.findViewById(R.id.pincision_distance_et);
        swDistance = (Switch) view.findViewById(R.id.pincision_distance_sw);
        swAngle = (Switch) view.findViewById(R.id.pincision_angle_sw);
        tvNote = (TextView) view.findViewById(R.id.pincision_msg_tv);

        // TextInputLayout holds its EditText in an inner frame, so the layout is the grandparent.
        ((TextInputLayout) etDistance.getParent().getParent()).setHint(getString(R.string.distance) + " (" + app.getDistanceUnit(true) + ")");

        etDistance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-validates on each edit, so the positive button follows the field contents as
                // they are typed.
                mDialog.setPositiveButtonEnabled(canContinue());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etAngle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mDialog.setPositiveButtonEnabled(canContinue());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        swAngle.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                // The field follows its switch. Turning angle off forces distance on, so user
                // clicks can never leave both switches off. setChecked comes first so that the
                // label and note set after it win over anything the other switch's listener sets
                // in response.
                etAngle.setEnabled(checked);
                if (!checked) {
                    swDistance.setChecked(true);
                    mDialog.setPositiveButtonText(R.string.set_angle);
                    tvNote.setText(R.string.pincision_with_fixed_distance);
                    tvNote.setVisibility(View.VISIBLE);
                } else {
                    tvNote.setVisibility(View.GONE);
                    mDialog.setPositiveButtonText(R.string.add);
                }
                mDialog.setPositiveButtonEnabled(canContinue());
            }
        });
        swDistance.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                // Mirror of the angle listener with the roles swapped: turning distance off forces
                // angle on and shows the fixed-angle note.
                etDistance.setEnabled(checked);
                if (!checked) {
                    swAngle.setChecked(true);
                    mDialog.setPositiveButtonText(R.string.set_distance);
                    tvNote.setText(R.string.pincision_with_fixed_angle);
                    tvNote.setVisibility(View.VISIBLE);
                } else {
                    tvNote.setVisibility(View.GONE);
                    mDialog.setPositiveButtonText(R.string.add);
                }
                mDialog.setPositiveButtonEnabled(canContinue());
            }
        });

        mDialog = new MaterialDialog.Builder(getActivity())
                .setCustomView(view)
                .setPositiveButton(getString(R.string.add), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int which) {

                        // A point is added only when a current polygon with a last point exists.
                        // Otherwise the click returns false and nothing is added.
                        if (app.mCurrentPolygon != null && app.mCurrentPolygon.getLastPoint() != null) {

                            LatLng lastPosition = app.mCurrentPolygon.getLastPoint().getPosition();
                            if (lastPosition != null) {
                                boolean useDistance = swDistance.isChecked();
                                boolean useAngle = swAngle.isChecked();

                                String nDistance = etDistance.getText().toString().trim();
                                String nAngle = etAngle.getText().toString().trim();

                                // With both switches on, the typed bearing in degrees and the
                                // typed distance, converted to meters, are used directly. Example:
                                // if the unit is meters, 100 and 90 put the point 100 m due east
                                // of the last point, because computeOffset takes a heading in
                                // degrees clockwise from north. An empty field counts as 0 here,
                                // although canContinue rejects empty fields.
                                if (useDistance && useAngle) { // distance and angle both given
                                    mMap.pincisionMode = Constants.CrosshairOp.OP_ADD;
                                    double angle;
                                    if (nAngle.equals("")) {
                                        angle = 0f;
                                    } else {
                                        angle = Float.parseFloat(nAngle);
                                    }
                                    double distance = app.convertToMeters((nDistance.equals("")) ? 0.0 : Float.parseFloat(nDistance), true);

                                    LatLng point = SphericalUtil.computeOffset(lastPosition, distance, angle);
                                    mActivity.addPolygonPoint(point);

                                } else if (useDistance) { //use only distance
                                    // Fixed distance: the typed distance in meters is stored as
                                    // pincisionFixedValue. The bearing is computed by
                                    // computeHeading360 from the last point and the crosshair
                                    // position, and the new point lies the typed distance away
                                    // along that bearing.
                                    mMap.pincisionMode = Constants.CrosshairOp.OP_ADD_FIXED_DISTANCE;

                                    double distance = app.convertToMeters((nDistance.equals("")) ? 0.0 : Float.parseFloat(nDistance), true);
                                    mMap.pincisionFixedValue = distance;

                                    LatLng crossPos = mActivity.getCrosshairPosition();
                                    double angle = SphericalUtil.computeHeading360(lastPosition, crossPos);

                                    LatLng point = SphericalUtil.computeOffset(lastPosition, distance, angle);
                                    mActivity.addPolygonPoint(point);

                                } else if (useAngle) { //use only angle
                                    // Fixed angle: pincisionFixedValue holds degrees here rather
                                    // than meters, so its unit depends on pincisionMode. The
                                    // distance is measured in meters from the last point to the
                                    // crosshair. For example, a crosshair 250 m away with angle 0
                                    // gives a point 250 m due north of the last point.
                                    mMap.pincisionMode = Constants.CrosshairOp.OP_ADD_FIXED_ANGLE;

                                    double angle;
                                    if (nAngle.equals("")) {
                                        angle = 0f;
                                    } else {
                                        angle = Float.parseFloat(nAngle);
                                    }
                                    mMap.pincisionFixedValue = angle;

                                    LatLng crossPos = mActivity.getCrosshairPosition();
                                    double distance = SphericalUtil.computeDistanceBetween(lastPosition, crossPos);

                                    LatLng point = SphericalUtil.computeOffset(lastPosition, distance, angle);
                                    mActivity.addPolygonPoint(point);
                                }

                                return true;
                            }
                        }

                        return false;
                    }

                })
                .setNegativeButton(getString(R.string.cancel), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int which) {
                        return true;
                    }
                })
                .setCancelOnTouchOutside(true)
                .create();

        // The switch listeners only react to changes, so the note is matched here to the switches'
        // starting state from the layout. The button label keeps its initial add text.
        boolean useDistance = swDistance.isChecked();
        boolean useAngle = swAngle.isChecked();

        if (useDistance && useAngle) {
            tvNote.setVisibility(View.GONE);

        } else if (useDistance) {
            tvNote.setText(R.string.pincision_with_fixed_distance);
            tvNote.setVisibility(View.VISIBLE);
        } else if (useAngle) {
            tvNote.setText(R.string.pincision_with_fixed_angle);
            tvNote.setVisibility(View.VISIBLE);
        }

        // The initial enable state is set once the dialog reports that it was created. With empty
        // fields canContinue gives false, so the button starts disabled.
        mDialog.setOnDialogCreatedListener(new MaterialDialog.OnDialogCreatedListener() {
            @Override
            public void onDialogCreated(MaterialDialog dialog) {
                mDialog.setPositiveButtonEnabled(canContinue());
            }
        });

        return mDialog;
    }

    /**
     * Every field whose switch is on must hold a number after trimming, so a lone "." does not
     * pass. Both switches off gives false.
     */
    private boolean canContinue() {
        boolean useDistance = swDistance.isChecked();
        boolean useAngle = swAngle.isChecked();

        String nDistance = etDistance.getText().toString().trim();
        String nAngle = etAngle.getText().toString().trim();

        if (useDistance && useAngle) {
            if (!isNumber(nAngle) || !isNumber(nDistance)) {
                return false;
            } else {
                return true;
            }

        } else if (useDistance) {
            return isNumber(nDistance);
        } else if (useAngle) {
            return isNumber(nAngle);
        }

        return false;
    }

    /**
     * Anything Float.parseFloat accepts counts as a number, including a leading sign and exponent
     * forms such as "1e2". The empty string throws and so fails.
     */
    private static boolean isNumber(String s) {
        try {
            Float.parseFloat(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Hides the soft keyboard on every dismissal, including a cancel by touching outside.
        mActivity.hideSoftKeyboard();
    }

    /**
     * Clears both fields once the views exist. Before onCreateDialog they are null and the call
     * does nothing. Clearing fires the text watchers, which then disable the positive button.
     */
    public void reset() {
        if (etDistance != null) etDistance.setText("");
        if (etAngle != null) etAngle.setText("");
    }
}
