/*
 * Registers one face from a given image to a user at a requested head bearing, and reports the
 * outcome through an optional listener and the shared log. The run method detects a face and
 * rejects it unless its deviation from the requested bearing counts as straight. It opens
 * enrollment for the derived per-bearing user ID only when that bearing is not yet registered,
 * then adds the face. Any failure after detection discards the detected face before reporting; a
 * detection failure reports with no face.
 */
package com.dalvinex.ver_id;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.util.ILogger;

import java.util.UUID;

public class VerIDRegistrationOperation extends VerIDOperation {

    public interface Listener {
        void onUserRegistered(String userId, VerIDImage image, FBFace face);
        void onRegistrationFailed(VerIDImage image, Exception error);
    }

    VerID.Bearing bearing = VerID.Bearing.STRAIGHT;
    VerIDImage image;
    boolean append;
    String userId;
    Listener listener;

    public VerIDRegistrationOperation(VerIDImage image, boolean append, String userId, VerID.Bearing bearing, Listener listener) {
        this.image = image;
        this.append = append;
        this.userId = userId;
        this.bearing = bearing;
        this.listener = listener;
    }

    /**
     * Builds the log message and, when a face exists, appends the bearing computed from its Euler
     * angles so a mismatch is visible; face is null when detection itself failed.
     */
    private void reportError(Exception error, FBFace face) {
        String message = "Failed to register " + bearing.toString() + " face for user " + userId;
        if (face != null) {
            message += ", detected bearing " + new VerID.EulerAngleF(face).toBearing().toString();
        }
        VerID.shared.log(ILogger.EventType.INFO, message, image, face);
        if (listener != null) {
            listener.onRegistrationFailed(image, error);
        }
    }

    @Override
    public void run() {
        // The generated ID is written back to the field, so the listener's onUserRegistered
        // receives it.
        if (userId == null) {
            // No user ID provided - generate UUID
            userId = UUID.randomUUID().toString();
        }
        FBFace face;
        try {
            face = detectFace(image, bearing != VerID.Bearing.STRAIGHT);
        } catch (Exception e) {
            reportError(e, null);
            return;
        }
        boolean success;
        try {
            // Throwing here, inside the try, sends a wrong-bearing face through the same
            // discard-and-report path as enrollment errors.
            if (!VerID.deviationOfFaceAgainstBearing(face, bearing).isStraight()) {
                throw new VerIDFaceBearingException(0, face);
            }
            // Add face to user
            String detRecLibUserId = VerID.getDetRecLibUserId(userId, bearing);
            if (!VerID.shared.isUserBearingRegistered(userId, bearing)) {
                FaceAuthentication.startEnrollment(detRecLibUserId);
            }
            success = FaceAuthentication.addFace(detRecLibUserId, face);
        } catch (Exception e) {
            discardFace(face);
            reportError(e, face);
            return;
        }
        if (success) {
            // Notify listener
            VerID.shared.log(ILogger.EventType.INFO, "Registered " + bearing.toString() + " face for user " + userId, image, face);
            if (listener != null) {
                listener.onUserRegistered(userId, image, face);
            }
        } else {
            discardFace(face);
            Exception error = new Exception("Failed to register face");
            reportError(error, face);
        }
    }
}
