package com.dalvinex.ver_id;

import com.dalvinex.detreclib.detection.FBFace;

/**
 * Runs plain face detection and reports the result to the listener.
 */
public class VerIDFaceDetectionOperation extends VerIDOperation {

    VerIDImage image;
    boolean angled;
    Listener listener;

    /**
     * Create a face detection operation.
     * @param image Image in which to detect a face
     * @param angled True if the face is expected to be angled
     * @param listener Listener for the detection event
     */
    public VerIDFaceDetectionOperation(VerIDImage image, boolean angled, Listener listener) {
        this.image = image;
        this.angled = angled;
        this.listener = listener;
    }

    /**
     * Operation listener
     */
    public interface Listener {

        /**
         * Called when a face has been detected
         * @param image Image in which the face is detected
         * @param face Detected face
         */
        void onFaceDetected(VerIDImage image, FBFace face);

        /**
         * Called when face detection fails
         * @param image Image in which the face detection fails
         * @param exception Exception
         */
        void onFaceDetectionFailed(VerIDImage image, Exception exception);
    }

    @Override
    public void run() {
        // Without a listener nothing runs at all, so no face is detected or logged.
        if (listener != null) {
            try {
                FBFace face = detectFace(this.image, this.angled);
                this.listener.onFaceDetected(this.image, face);
            } catch (Exception e) {
                // Every exception from detectFace ends up here, including a FaceDetectionException
                // for a missing, unsuitable or low-quality face.
                this.listener.onFaceDetectionFailed(this.image, e);
            }
        }
    }

}
