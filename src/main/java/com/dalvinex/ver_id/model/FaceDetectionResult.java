/*
 * Mutable holder for one face detection outcome: image size, face bounds and angle, the detected
 * face, the requested bearing (STRAIGHT until set) and the status (STARTED until set).
 */
package com.dalvinex.ver_id.model;

import android.graphics.RectF;

import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.shared.Size;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.session.FaceDetectionStatus;

public class FaceDetectionResult {
    public Size imageSize;
    public RectF faceBounds;
    public VerID.EulerAngleF faceAngle;
    public VerID.Bearing requestedBearing = VerID.Bearing.STRAIGHT;
    public FaceDetectionStatus status = FaceDetectionStatus.STARTED;
    public FBFace face;
}
