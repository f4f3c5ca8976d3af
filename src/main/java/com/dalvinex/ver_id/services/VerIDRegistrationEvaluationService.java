package com.dalvinex.ver_id.services;

import android.net.Uri;
import android.util.Log;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.FaceDetectionResult;
import com.dalvinex.ver_id.model.VerIDFace;
import com.dalvinex.ver_id.model.VerIDUser;
import com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionResult;

/**
 * Evaluates and collects Ver-ID face detection results for registration
 */
public class VerIDRegistrationEvaluationService extends VerIDResultEvaluationService<VerIDRegistrationSessionSettings> {

    /**
     * Initialize a Ver-ID registration evaluation service
     *
     * @param settings Session settings
     */
    public VerIDRegistrationEvaluationService(VerIDRegistrationSessionSettings settings) {
        super(settings);
    }

    /**
     * The template is kept and not discarded, because registerFacesAsUser later needs every
     * collected face.
     */
    @Override
    void processFaceTemplate(long faceId, FBFace fbFace) {
        result.updateFace(faceId, fbFace);
    }

    @Override
    public VerIDSessionResult addResult(FaceDetectionResult faceDetectionResult, ImageSupplier imageSupplier) {
        // Once the outcome leaves WAITING and PROCESSING, frames are ignored and the same result
        // is returned.
        if (result.outcome == VerIDSessionResult.Outcome.WAITING || result.outcome == VerIDSessionResult.Outcome.PROCESSING) {
            if (result.outcome == VerIDSessionResult.Outcome.WAITING) {
                // Make sure the face fits the request bearing
                VerIDSessionResult er = evaluateResult(faceDetectionResult);
                // A non-positive frame's outcome is copied as the overall outcome. Unlike the base
                // class, outstanding extraction jobs don't switch it to PROCESSING.
                if (er.isPositive()) {
                    // Add the face to the registration result if the required number of faces hasn't already been reached
                    int numberOfResultsToCollect = settings.numberOfResultsToCollect;
                    // numberOfResultsToCollect faces are collected for each bearing to register.
                    // For example, 2 results × 3 bearings means 6 faces before PROCESSING.
                    if (result.getConstituentResults().size() < numberOfResultsToCollect*settings.bearingsToRegister.length) {
                        er.setImageUri(imageSupplier.supplyImageUri());
                        result.addPositiveResult(er);
                    }
                    // Record initial overall success or failure
                    if (result.getConstituentResults().size() < numberOfResultsToCollect*settings.bearingsToRegister.length) {
                        // More faces need to be collected before processing
                        result.outcome = VerIDSessionResult.Outcome.WAITING;
                    } else {
                        // Proceed to processing
                        result.outcome = VerIDSessionResult.Outcome.PROCESSING;
                    }
                } else {
                    // The constituent session result isn't a success. Record it as an overall outcome
                    result.outcome = er.outcome;
                }
            }
            if (result.outcome == VerIDSessionResult.Outcome.PROCESSING) {
                // Retrieve outstanding face template extraction results
                long[] faceIds = result.getFaceTemplateExtractionJobIds();
                for (long faceId : faceIds) {
                    // Stopping exits the poll loop early, leaving the remaining jobs unpolled in
                    // this call.
                    if (getIsStopped()) {
                        break;
                    }
                    try {
                        // A null template is skipped, so processFaceTemplate only receives
                        // extracted templates.
                        FBFace fbFace = FaceAuthentication.pollBackgroundProcessingByFaceId(faceId);
                        if (fbFace != null) {
                            processFaceTemplate(faceId, fbFace);
                        }
                    } catch (Exception e) {
                        // Polling the face template extraction failed
                        result.outcome = VerIDSessionResult.Outcome.DET_REC_LIB_FAILURE;
                    }
                }
                // The outcome becomes SUCCESS only once no extraction job is outstanding.
                if (result.getFaceTemplateExtractionJobIds().length == 0) {
                    // Processing finished
                    result.outcome = VerIDSessionResult.Outcome.SUCCESS;
                }
            }
            // Register if each face template has been collected and there are no failures
            if (result.isPositive()) {
                // Register the faces
                try {
                    // Registration runs in the same call that reaches a positive outcome.
                    VerIDFace[] faces = result.getFacesSuitableForRecognition();
                    VerIDUser user = VerID.shared.registerFacesAsUser(faces, settings.userId, settings.appendIfUserExists);
                    // One user entry is recorded for each bearing the returned user has.
                    for (VerID.Bearing bearing : user.getBearings()) {
                        result.addUser(user.getUserId(), bearing);
                    }
                } catch (Exception e) {
                    // Registration failed
                    result.outcome = VerIDSessionResult.Outcome.DET_REC_LIB_FAILURE;
                }
                // Attempt to set the profile image
                Uri[] straightImages = result.getImageUris(VerID.Bearing.STRAIGHT);
                // The first straight-bearing image becomes the profile picture. A failure here is
                // only logged and leaves the outcome unchanged.
                if (straightImages.length > 0) {
                    try {
                        VerID.shared.saveImageUriAsProfilePictureForUser(straightImages[0], settings.userId);
                    } catch (Exception e) {
                        Log.w("Ver-ID", "Failed to save profile image for user "+settings.userId, e);
                    }
                }
            }
        }
        return result;
    }
}
