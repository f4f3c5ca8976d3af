/*
 * Smooths float samples by returning the arithmetic mean of the samples the base class currently
 * holds.
 */
package com.dalvinex.ver_id.util;

/**
 * Smoothing by averaging float samples
 */
public class FloatSmoothing extends Smoothing<Float> {

    protected Float computeAverage() {
        float total = 0;
        for (Float sample : samples) {
            total += sample;
        }
        // Samples 1, 2 and 6 give 9 / 3 = 3.
        return total/samples.size();
    }

    public FloatSmoothing(int sampleCount) {
        super(sampleCount);
    }

    @Override
    protected Float computeSmoothedValue() {
        return computeAverage();
    }
}
