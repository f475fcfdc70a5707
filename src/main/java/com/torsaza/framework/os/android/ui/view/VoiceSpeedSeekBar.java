/*
 * Reports the speed to its own listener once, when the user lifts the thumb, and ignores all
 * values in between. The bar registers itself as its own SeekBar listener in the constructor.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The seek bar of the reading-aloud speed (0 to 100). The chosen speed is reported when the
 * user lets go of the thumb.
 */
public class VoiceSpeedSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * A listener of its own, distinct from SeekBar's nested interface of the same name, which
     * receives the final value only.
     */
    public interface OnSeekBarChangeListener {
        void onStopTrackingTouch(int progress);
    }

    public static final int MAX_SPEED = 100;

    private OnSeekBarChangeListener changeListener;

    public VoiceSpeedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(MAX_SPEED);
        // The bar listens to itself. Because SeekBar keeps a single listener, calling
        // setOnSeekBarChangeListener from outside would replace this one, and speed changes would
        // stop reaching changeListener.
        super.setOnSeekBarChangeListener(this);
    }

    public void setChangeListener(OnSeekBarChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Progress during dragging is deliberately not forwarded.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Uses the bar's progress at release, a value from 0 to MAX_SPEED.
        if (changeListener != null) {
            changeListener.onStopTrackingTouch(seekBar.getProgress());
        }
    }
}
