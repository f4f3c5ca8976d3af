/*
 * Runs each detection, registration and authentication operation synchronously through run() on
 * the test thread and captures the listener's callback in an array. The tests then check the face
 * that was found or the exception that was raised. Engine setup and teardown bracket every test,
 * and the images come from FaceImages with known geometry, so positions and sizes can be checked
 * as exact numbers.
 */
package com.dalvinex.ver_id;

import android.graphics.RectF;
import android.os.Looper;

import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.model.LogEntry;
import com.dalvinex.ver_id.model.VerIDUser;
import com.dalvinex.ver_id.util.ILogger;
import com.dalvinex.ver_id.util.VerIDLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import welberia.salaryconnect.AppHost;

import static com.dalvinex.ver_id.FaceImages.ALICE;
import static com.dalvinex.ver_id.FaceImages.BOB;
import static com.dalvinex.ver_id.FaceImages.LEFT;
import static com.dalvinex.ver_id.FaceImages.NOBODY;
import static com.dalvinex.ver_id.FaceImages.NO_FEATURES;
import static com.dalvinex.ver_id.FaceImages.detect;
import static com.dalvinex.ver_id.FaceImages.face;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Headless detection jobs through the operations, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class VerIDOperationTest {

    @Before
    public void engine() throws Exception {
        // Starts the engine and gives each test a newly loaded VerID.shared.
        FaceImages.startEngine();
    }

    @After
    public void stop() throws Exception {
        // Destroys the engine so that the next test can initialize it again.
        FaceImages.stopEngine();
    }

    @Test
    public void detectionFindsTheFaceInAnImage() {
        // face(ALICE) is face(ALICE, 0, 80): an oval centred at (80, 100) with half-axes of 50 and
        // 70.
        FBFace face = detect(face(ALICE));
        RectF box = face.getBounds();
        assertEquals(80, box.centerX(), 1);
        assertEquals(100, box.centerY(), 1);
        // The half-axes of 50 and 70 give a box of 100 by 140, with 2 px of tolerance for the
        // detector.
        assertEquals(100, box.width(), 2);
        assertEquals(140, box.height(), 2);
        assertTrue(face.isSuitableForRecognition());
        // With no feature shift, the yaw falls within the straight tolerance.
        assertEquals(VerID.Bearing.STRAIGHT, new VerID.EulerAngleF(face).toBearing());
    }

    @Test
    public void detectionRejectsAnImageWithoutFaceAndAFaceWithoutFeatures() {
        // NOBODY leaves every pixel at grey level 90, so no face is found.
        assertEquals(FaceDetectionException.Type.FACE_NOT_FOUND, ((FaceDetectionException) detect(face(NOBODY), false)).getType());
        // NO_FEATURES matches neither the Alice nor the Bob rule, so every pixel in the oval is
        // bright with no dark spots. A face is found but is unsuitable for recognition.
        assertEquals(FaceDetectionException.Type.FACE_UNSUITABLE_FOR_RECOGNITION, ((FaceDetectionException) detect(face(NO_FEATURES), false)).getType());
    }

    @Test
    public void bearingDetectionAcceptsOnlyTheExpectedBearing() {
        // The same left-turned image is tried twice, once with the matching expected bearing and
        // once with a mismatched one.
        Object left = detect(listener -> new VerIDFaceBearingDetectionOperation(new VerIDImage(face(ALICE, LEFT, 80)), VerID.Bearing.LEFT, listener));
        Object straight = detect(listener -> new VerIDFaceBearingDetectionOperation(new VerIDImage(face(ALICE, LEFT, 80)), VerID.Bearing.STRAIGHT, listener));
        // The casts show which callback fired: the LEFT run delivered a face with yaw above 7, and
        // the STRAIGHT run delivered a bearing exception.
        assertTrue(((FBFace) left).getRotation().yaw > 7);
        assertEquals(VerIDFaceBearingException.INVALID_BEARING, ((VerIDFaceBearingException) straight).getCode());
    }

    @Test
    public void trackingFindsATrackableFaceWithoutTemplate() {
        final Object[] outcome = new Object[1];
        // Tracking uses its own listener type, whose callbacks take the face or exception first
        // and the image second.
        new VerIDFaceTrackingOperation(new VerIDImage(face(BOB)), new VerIDFaceTrackingOperation.Listener() {
            @Override
            public void onFaceTracked(FBFace face, VerIDImage image) {
                outcome[0] = face;
            }

            @Override
            public void onFaceTrackingFailed(Exception exception, VerIDImage image) {
                outcome[0] = exception;
            }
        }).run();
        FBFace face = (FBFace) outcome[0];
        assertTrue(face.isTrackable());
        // A tracked face is trackable but is not marked suitable for recognition.
        assertFalse(face.isSuitableForRecognition());
        // The face centre tracks the oval's x of 80 within 1 px.
        assertEquals(80, face.getCenterOfFace().x, 1);
    }

    @Test
    public void templateExtractionInTheBackgroundHandsOutTheFaceWithItsTemplate() throws Exception {
        FaceTemplateExtraction extraction = VerID.shared.getFaceTemplateExtraction();
        // The call returns a face object at once, flagged as background processing, while its
        // template is still being extracted.
        final FBFace job = extraction.extractFaceTemplateInImage(new VerIDImage(face(ALICE)));
        assertTrue(job.isBackgroundProcessing());
        // the job's start is recorded on the main thread once the background executor has run
        VerID.shared.executeSync(() -> null);
        // Runs the main-thread messages posted so far, so the listener below is added only after
        // the job's start has been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        final FBFace[] extracted = new FBFace[2];
        extraction.addListener(job.getId(), new FaceTemplateExtraction.FaceTemplateExtractionListener() {
            @Override
            public void onFaceTemplateExtractionProgress(long faceId, double progress) {
            }

            @Override
            public void onFaceTemplateExtracted(long faceId, FBFace face) {
                extracted[0] = face;
            }

            @Override
            public void onFaceTemplateExtractionFailed(long faceId, Exception e) {
            }
        });
        // Blocks the test until the extracted callback has stored the face.
        AppHost.idleUntil(() -> extracted[0] != null);
        assertTrue(extracted[0].isSuitableForRecognition());
        // The finished face looked up by the job's id is the same one that the listener received.
        assertEquals(extracted[0], extraction.getFinishedFace(job.getId()));

        // the blocking twin hands out the finished face, not the job
        new Thread(new FaceTemplateExtractionRunnable(new VerIDImage(face(BOB)), new FaceTemplateExtractionRunnable.Listener() {
            @Override
            public void onFaceDetected(long faceId, FBFace face) {
            }

            @Override
            public void onFaceDetectionFailed(Exception e) {
            }

            @Override
            public void onTemplateExtractionProgress(long faceId, double progress) {
            }

            @Override
            public void onTemplateExtracted(long faceId, FBFace face) {
                extracted[1] = face;
            }

            @Override
            public void onTemplateExtractionFailed(long faceId, Exception e) {
            }
        })).start();
        // The runnable runs on its own thread, so the test waits here until its extracted callback
        // fires.
        AppHost.idleUntil(() -> extracted[1] != null);
        assertTrue(extracted[1].isSuitableForRecognition());
    }

    @Test
    public void registeredUserIsAuthenticatedAndAnotherIsNot() {
        // Slot 0 holds the registration result. Slots 1 and 2 hold the first and second
        // authentication results, in the order the two runs complete.
        final Object[] outcome = new Object[3];
        // Registers Alice from a straight face under the STRAIGHT bearing, with false so that the
        // face is not appended.
        new VerIDRegistrationOperation(new VerIDImage(face(ALICE)), false, "alice", VerID.Bearing.STRAIGHT, new VerIDRegistrationOperation.Listener() {
            @Override
            public void onUserRegistered(String userId, VerIDImage image, FBFace face) {
                outcome[0] = userId;
            }

            @Override
            public void onRegistrationFailed(VerIDImage image, Exception error) {
                outcome[0] = error;
            }
        }).run();
        assertEquals("alice", outcome[0]);
        VerIDAuthenticationOperation.Listener listener = new VerIDAuthenticationOperation.Listener() {
            @Override
            public void onUserAuthenticated(VerIDUser user, VerIDImage image, FBFace face) {
                // The first callback fills slot 1 because it is still null, and any later callback
                // goes to slot 2. The same rule applies to failures.
                outcome[outcome[1] == null ? 1 : 2] = user;
            }

            @Override
            public void onAuthenticationFailed(VerIDImage image, Exception error) {
                outcome[outcome[1] == null ? 1 : 2] = error;
            }
        };
        // Alice in another place of the picture, then Bob
        new VerIDAuthenticationOperation(new VerIDImage(face(ALICE, 0, 120)), "alice", VerID.Bearing.STRAIGHT, VerID.Bearing.STRAIGHT, listener, false).run();
        // Bob's face checked against Alice must fail and land in slot 2.
        new VerIDAuthenticationOperation(new VerIDImage(face(BOB)), "alice", VerID.Bearing.STRAIGHT, VerID.Bearing.STRAIGHT, listener, false).run();
        assertEquals("alice", ((VerIDUser) outcome[1]).getUserId());
        assertEquals("Authentication failed", ((Exception) outcome[2]).getMessage());
    }

    @Test
    public void registrationRefusesAFaceTurnedAwayFromTheBearing() throws Exception {
        final Exception[] failure = new Exception[1];
        // The image is turned LEFT, but STRAIGHT is requested.
        new VerIDRegistrationOperation(new VerIDImage(face(ALICE, LEFT, 80)), false, "alice", VerID.Bearing.STRAIGHT, new VerIDRegistrationOperation.Listener() {
            @Override
            public void onUserRegistered(String userId, VerIDImage image, FBFace face) {
            }

            @Override
            public void onRegistrationFailed(VerIDImage image, Exception error) {
                failure[0] = error;
            }
        }).run();
        assertTrue(failure[0] instanceof VerIDFaceBearingException);
        // A refused registration leaves no user stored.
        assertEquals(0, VerID.shared.getRegisteredVerIDUsers().length);
    }

    @Test
    public void faceDetectionEventsAreLoggedWithTheFaceRelativeToTheImage() {
        detect(face(ALICE));
        // The failing detection is logged too, so two INFO entries are expected, in call order.
        detect(face(NOBODY), false);
        LogEntry[] log = new VerIDLogger(VerID.shared.getContext()).getLog(ILogger.EventType.INFO);
        assertEquals(2, log.length);
        assertEquals("Face detection: Face STRAIGHT detected", log[0].description);
        // The face rectangle is logged relative to the 200 px image: 80 / 200 = 0.4.
        assertEquals(0.4, log[0].faceRect.centerX(), 0.01);
        // Likewise, the height is 140 / 200 = 0.7.
        assertEquals(0.7, log[0].faceRect.height(), 0.01);
        assertTrue(log[0].hasTemplate);
        // Each logged image is filed under a folder that reflects the detection result: "suitable"
        // for a usable face and "undetected" when none is found.
        assertEquals("suitable", new File(log[0].filePath).getParentFile().getName());
        assertEquals("Face detection: Face not detected", log[1].description);
        assertEquals("undetected", new File(log[1].filePath).getParentFile().getName());
    }
}
