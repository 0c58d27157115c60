/*
 * Builds a dialog that shows the map fragment's current track setting and lets the user pick time
 * or distance and type a value. The map fragment's trackModeDistance and trackModeTime fields are
 * the shared state: Enable sets one and zeroes the other, so after Enable only one of them is
 * non-zero. The Enable button is checked against getValue() > 0 once when the dialog is created
 * and again on every edit of the value box.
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
import com.privotec.measuremap.main.BaseMainActivity;

/**
 * Sets up track mode: a point is recorded every given number of seconds, or every given distance
 * walked. Enable writes the choice to the map fragment and tells the listener; Disable clears it
 * through the listener.
 */
public class TrackModeDialogFragment extends DialogFragment {

    public interface OnTrackModeListener {
        void onEnableTrackMode();
        void onDisableTrackMode();
    }

    /**
     * Seconds shown when no time interval is set yet or the map fragment is missing.
     */
    private static final int DEFAULT_SECONDS = 5;

    private OnTrackModeListener onTrackModeListener;
    private MaterialDialog mDialog;
    private EditText etValue;
    private RadioGroup rgMode;

    public void setOnTrackModeListener(OnTrackModeListener onTrackModeListener) {
        this.onTrackModeListener = onTrackModeListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The App supplies the unit settings used to convert between meters and the displayed
        // distance unit.
        final App app = (App) getActivity().getApplication();
        // May be null when no fragment sits in the map container, so every later use checks for
        // it.
        final BaseMainActivity.AwesomeMapFragment map = (BaseMainActivity.AwesomeMapFragment) getActivity()
                .getSupportFragmentManager().findFragmentById(R.id.map_fragment);

        View view = getActivity().getLayoutInflater().inflate(R.layout.track_mode_dialog, null, false);
        rgMode = (RadioGroup) view.findViewById(R.id.track_mode_rg);
        etValue = (EditText) view.findViewById(R.id.track_mode_value_et);
        final TextView tvUnit = (TextView) view.findViewById(R.id.track_mode_unit_tv);
        // Unit label shown beside the value while Distance is selected.
        final String distanceUnit = app.getDistanceUnit(true);

        // The current setting is shown first: a distance when one is set, else the time.
        if (map != null && map.trackModeDistance > 0) {
            rgMode.check(R.id.track_mode_distance_rb);
            // Stored meters are converted to the user's unit and rounded to a whole number for
            // display: a converted 24.6 shows as 25.
            etValue.setText(String.valueOf(Math.round(App.convertMetersTo(map.trackModeDistance, app.mMeasureUnit, app.mLengthUnit, true))));
            tvUnit.setText(distanceUnit);
        } else {
            rgMode.check(R.id.track_mode_time_rb);
            // A stored time of 0 counts as unset, so the default of 5 seconds is shown instead.
            etValue.setText(String.valueOf(map != null && map.trackModeTime > 0 ? map.trackModeTime : DEFAULT_SECONDS));
            tvUnit.setText(R.string.track_mode_seconds);
        }

        rgMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the unit label follows the radio choice and the typed number stays as it
                // is, so 10 seconds becomes 10 in the distance unit.
                tvUnit.setText(checkedId == R.id.track_mode_distance_rb ? distanceUnit : getString(R.string.track_mode_seconds));
            }
        });
        etValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so clearing the box, typing 0 or typing a non-number greys
                // out Enable.
                mDialog.setPositiveButtonEnabled(getValue() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mDialog = new MaterialDialog.Builder(getActivity())
                .setTitle(R.string.track_mode)
                .setCustomView(view)
                .setPositiveButton(R.string.track_mode_enable, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int which) {
                        double value = getValue();
                        // Nothing is written to the map fragment when the value is not positive or
                        // no map fragment was found.
                        if (value <= 0 || map == null) {
                            return false;
                        }
                        if (rgMode.getCheckedRadioButtonId() == R.id.track_mode_distance_rb) {
                            // A distance is typed in the display unit and stored in meters, and
                            // the time is zeroed so that only distance tracking is set.
                            map.trackModeDistance = app.convertToMeters(value, true);
                            map.trackModeTime = 0;
                        } else {
                            // Fractional seconds are rounded to the nearest whole number: 7.4
                            // becomes 7 and 2.5 becomes 3.
                            map.trackModeTime = (int) Math.round(value);
                            map.trackModeDistance = 0;
                        }
                        if (onTrackModeListener != null) {
                            onTrackModeListener.onEnableTrackMode();
                        }
                        return true;
                    }
                })
                .setNegativeButton(R.string.track_mode_disable, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int which) {
                        // Disable does not change the map fragment's fields here; clearing the
                        // mode is left to the listener.
                        if (onTrackModeListener != null) {
                            onTrackModeListener.onDisableTrackMode();
                        }
                        return true;
                    }
                })
                .setCancelOnTouchOutside(true)
                .create();
        // The text watcher was added after the value was prefilled, so the prefilled value is
        // checked here, once the dialog exists.
        mDialog.setOnDialogCreatedListener(new MaterialDialog.OnDialogCreatedListener() {
            @Override
            public void onDialogCreated(MaterialDialog dialog) {
                mDialog.setPositiveButtonEnabled(getValue() > 0);
            }
        });
        return mDialog;
    }

    /**
     * The typed number, or 0 when the box is empty or holds no number.
     */
    private double getValue() {
        try {
            // Surrounding spaces are ignored, and Double.parseDouble also accepts forms such as
            // "1e2", which gives 100.
            return Double.parseDouble(etValue.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onDestroyView() {
        // A retained dialog fragment would otherwise lose its dialog on rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
