/*
 * Detects one face and accepts it only if its Euler angles map to the expected bearing, reporting
 * either way through the face detection Listener. Detection is asked to look for angled faces
 * whenever the expected bearing is not STRAIGHT.
 */
package com.dalvinex.ver_id;

import com.dalvinex.detreclib.detection.FBFace;

public class VerIDFaceBearingDetectionOperation extends VerIDOperation {

    private VerIDImage image;
    private VerID.Bearing expectedBearing;
    private VerIDFaceDetectionOperation.Listener listener;

    /**
     * Create a face bearing detection operation.
     * @param image Image in which to detect a face
     * @param expectedBearing Face bearing to detect
     * @param listener Listener for the detection event
     */
    public VerIDFaceBearingDetectionOperation(VerIDImage image, VerID.Bearing expectedBearing, VerIDFaceDetectionOperation.Listener listener) {
        this.image = image;
        this.expectedBearing = expectedBearing;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            FBFace face = detectFace(image, this.expectedBearing != VerID.Bearing.STRAIGHT);
            VerID.EulerAngleF eulerAngleF = new VerID.EulerAngleF(face);

            // A mismatch throws VerIDFaceBearingException carrying the detected face, which the
            // outer catch turns into onFaceDetectionFailed.
            if (eulerAngleF.toBearing() != expectedBearing) {
                throw new VerIDFaceBearingException(VerIDFaceBearingException.INVALID_BEARING, face);
            }

            if (listener != null) {
                // Listener errors are printed here so they cannot reach the outer catch and cause
                // a failure callback for a face that was already reported as found.
                try {
                    listener.onFaceDetected(image, face);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onFaceDetectionFailed(image, e);
            }
        }
    }

}
