/*
 * Smooths head-pose angles by feeding each sample's yaw, pitch and roll into three separate
 * FloatSmoothing instances and joining their averages into one reused EulerAngleF. The overrides
 * of processSample and computeSmoothedValue route samples to the component smoothers and build the
 * result from them. addSample also compares the smoothed value before and after each sample to
 * track how fast yaw and pitch are moving. reset clears the components and the velocity state
 * together.
 */
package com.dalvinex.ver_id.util;

import android.graphics.PointF;
import android.support.annotation.NonNull;

import com.dalvinex.ver_id.VerID;

/**
 * Smooths Euler angles by averaging each of yaw, pitch and roll separately.
 */
public class EulerAngleFSmoothing extends Smoothing {

    private final FloatSmoothing yawSmoothing;
    private final FloatSmoothing pitchSmoothing;
    private final FloatSmoothing rollSmoothing;
    /**
     * Time of the last sample in milliseconds; null until a first sample and after reset, so
     * velocity needs two samples.
     */
    private Long timeAdded = null;
    private float velocity = 0;
    /**
     * One object reused for every result, so values from an earlier call are overwritten by later
     * ones.
     */
    private VerID.EulerAngleF calculated;
    protected VerID.EulerAngleF getSmoothedAngles() {
        calculated.yaw = (Float) yawSmoothing.getSmoothedValue();
        calculated.pitch = (Float) pitchSmoothing.getSmoothedValue();
        calculated.roll = (Float) rollSmoothing.getSmoothedValue();
        return calculated;
    }

    public EulerAngleFSmoothing(int sampleCount) {
        super(sampleCount);
        yawSmoothing = new FloatSmoothing(sampleCount);
        pitchSmoothing = new FloatSmoothing(sampleCount);
        rollSmoothing = new FloatSmoothing(sampleCount);
        calculated = new VerID.EulerAngleF();
    }

    protected void addComponentSamples(VerID.EulerAngleF sample) {
        // The base class sees the whole sample first, then each angle goes to its own smoother.
        super.processSample(sample);
        yawSmoothing.addSample(sample.yaw);
        pitchSmoothing.addSample(sample.pitch);
        rollSmoothing.addSample(sample.roll);
    }

    @Override
    protected void processSample(Object sample) {
        addComponentSamples((VerID.EulerAngleF)sample);
    }

    /**
     * Add a sample of euler angles
     * @param sample euler angles sample
     */
    public void addSample(@NonNull VerID.EulerAngleF sample) {
        // Copied because the smoothed value may be the shared object that the next step
        // overwrites; the copy keeps the values from before this sample.
        VerID.EulerAngleF oldSmoothed = null;
        if (getSmoothedValue() != null) {
            oldSmoothed = new VerID.EulerAngleF((VerID.EulerAngleF)getSmoothedValue());
        }
        super.addSample(sample);
        long now = System.currentTimeMillis();
        VerID.EulerAngleF smoothedAngles = (VerID.EulerAngleF)getSmoothedValue();
        if (timeAdded != null && oldSmoothed != null) {
            PointF velocityVector = new PointF(smoothedAngles.yaw - oldSmoothed.yaw, smoothedAngles.pitch - oldSmoothed.pitch);
            // Length of the yaw/pitch change divided by elapsed ms, times 100: a change of 3 in
            // yaw and 4 in pitch over 50 ms gives 5 / 50 × 100 = 10.
            velocity = PointF.length(velocityVector.x, velocityVector.y) / (now - timeAdded) * 100f ;
        }
        timeAdded = Long.valueOf(now);
    }

    @Override
    public void addSample(@NonNull Object sample) {
        addSample((VerID.EulerAngleF)sample);
    }

    @Override
    protected Object computeSmoothedValue() {
        return getSmoothedAngles();
    }

    /**
     * Get velocity of action
     * @return change of smoothed yaw and pitch per 100 milliseconds
     */
    public float getVelocity() {
        return velocity;
    }

    @Override
    public void reset() {
        super.reset();
        yawSmoothing.reset();
        pitchSmoothing.reset();
        rollSmoothing.reset();
        // Clearing the time means the next velocity is only computed after two new samples.
        timeAdded = null;
        velocity = 0;
    }
}
