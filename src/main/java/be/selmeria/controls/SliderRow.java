/*
 * Binds a one-character variable to a seek bar whose positions are steps from a start value to an
 * end value, with a play button that advances the bar on its own. Moving the bar writes the step's
 * value to VariableManager. Changes reported for the variable move the bar back to the nearest
 * step without writing again. Playback runs on a background thread that posts one increment to the
 * UI thread every 200 ms until the last step. The variable stays reserved in Registry and is
 * released, with a graph redraw, once neither playback nor dragging is active.
 */
package be.selmeria.controls;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import be.selmeria.ControlPanel;
import be.selmeria.MainActivity;
import be.selmeria.R;
import be.selmeria.engine.variables.VariableListener;
import be.selmeria.engine.variables.VariableManager;
import be.selmeria.dialogs.SliderDialog;
import be.selmeria.gesture.ComplexGraphView;
import be.selmeria.gesture.RealGraphView;
import be.selmeria.model.Registry;

import java.text.DecimalFormat;
import java.util.Set;

public class SliderRow extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, VariableListener {
    /**
     * Up to three decimals with trailing zeros dropped, so 0.5 shows as "0.5" and 1/3 as "0.333".
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("#.###");
    private ControlPanel controlPanel;
    private char varName;
    private AppCompatTextView valueText;
    private AppCompatSeekBar seekBar;
    private AppCompatImageButton playButton;
    private AppCompatButton editButton;
    private double from;
    private double to;
    private double step;
    /**
     * Number of positions including both ends; the seek bar's max is count - 1.
     */
    private int count;
    // Set when the slider position was taken from the variable rather than from a step
    private boolean offStep;
    /**
     * Set while this class moves the bar itself, so onProgressChanged does not write that position
     * back to the variable.
     */
    private boolean updatingProgress;
    /**
     * True while the user drags the bar; fast mode then stays on even if playback stops.
     */
    private boolean tracking;
    private volatile boolean playing;
    /**
     * The latest playback thread; an older one that sees playing again after a quick restart ends.
     */
    private volatile Thread playThread;

    private static boolean isDefinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private void syncFromVariable() {
        this.updatingProgress = true;
        double value = VariableManager.getValue(this.varName);
        // Clamped to 0..1, so values outside the range pin the bar to an end; with from 0, to 1
        // and count 5, a value of 0.5 gives 0.5 * 4 = 2, which is progress 2 (step value 0.6).
        double position = Math.min(Math.max((value - this.from) / (this.to - this.from), 0.0d), 1.0d);
        this.seekBar.setProgress((int) Math.round(position * (this.count - 1)));
        this.valueText.setText(FORMAT.format(value));
        this.offStep = true;
        this.updatingProgress = false;
    }

    private void startPlayback() {
        final boolean restarted;
        // At the end the bar rewinds to 0; with updatingProgress false this also sets the variable
        // to from.
        if (this.seekBar.getProgress() == this.seekBar.getMax()) {
            this.seekBar.setProgress(0);
            restarted = true;
        } else {
            restarted = this.offStep;
            if (this.offStep) {
                // Snaps the variable onto the current step before stepping on.
                onProgressChanged(this.seekBar, this.seekBar.getProgress(), false);
            }
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (restarted) {
                        // An extra pause so the first value is visible before the first increment.
                        Thread.sleep(200);
                    }
                    while (SliderRow.this.playing && SliderRow.this.playThread == Thread.currentThread()) {
                        int progress = SliderRow.this.seekBar.getProgress();
                        // Computed before the increment is posted: at progress max - 1 this post
                        // reaches the last step, and the loop ends without another sleep.
                        boolean last = progress >= SliderRow.this.seekBar.getMax() - 1;
                        if (progress < SliderRow.this.seekBar.getMax()) {
                            // Progress changes run on the UI thread through post, and
                            // onProgressChanged then writes each step's value.
                            SliderRow.this.seekBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    SliderRow.this.seekBar.incrementProgressBy(1);
                                }
                            });
                        }
                        if (last) {
                            break;
                        }
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e) {
                }
                // Skipped when the user already stopped or restarted playback.
                if (SliderRow.this.playing && SliderRow.this.playThread == Thread.currentThread()) {
                    SliderRow.this.playButton.post(new Runnable() {
                        @Override
                        public void run() {
                            SliderRow.this.stopPlayback();
                        }
                    });
                }
            }
        });
        // Set before start so the loop condition already holds when the thread runs; assigning
        // playThread makes any older thread leave its loop.
        this.playing = true;
        this.playThread = thread;
        setFastMode(true);
        thread.start();
        this.playButton.setImageResource(android.R.drawable.ic_media_pause);
        this.controlPanel.removeSlider(this);
    }

    private void stopPlayback() {
        this.playing = false;
        // Fast mode stays on while the user is dragging; onStopTrackingTouch turns it off.
        if (!this.tracking) {
            setFastMode(false);
        }
        this.playButton.setImageResource(android.R.drawable.ic_media_play);
    }

    private void setFastMode(boolean enabled) {
        if (enabled) {
            // Enabling only reserves the character; no redraw happens here.
            Registry.setCharReserved(this.varName, true);
            return;
        }
        Registry.setCharReserved(this.varName, false);
        if (getContext() instanceof MainActivity) {
            RealGraphView graph2D = ((MainActivity) getContext()).getGraph2D();
            ComplexGraphView graph3D = ((MainActivity) getContext()).getGraph3D();
            // Only one view is refreshed: the 2D view if present, otherwise the 3D view.
            if (graph2D != null) {
                graph2D.requestRedraw();
            } else if (graph3D != null) {
                graph3D.refresh();
            }
        }
    }

    public void setRange(double liveFrom, double liveTo, double liveStep) {
        // Unchanged settings do nothing and keep the current position.
        if (this.from != liveFrom || this.to != liveTo || this.step != liveStep) {
            if (isDefinite(liveFrom) && isDefinite(liveTo) && isDefinite(liveStep)) {
                if (0.0d >= liveStep) {
                    throw new IllegalArgumentException("Step must be positive");
                } else if (liveTo <= liveFrom) {
                    throw new IllegalArgumentException("To must be greater than from");
                } else {
                    // From 0 to 1 with step 0.3 gives ceil(3.33) + 1 = 5 positions: 0, 0.3, 0.6,
                    // 0.9 and finally 1. From 0 to 10 with step 0.01 gives 1001 and is rejected.
                    int stepCount = ((int) Math.ceil((liveTo - liveFrom) / liveStep)) + 1;
                    if (stepCount > 1000) {
                        throw new IllegalArgumentException("Count exceeds maximum of 1000");
                    }
                    // Every check comes before these assignments, so a rejected range leaves the
                    // old one in place.
                    this.from = liveFrom;
                    this.to = liveTo;
                    this.step = liveStep;
                    this.count = stepCount;
                    // setMax can move the progress, so the write-back is suppressed around it.
                    this.updatingProgress = true;
                    this.seekBar.setMax(stepCount - 1);
                    this.updatingProgress = false;
                    // Positions the bar for the variable's current value within the new range.
                    syncFromVariable();
                }
            } else {
                throw new IllegalArgumentException("Arguments are not definite");
            }
        }
    }

    @Override
    public void onValuesChanged(Set<Character> names) {
        // Resyncs only when this row's variable is among the changed names.
        if (names.contains(Character.valueOf(this.varName))) {
            syncFromVariable();
        }
    }

    /**
     * Stores newValue in the variable and returns VariableManager's result.
     */
    public boolean setValue(double newValue) {
        return VariableManager.setValue(this.varName, newValue);
    }

    @Override
    public void onValuesReset(Set<Character> resetVars) {
        // Warns only if the panel still lists this variable; ~N becomes its name.
        if (resetVars.contains(Character.valueOf(this.varName)) && this.controlPanel.hasVar(this.varName)) {
            Toast.makeText(getContext(), getResources().getString(R.string.toast_sld_nocomplex).replace("~N", "" + this.varName), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDefinitionsChanged(Set<Character> set) {
    }

    public double[] getRange() {
        // Returns a new array on each call, ordered from, to, step.
        return new double[]{this.from, this.to, this.step};
    }

    public double getValue() {
        return VariableManager.getValue(this.varName);
    }

    public char getVarName() {
        return this.varName;
    }

    @Override
    public void onClick(View view) {
        if (view == this.editButton) {
            new SliderDialog(getContext(), this.controlPanel, this).show();
        } else if (view == this.playButton) {
            if (!this.playing) {
                startPlayback();
            } else {
                stopPlayback();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!this.updatingProgress) {
            // The last position maps to to itself rather than from + (count - 1) * step, so a
            // range that is not a multiple of step still ends exactly at to.
            double d = progress < this.count - 1 ? this.from + (progress * this.step) : this.to;
            VariableManager.setValue(this.varName, d);
            this.offStep = false;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.tracking = true;
        // The variable stays reserved while dragging; on stop it is released only if playback is
        // not running.
        setFastMode(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.tracking = false;
        if (!this.playing) {
            setFastMode(false);
        }
    }

    protected SliderRow() {
        super(null);
    }
}
