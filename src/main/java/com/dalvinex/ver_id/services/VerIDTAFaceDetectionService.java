package com.dalvinex.ver_id.services;

import android.graphics.RectF;

import com.dalvinex.shared.Size;
import com.dalvinex.ver_id.session.VerIDSessionSettings;

/**
 * Face detection service that accepts a face only when it lies fully inside the image
 * and is wider than a quarter of the image's shorter side
 */
public class VerIDTAFaceDetectionService extends VerIDFaceDetectionService {

    /**
     * Make a face detection service with default thresholds
     * @param settings Session settings
     */
    public VerIDTAFaceDetectionService(VerIDSessionSettings settings) {
        // The defaults use the same move threshold (12) and the same velocity threshold (5) on
        // both axes.
        this(settings,
                1000,
                2,
                12f,
                12f,
                5f,
                5f);
    }

    /**
     * Make a face detection service
     * @param settings Session settings
     * @param livenessDetectionTerminationTime Liveness detection termination time
     * @param faceUpdateThreshold Face update threshold
     * @param faceMoveThresholdX Face move threshold in x direction
     * @param faceMoveThresholdY Face move threshold in y direction
     * @param faceVelocityThresholdX Face velocity threshold in x direction
     * @param faceVelocityThresholdY Face velocity threshold in y direction
     */
    public VerIDTAFaceDetectionService(VerIDSessionSettings settings, long livenessDetectionTerminationTime, int faceUpdateThreshold, float faceMoveThresholdX, float faceMoveThresholdY, float faceVelocityThresholdX, float faceVelocityThresholdY) {
        super(settings,
                livenessDetectionTerminationTime,
                faceUpdateThreshold,
                faceMoveThresholdX,
                faceMoveThresholdY,
                faceVelocityThresholdX,
                faceVelocityThresholdY);
    }

    @Override
    public boolean isFaceWithBoundsFixedInImageSize(RectF faceBounds, Size size) {
        // The face must lie inside the image (touching an edge is allowed) and be wider than a
        // quarter of the shorter side. For example, in a 640×480 image it must be wider than 120.
        return new RectF(0,0,size.width,size.height).contains(faceBounds) && faceBounds.width() > Math.min(size.width, size.height)/4;
    }
}
