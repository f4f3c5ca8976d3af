package com.dalvinex.ver_id.session;

import android.graphics.Bitmap;

import com.dalvinex.detreclib.detection.FBFace;

/**
 * Ver-ID session delegate interface
 */
public interface VerIDSessionDelegate {

    /**
     * Notifies the delegate when the session returns a result
     * @param session The session returning the result
     * @param result The session result
     * @param extractedFaceImage Face image cropped to the detected face
     * @param detectedFace The detected face
     */
    void sessionDidReturnResult(VerIDSession session, VerIDSessionResult result, Bitmap extractedFaceImage, FBFace detectedFace);

    /**
     * Notifies the delegate when the session ends
     * @param session The session that just concluded
     * @param outcome The outcome of the session
     */
    void sessionDidFinishWithOutcome(VerIDSession session, VerIDSessionResult.Outcome outcome);
}
