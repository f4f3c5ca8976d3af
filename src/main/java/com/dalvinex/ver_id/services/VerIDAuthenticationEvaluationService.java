/*
 * Runs an authentication session on top of the base evaluation service, which collects face
 * results and polls face template extraction. Each frame goes through the base addResult first.
 * Once the shared session result turns positive, the user is authenticated against the faces that
 * are suitable for recognition. Face templates are kept while they are collected so they can be
 * used for authentication, and they are discarded only after the authentication attempt.
 */
package com.dalvinex.ver_id.services;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.FaceDetectionResult;
import com.dalvinex.ver_id.model.VerIDFace;
import com.dalvinex.ver_id.session.FaceDetectionStatus;
import com.dalvinex.ver_id.session.VerIDAuthenticationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionResult;

/**
 * Evaluates and collects Ver-ID face detection results for authentication
 */
public class VerIDAuthenticationEvaluationService extends VerIDResultEvaluationService<VerIDAuthenticationSessionSettings> {

    /**
     * Initialize an authentication evaluation service
     *
     * @param settings Authentication session settings
     */
    public VerIDAuthenticationEvaluationService(VerIDAuthenticationSessionSettings settings) {
        super(settings);
    }

    @Override
    VerIDSessionResult evaluateResult(FaceDetectionResult detectionResult) {
        VerIDSessionResult evaluationResult = super.evaluateResult(detectionResult);
        // The base evaluation leaves this status as WAITING, so a face turned away from the
        // requested bearing is turned into an explicit anti-spoofing failure here.
        if (detectionResult.status == FaceDetectionStatus.FACE_TURNED_OPPOSITE) {
            evaluationResult.outcome = VerIDSessionResult.Outcome.FAIL_ANTI_SPOOFING_CHALLENGE;
        }
        return evaluationResult;
    }

    /**
     * Unlike the base version, this does not discard templates. The faces must stay usable until
     * authenticateUserInFaces has run, and addResult then discards them itself.
     */
    @Override
    void processFaceTemplate(long faceId, FBFace fbFace) {
        result.updateFace(faceId, fbFace);
    }

    @Override
    public VerIDSessionResult addResult(FaceDetectionResult faceDetectionResult, ImageSupplier imageSupplier) {
        // The base call must come first because it collects the face and polls outstanding
        // templates, which decides whether result is positive.
        super.addResult(faceDetectionResult, imageSupplier);
        if (result.isPositive()) {
            // Authenticate faces
            VerIDFace[] faces = result.getFacesSuitableForRecognition();
            // An empty array means no usable template was obtained, which counts as too few
            // results rather than a failed match.
            if (faces.length == 0) {
                result.outcome = VerIDSessionResult.Outcome.FAIL_NUMBER_OF_RESULTS;
            } else {
                try {
                    // The boolean flag is true only for STRICT liveness detection; every other
                    // setting passes false.
                    boolean authenticated = VerID.shared.authenticateUserInFaces(settings.userId, faces, settings.getLivenessDetection() == VerID.LivenessDetection.STRICT);
                    if (!authenticated) {
                        result.outcome = VerIDSessionResult.Outcome.NOT_AUTHENTICATED;
                    }
                } catch (Exception e) {
                    // Any library exception marks the whole session as a library failure, but the
                    // faces are still discarded below.
                    result.outcome = VerIDSessionResult.Outcome.DET_REC_LIB_FAILURE;
                }
                // Discard faces
                FBFace[] fbFaces = new FBFace[faces.length];
                for (int i=0; i<faces.length; i++) {
                    fbFaces[i] = faces[i].getFbFace();
                }
                // Discard errors are swallowed so they cannot replace the outcome already set by
                // authentication.
                try {
                    FaceAuthentication.discardFaces(fbFaces);
                } catch (Exception ignore) {}
            }
        }
        // The same session result object is returned on every call, so callers see the outcome
        // accumulate across frames.
        return result;
    }
}
