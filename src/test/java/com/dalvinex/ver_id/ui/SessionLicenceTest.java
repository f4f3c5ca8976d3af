/*
 * Runs a full liveness session, with the camera granted and a straight-looking face from
 * SessionsTest's helpers, in an app without an API secret whose engine nothing here initialises.
 * The session still finishes with RESULT_OK, but its outcome is DET_REC_LIB_FAILURE, the engine
 * stays uninitialised and the shared VerID instance refuses to list users.
 */
package com.dalvinex.ver_id.ui;

import android.Manifest;
import android.app.Application;

import com.dalvinex.detreclib.DetRecLib;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.VerIDLivenessDetectionIntent;
import com.dalvinex.ver_id.session.VerIDSessionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A session in an app without an API secret, before anything starts the engine: the licence check holds. */
@RunWith(RobolectricTestRunner.class)
public class SessionLicenceTest {

    @Test
    public void sessionWithoutAnApiSecretEndsInTheEngineFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A turn of 0 never shifts the features, so the failure comes from the engine, not from
        // the face shown.
        VerIDSessionResult result = SessionsTest.result(SessionsTest.session(new VerIDLivenessDetectionIntent(app), SessionsTest.follow(SessionsTest.ALICE, 0)));
        assertEquals(VerIDSessionResult.Outcome.DET_REC_LIB_FAILURE, result.outcome);
        assertFalse(DetRecLib.isInitialized());
        try {
            VerID.shared.getRegisteredVerIDUsers();
            fail("Ver-ID loaded without an API secret");
        } catch (IllegalStateException e) {
            // The authentication message sits two causes below the thrown exception.
            assertEquals("Client not authenticated", e.getCause().getCause().getMessage());
        }
    }
}
