/*
 * Authenticates one user from one image: run detects a face, compares it with the user's enrolled
 * face-library subjects and reports the outcome through VerID.shared logging and an optional
 * listener. getSubjectIds picks which subjects are compared, based on bearingCheck. The detected
 * face is discarded after reporting, whatever the outcome.
 */
package com.dalvinex.ver_id;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.authentication.FaceAuthenticationResults;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.model.VerIDUser;
import com.dalvinex.ver_id.util.ILogger;

import java.util.ArrayList;
import java.util.EnumSet;

public class VerIDAuthenticationOperation extends VerIDOperation {

    public interface Listener {
        void onUserAuthenticated(VerIDUser user, VerIDImage image, FBFace face);
        void onAuthenticationFailed(VerIDImage image, Exception error);
    }
	VerIDImage image;
	VerID.Bearing expectedBearing = VerID.Bearing.STRAIGHT;
	VerID.Bearing targetBearing = VerID.Bearing.STRAIGHT;
	String userId = null;
	Listener listener = null;
	boolean strict = false;
	/**
	 * Set only when strict is true and the expected bearing is not STRAIGHT; it narrows
	 * getSubjectIds to a single subject and is passed on to detectFace.
	 */
	boolean bearingCheck;
	
	public VerIDAuthenticationOperation(VerIDImage image, String userId, VerID.Bearing expectedBearing, VerID.Bearing targetBearing, Listener listener, boolean strict) {
		this.image = image;
		bearingCheck = expectedBearing != VerID.Bearing.STRAIGHT && strict;
		this.userId = userId;
		this.expectedBearing = expectedBearing;
		this.targetBearing = targetBearing;
		this.listener = listener;
		this.strict = strict;
	}
	
	private void reportError(Exception error, FBFace face) {
		String message = "Authentication failed";
		// A null or empty localized message leaves the text as plain "Authentication failed", with
		// no trailing colon.
		if (error.getLocalizedMessage() != null && error.getLocalizedMessage().length() > 0) {
			message += ": " + error.getLocalizedMessage();
		}
		// The face is null when failure came before or during detection, so expected and detected
		// bearings are logged only once a face exists.
		if (face != null) {
			message += ", expected bearing " + expectedBearing.toString() + ", detected bearing " + new VerID.EulerAngleF(face).toBearing().toString();
		}
        VerID.shared.log(ILogger.EventType.INFO, message, image, face);
		if (listener != null) {
			listener.onAuthenticationFailed(image, error);
		}
	}

	private void reportSuccess(VerIDUser user, FBFace face) {
        VerID.shared.log(ILogger.EventType.INFO, "Authentication succeeded", image, face);
		if (listener != null) {
			listener.onUserAuthenticated(user, image, face);
		}
	}
	
	/**
	 * With bearingCheck only the subject for the expected bearing is compared; otherwise one
	 * subject per registered bearing is compared, and a user with no registered bearings falls
	 * back to the bare user ID as the subject ID.
	 */
	protected String[] getSubjectIds() throws Exception {
		ArrayList<String> subjectIds = new ArrayList<>();
        if (bearingCheck) {
            subjectIds.add(VerID.getDetRecLibUserId(userId, expectedBearing));
        } else {
            EnumSet<VerID.Bearing> bearings = VerID.shared.getRegisteredUserBearings(userId);
            if (bearings.isEmpty()) {
                subjectIds.add(userId);
            } else {
                for (VerID.Bearing bearing : bearings) {
                    subjectIds.add(VerID.getDetRecLibUserId(userId, bearing));
                }
            }
        }
		return subjectIds.toArray(new String[0]);
	}
	
	@Override
	public void run() {
		// Fails before detection, so no face is logged or discarded.
		if (userId == null) {
			reportError(new IllegalArgumentException(), null);
			return;
		}
		FBFace face = null;
		try {
            face = detectFace(image, bearingCheck);
        } catch (Exception e1) {
            if (e1 instanceof FaceDetectionException) {
                FaceDetectionException e2 = (FaceDetectionException) e1;
                if (e2.getType() == FaceDetectionException.Type.FACE_UNSUITABLE_FOR_RECOGNITION && bearingCheck && expectedBearing != VerID.Bearing.STRAIGHT && !strict) {
                    face = e2.getFace();
                } else {
                    reportError(e1, null);
                    return;
                }
            } else {
                reportError(e1, null);
                return;
            }
        }
		try {
            VerIDUser user = null;
			FaceAuthenticationResults[] results = FaceAuthentication.authenticateFace(getSubjectIds(), face);
			// The first authenticated subject supplies the reported user, and the bearings of each
			// later authenticated subject are merged into it; matches on two bearing subjects of
			// one user give one user carrying both bearings.
			for (FaceAuthenticationResults result : results) {
				if (result.authenticated) {
                    VerIDUser u = VerID.getVerIDUserFromDetRecLibUserId(result.subjectId);
                    if (user == null) {
                        user = u;
                    }
                    user.getBearings().addAll(u.getBearings());
                }
			}
            // Thrown so that a no-match result reaches reportError with the face, like other
            // failures.
            if (user == null) {
                throw new Exception("Authentication failed");
            }
			reportSuccess(user, face);
		} catch (Exception e) {
			reportError(e, face);
		} finally {
			// Runs after the listener has been called, on both the success and the failure path.
			if (face != null) {
				discardFace(face);
			}
		}
	}

}
