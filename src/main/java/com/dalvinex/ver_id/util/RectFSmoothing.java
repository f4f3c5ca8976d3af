/*
 * Smooths a stream of rectangles by giving each of the four edges its own FloatSmoothing with the
 * same sample count and rebuilding a rectangle from their current smoothed values. Rectangles
 * arrive through the inherited addSample, which stores the sample, calls processSample to pass
 * each edge to its smoother, and only then calls computeSmoothedValue, so the edge smoothers are
 * always updated before the new rectangle is built from them.
 */
package com.dalvinex.ver_id.util;

import android.graphics.RectF;

/**
 * Class for smoothing rectangles.
 */
public class RectFSmoothing extends Smoothing {

    private final FloatSmoothing leftSmoothing;
    private final FloatSmoothing topSmoothing;
    private final FloatSmoothing rightSmoothing;
    private final FloatSmoothing bottomSmoothing;

    public RectFSmoothing(int sampleCount) {
        super(sampleCount);
        leftSmoothing = new FloatSmoothing(sampleCount);
        topSmoothing = new FloatSmoothing(sampleCount);
        rightSmoothing = new FloatSmoothing(sampleCount);
        bottomSmoothing = new FloatSmoothing(sampleCount);
    }

    /**
     * Get the last result of the smoothing algorithm.
     *
     * @return The smoothed value.
     */
    protected RectF getSmoothedRect() {
        return new RectF(leftSmoothing.getSmoothedValue(), topSmoothing.getSmoothedValue(), rightSmoothing.getSmoothedValue(), bottomSmoothing.getSmoothedValue());
    }

    /**
     * Add a rectangle sample to this smoothing instance.
     *
     * @param sample Rectangle sample.
     */
    protected void addRectSample(RectF sample) {
        leftSmoothing.addSample(sample.left);
        topSmoothing.addSample(sample.top);
        rightSmoothing.addSample(sample.right);
        bottomSmoothing.addSample(sample.bottom);
    }

    @Override
    protected void processSample(Object sample) {
        addRectSample((RectF)sample);
    }

    @Override
    protected Object computeSmoothedValue() {
        return getSmoothedRect();
    }

    @Override
    public void reset() {
        // Clears the inherited window and cached rectangle as well as every edge's samples, so the
        // next rectangle is not blended with edges from before the reset.
        super.reset();
        leftSmoothing.reset();
        topSmoothing.reset();
        rightSmoothing.reset();
        bottomSmoothing.reset();
    }
}
