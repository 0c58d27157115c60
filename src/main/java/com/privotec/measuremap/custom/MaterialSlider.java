/*
 * Registers itself as the seek bar's own change listener in the constructor and forwards those
 * events to the one listener set by setOnSliderChangeListener. With no listener set, events are
 * dropped.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar reporting to one OnSliderChangeListener: every progress change (also the ones made by
 * setProgress, with fromUser false) and the end of each drag.
 */
public class MaterialSlider extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnSliderChangeListener {
        void onSliderChange(MaterialSlider slider, int progress, boolean fromUser);

        void onStopTrack(MaterialSlider slider, int progress);
    }

    private OnSliderChangeListener mListener;

    public MaterialSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Because the bar listens to itself, an outside call to setOnSeekBarChangeListener would
        // replace this and stop the forwarding.
        setOnSeekBarChangeListener(this);
    }

    public void setOnSliderChangeListener(OnSliderChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mListener != null) {
            mListener.onSliderChange(this, progress, fromUser);
        }
    }

    /**
     * The start of a drag is not forwarded.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mListener != null) {
            // Reads the final progress from the bar itself.
            mListener.onStopTrack(this, getProgress());
        }
    }
}
