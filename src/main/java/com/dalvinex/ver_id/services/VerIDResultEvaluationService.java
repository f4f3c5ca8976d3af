package com.dalvinex.ver_id.services;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.model.FaceDetectionResult;
import com.dalvinex.ver_id.model.VerIDFace;
import com.dalvinex.ver_id.session.FaceDetectionStatus;
import com.dalvinex.ver_id.session.VerIDSessionResult;
import com.dalvinex.ver_id.session.VerIDSessionSettings;

/**
 * Evaluates and collects Ver-ID face detection results
 */
public class VerIDResultEvaluationService<T extends VerIDSessionSettings> implements IResultEvaluationService {

    public final T settings;
    /**
     * Session result
     */
    protected VerIDSessionResult result = new VerIDSessionResult();
    /**
     * Outcome of the last evaluated result
     */
    protected VerIDSessionResult.Outcome lastOutcome = VerIDSessionResult.Outcome.SUCCESS;
    /**
     * Checked between template polls. When set, addResult stops polling and leaves the remaining
     * jobs outstanding.
     */
    private boolean isStopped = false;

    /**
     * Initialize evaluation service
     *
     * @param settings Session settings
     */
    public VerIDResultEvaluationService(T settings) {
        this.settings = settings;
    }

    /**
     * Evaluates an individual face detection result
     *
     * @param detectionResult Face detection result to evaluate
     * @return Session results
     */
    VerIDSessionResult evaluateResult(FaceDetectionResult detectionResult) {
        // Starts as WAITING. Any status other than aligned, lost or failed leaves it WAITING, so
        // collection continues with the next frame.
        VerIDSessionResult evaluationResult = new VerIDSessionResult(VerIDSessionResult.Outcome.WAITING, null, new VerIDFace(detectionResult.face), detectionResult.requestedBearing);
        if (detectionResult.status == FaceDetectionStatus.FACE_ALIGNED) {
            // The face is in the requested orientation
            evaluationResult.outcome = VerIDSessionResult.Outcome.SUCCESS;
        } else if (detectionResult.status == FaceDetectionStatus.FACE_LOST) {
            evaluationResult.outcome = VerIDSessionResult.Outcome.FACE_LOST;
        } else if (detectionResult.status == FaceDetectionStatus.FAILED) {
            evaluationResult.outcome = VerIDSessionResult.Outcome.DET_REC_LIB_FAILURE;
        }
        return evaluationResult;
    }

    /**
     * Process obtained face template
     *
     * @param faceId Face ID of the obtained face template
     * @param fbFace Face template retrieved from DetRec library
     */
    void processFaceTemplate(long faceId, FBFace fbFace) {
        // The template is recorded before any discard. It is discarded only when the library marks
        // it discardable, and any exception is swallowed.
        try {
            result.updateFace(faceId, fbFace);
            if (fbFace != null && fbFace.isDiscardable()) {
                // Discard face
                FaceAuthentication.discardFace(fbFace);
            }
        } catch (Exception ignore) {}
    }

    @Override
    public VerIDSessionResult addResult(FaceDetectionResult faceDetectionResult, ImageSupplier imageSupplier) {
        // Only WAITING and PROCESSING accept frames. Any other outcome is final and is returned
        // unchanged.
        if (result.outcome == VerIDSessionResult.Outcome.WAITING || result.outcome == VerIDSessionResult.Outcome.PROCESSING) {
            if (result.outcome == VerIDSessionResult.Outcome.WAITING) {
                // Make sure the face fits the request bearing
                VerIDSessionResult er = evaluateResult(faceDetectionResult);
                if (er.isPositive()) {
                    // Add the face to the evaluation result if the required number of faces hasn't already been reached
                    int numberOfResultsToCollect = settings.numberOfResultsToCollect;
                    // Frames beyond numberOfResultsToCollect are not stored, and no image is
                    // requested from the supplier for them.
                    if (result.getConstituentResults().size() < numberOfResultsToCollect) {
                        er.setImageUri(imageSupplier.supplyImageUri());
                        result.addPositiveResult(er);
                    }
                    lastOutcome = VerIDSessionResult.Outcome.SUCCESS;
                    // Record initial overall success or failure
                    if (result.getConstituentResults().size() < numberOfResultsToCollect) {
                        // More faces need to be collected before processing
                        result.outcome = VerIDSessionResult.Outcome.WAITING;
                    } else {
                        // Proceed to processing
                        result.outcome = VerIDSessionResult.Outcome.PROCESSING;
                    }
                } else {
                    lastOutcome = er.outcome;
                    // The constituent session result isn't a success. Record it as an overall outcome
                    result.outcome = er.outcome;
                    // A failing frame with extraction jobs still running switches to PROCESSING so
                    // those jobs are drained. lastOutcome keeps the failure to report afterwards.
                    if (er.outcome != VerIDSessionResult.Outcome.WAITING && result.getFaceTemplateExtractionJobIds().length > 0) {
                        // Waiting for outstanding face template extraction jobs
                        result.outcome = VerIDSessionResult.Outcome.PROCESSING;
                    }
                }
            }
            if (result.outcome == VerIDSessionResult.Outcome.PROCESSING) {
                // Retrieve outstanding face template extraction results
                long[] faceIds = result.getFaceTemplateExtractionJobIds();
                for (long faceId : faceIds) {
                    if (isStopped) {
                        break;
                    }
                    try {
                        FBFace fbFace = FaceAuthentication.pollBackgroundProcessingByFaceId(faceId);
                        if (fbFace != null) {
                            processFaceTemplate(faceId, fbFace);
                        }
                    } catch (Exception e) {
                        // Polling the face template extraction failed
                        result.outcome = VerIDSessionResult.Outcome.DET_REC_LIB_FAILURE;
                        // A polling error returns at once and skips the remaining jobs in this
                        // call.
                        return result;
                    }
                }
                // The final outcome is the last frame's outcome, not necessarily SUCCESS. A
                // failure that arrived while jobs were pending is reported once they finish.
                if (result.getFaceTemplateExtractionJobIds().length == 0) {
                    // Processing finished
                    result.outcome = lastOutcome;
                }
            }
        }
        return result;
    }

    /**
     * Check if evaluation has been stopped
     *
     * @return True if evaluation has stopped
     */
    @Override
    public boolean getIsStopped() {
        return isStopped;
    }

    /**
     * Set whether evaluation should be stopped
     *
     * @param stopped True to stop evaluation, false to resume evaluation
     */
    @Override
    public void setIsStopped(boolean stopped) {
        isStopped = stopped;
    }
}
