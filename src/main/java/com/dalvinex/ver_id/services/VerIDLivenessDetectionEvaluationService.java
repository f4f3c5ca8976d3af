package com.dalvinex.ver_id.services;

import com.dalvinex.ver_id.model.FaceDetectionResult;
import com.dalvinex.ver_id.session.FaceDetectionStatus;
import com.dalvinex.ver_id.session.VerIDLivenessDetectionSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionResult;

/**
 * Evaluates and collects Ver-ID face detection results for liveness detection
 */
public class VerIDLivenessDetectionEvaluationService extends VerIDResultEvaluationService<VerIDLivenessDetectionSessionSettings> {

    /**
     * Initialize a service for liveness detection evaluation
     *
     * @param settings Liveness detection settings
     */
    public VerIDLivenessDetectionEvaluationService(VerIDLivenessDetectionSessionSettings settings) {
        super(settings);
    }

    @Override
    VerIDSessionResult evaluateResult(FaceDetectionResult detectionResult) {
        VerIDSessionResult evaluationResult = super.evaluateResult(detectionResult);
        // Turning the opposite way from the requested bearing fails the anti-spoofing challenge.
        // The base class would leave it WAITING. Template handling is inherited, so templates are
        // discarded once extracted.
        if (detectionResult.status == FaceDetectionStatus.FACE_TURNED_OPPOSITE) {
            evaluationResult.outcome = VerIDSessionResult.Outcome.FAIL_ANTI_SPOOFING_CHALLENGE;
        }
        return evaluationResult;
    }
}
