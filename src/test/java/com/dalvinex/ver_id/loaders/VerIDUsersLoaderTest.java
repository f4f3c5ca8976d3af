/*
 * Checks that, with no API secret available, loading the registered users fails and leaves the
 * face engine uninitialised, and that face detection refuses to run before the engine starts.
 * Nothing in this class starts the engine, and both tests rely on that.
 */
package com.dalvinex.ver_id.loaders;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.ver_id.FaceImages;
import com.dalvinex.ver_id.UserManager;
import com.dalvinex.ver_id.model.VerIDUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The production start stays behind the API secret check (no engine start before it in this JVM). */
@RunWith(RobolectricTestRunner.class)
public class VerIDUsersLoaderTest {

    @Test
    public void withoutAValidSecretTheUsersLoaderReportsVerIDNotLoaded() throws Exception {
        // As Home_fos: no secret given, none in the manifest
        VerIDLoaderResponse<VerIDUser[]> response = new VerIDUsersLoader(RuntimeEnvironment.getApplication()).loadInBackground();
        // loadInBackground is called straight on the test thread; the failure comes back inside
        // the response instead of being thrown.
        assertNull(response.getResult());
        assertTrue(response.getException() instanceof IllegalStateException);
        // The authentication message sits two causes below the reported exception.
        assertEquals("Client not authenticated", response.getException().getCause().getCause().getMessage());
        assertFalse(FaceAuthentication.isInitialized());
        try {
            // A direct UserManager call must throw as well.
            new UserManager().getUsers();
            fail("The engine must stay closed");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void beforeTheEngineIsInitialisedDetectionFails() throws Exception {
        try {
            // The JPEG of Alice's feature layout is written to a file and its path handed over;
            // without prior initialisation the call throws IllegalStateException.
            FaceAuthentication.detectFacesInImage(FaceImages.jpeg(FaceImages.face(FaceImages.ALICE), "alice").getPath(), false);
            fail("Detection without the engine's context");
        } catch (IllegalStateException expected) {
        }
    }
}
