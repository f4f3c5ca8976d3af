package com.dalvinex.ver_id.services;

import android.net.Uri;

import com.dalvinex.ver_id.model.FaceDetectionResult;
import com.dalvinex.ver_id.session.VerIDSessionResult;

/**
 * Evaluates the face detection results of a session into the session result
 */
public interface IResultEvaluationService {

    /**
     * Supplies the URI of the image a result was detected in, written only when asked for
     */
    interface ImageSupplier {
        Uri supplyImageUri();
    }

    /**
     * @param faceDetectionResult Face detection result
     * @param imageSupplier Supplier of the result's image
     * @return Session result after adding the face detection result
     */
    VerIDSessionResult addResult(FaceDetectionResult faceDetectionResult, ImageSupplier imageSupplier);

    boolean getIsStopped();

    void setIsStopped(boolean stopped);
}
