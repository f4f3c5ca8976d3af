package com.dalvinex.ver_id.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Vector;

/**
 * Abstract class for implementing various smoothing algorithms.
 * @param <T> Smoothing class type (e.g. float or Point).
 */
public abstract class Smoothing<T> {

    /**
     * Samples used for smoothing.
     */
    protected final Vector<T> samples;
    private T smoothedValue;

    private Smoothing() {
        this.samples = new Vector<>(1);
    }

    /**
     * Constructor.
     *
     * @param sampleCount How many samples to use for smoothing.
     */
    public Smoothing(int sampleCount) {
        // The vector capacity is the window size and must be at least 1; addSample keeps the
        // vector from growing past it.
        this.samples = new Vector<>(sampleCount);
    }

    /**
     * Override to process values (e.g. for pre-calculation).
     *
     * @param sample Sample to process.
     */
    protected void processSample(T sample) {
        // NOP
    }

    /**
     * Add a sample for smoothing.
     *
     * @param sample New sample.
     */
    public void addSample(@NonNull T sample) {
        // Oldest samples are dropped first, leaving a sliding window; with capacity 3, after five
        // samples it holds the third to fifth.
        while (samples.size() + 1 > samples.capacity()) {
            samples.removeElementAt(0);
        }
        samples.addElement(sample);
        // The subclass sees the sample after it joins the window and before the smoothed value is
        // recomputed.
        processSample(sample);
        smoothedValue = computeSmoothedValue();
    }

    /**
     * Calculate the smoothed value from the added samples.
     *
     * @return Smoothed value.
     */
    protected abstract T computeSmoothedValue();

    /**
     * Get the smoothed value or null if no smoothed value is yet available.
     *
     * @return Smoothed value.
     */
    @Nullable
    public final T getSmoothedValue() {
        return smoothedValue;
    }

    @Nullable
    public final T getSmoothedValue(T defaultValue) {
        // The default is returned only before the first sample or after reset.
        return smoothedValue != null ? smoothedValue : defaultValue;
    }

    /**
     * Reset the smoothing (removes all samples).
     */
    public void reset() {
        samples.clear();
        smoothedValue = null;
    }
}
