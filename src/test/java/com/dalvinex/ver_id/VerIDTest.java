/*
 * Drives VerID's loaders by calling loadInBackground directly on the test thread and unwrapping
 * each response. It also checks FaceUtil comparisons, waiting for background template extraction,
 * session settings and results through Gson, and smoothing resets. Each test starts a newly loaded
 * VerID.shared and keeps its application context for the loaders. Loaders take input as a Bitmap,
 * a detected FBFace or a JPEG file Uri, which covers each way a registration or authentication can
 * be fed.
 */
package com.dalvinex.ver_id;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.detreclib.util.TemplateUtil;
import com.dalvinex.ver_id.loaders.VerIDAuthenticationLoader;
import com.dalvinex.ver_id.loaders.VerIDFaceTemplateExtractionLoader;
import com.dalvinex.ver_id.loaders.VerIDLoader;
import com.dalvinex.ver_id.loaders.VerIDLoaderResponse;
import com.dalvinex.ver_id.loaders.VerIDRegistrationLoader;
import com.dalvinex.ver_id.loaders.VerIDUserPictureUriLoader;
import com.dalvinex.ver_id.loaders.VerIDUsersLoader;
import com.dalvinex.ver_id.model.VerIDFace;
import com.dalvinex.ver_id.model.VerIDUser;
import com.dalvinex.ver_id.session.VerIDAuthenticationSessionSettings;
import com.dalvinex.ver_id.session.VerIDLivenessDetectionSessionSettings;
import com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionResult;
import com.dalvinex.ver_id.util.EulerAngleFSmoothing;
import com.dalvinex.ver_id.util.FaceUtil;
import com.dalvinex.ver_id.util.RectFSmoothing;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.concurrent.FutureTask;

import welberia.salaryconnect.AppHost;

import static com.dalvinex.ver_id.FaceImages.ALICE;
import static com.dalvinex.ver_id.FaceImages.BOB;
import static com.dalvinex.ver_id.FaceImages.FAINT;
import static com.dalvinex.ver_id.FaceImages.LEFT;
import static com.dalvinex.ver_id.FaceImages.detect;
import static com.dalvinex.ver_id.FaceImages.face;
import static com.dalvinex.ver_id.FaceImages.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** VerID and its loaders, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class VerIDTest {

    /**
     * Set by startEngine before every test and passed to each loader.
     */
    private Context context;

    @Before
    public void engine() throws Exception {
        context = FaceImages.startEngine();
    }

    @After
    public void stop() throws Exception {
        FaceImages.stopEngine();
    }

    /**
     * Runs a loader synchronously and turns its response into plain Java flow. A stored exception
     * is rethrown, so tests can catch it by type, and otherwise the result is returned, which may
     * be null.
     */
    private Object load(VerIDLoader<?> loader) throws Exception {
        VerIDLoaderResponse<?> response = loader.loadInBackground();
        if (response.getException() != null) {
            throw response.getException();
        }
        return response.getResult();
    }

    @Test
    public void usersLoaderListsEachUserWithItsBearings() throws Exception {
        // The loader accepts a Bitmap here, a detected FBFace on the next line, and a Uri in the
        // test below.
        load(new VerIDRegistrationLoader(context, "alice", face(ALICE), false));
        load(new VerIDRegistrationLoader(context, "alice", detect(face(ALICE, LEFT, 80)), true));
        load(new VerIDRegistrationLoader(context, "bob", face(BOB), false));
        VerIDUser[] users = (VerIDUser[]) load(new VerIDUsersLoader(context));
        assertEquals(2, users.length);
        // The order of users is not fixed, so Alice is picked by id and Bob is whichever entry
        // remains.
        VerIDUser alice = users[users[0].getUserId().equals("alice") ? 0 : 1];
        assertEquals(EnumSet.of(VerID.Bearing.STRAIGHT, VerID.Bearing.LEFT), alice.getBearings());
        assertEquals(EnumSet.of(VerID.Bearing.STRAIGHT), users[alice == users[0] ? 1 : 0].getBearings());
    }

    @Test
    public void registrationLoaderRegistersAUserFromAPhotoAndFromAFace() throws Exception {
        // jpeg writes the bitmap at JPEG quality 95 into the app's files directory and returns a
        // file Uri for the loader to read.
        VerIDUser alice = (VerIDUser) load(new VerIDRegistrationLoader(context, "alice", jpeg(face(ALICE), "alice"), false));
        VerIDUser bob = (VerIDUser) load(new VerIDRegistrationLoader(context, "bob", detect(face(BOB)), false));
        assertEquals("alice", alice.getUserId());
        assertEquals(EnumSet.of(VerID.Bearing.STRAIGHT), alice.getBearings());
        assertEquals("bob", bob.getUserId());
        // registering again without appending replaces the user's faces
        load(new VerIDRegistrationLoader(context, "alice", detect(face(ALICE, LEFT, 80)), false));
        // Only LEFT remains, because the false flag replaced the earlier STRAIGHT face.
        assertEquals(EnumSet.of(VerID.Bearing.LEFT), VerID.shared.getRegisteredUserBearings("alice"));
    }

    @Test
    public void authenticationLoaderScoresTheSamePersonAboveTheThresholdAndTheOtherBelow() throws Exception {
        VerIDUser alice = VerID.shared.registerUserInImage("alice", face(ALICE), false);
        // The probe is the same face moved to x = 120. The other probe is Bob given as a JPEG Uri.
        float same = (Float) load(new VerIDAuthenticationLoader(context, alice, face(ALICE, 0, 120)));
        float other = (Float) load(new VerIDAuthenticationLoader(context, alice, jpeg(face(BOB), "bob")));
        float threshold = 0.7f; // authentication threshold of the default security level (config_verid)
        // The threshold above only holds for the NORMAL level, so the level is checked as well.
        assertEquals(VerID.SecurityLevel.NORMAL, VerID.shared.getSecurityLevel());
        assertTrue(same + " >= " + threshold, same >= threshold);
        assertTrue(other + " < " + threshold, other < threshold);
    }

    @Test
    public void registrationRefusesAFaintFace() throws Exception {
        try {
            // The faint face is dark 40 on light 140 over a background of 90. It is found but too
            // weak, so load rethrows the loader's FaceDetectionException.
            load(new VerIDRegistrationLoader(context, "alice", face(FAINT), false));
            fail("A face under the quality threshold was registered");
        } catch (FaceDetectionException e) {
            assertEquals(FaceDetectionException.Type.FACE_UNSUITABLE_FOR_RECOGNITION, e.getType());
        }
    }

    @Test
    public void userPictureLoaderGivesTheSavedProfilePicture() throws Exception {
        Uri photo = jpeg(face(ALICE), "photo");
        // Saves the photo file as Alice's profile picture.
        VerID.shared.saveImageUriAsProfilePictureForUser(photo, "alice");
        Uri picture = (Uri) load(new VerIDUserPictureUriLoader(context, "alice"));
        // The picture's bytes must equal the saved photo's bytes exactly.
        assertArrayEquals(Files.readAllBytes(new File(photo.getPath()).toPath()), Files.readAllBytes(new File(picture.getPath()).toPath()));
        // A user without a saved picture gives a null result rather than an exception.
        assertNull(load(new VerIDUserPictureUriLoader(context, "bob")));
    }

    @Test
    public void faceUtilScoresTheSamePersonHighAndTheOtherLow() throws Exception {
        FBFace alice = detect(face(ALICE)), aliceAgain = detect(face(ALICE, 0, 120)), bob = detect(face(BOB));
        // The same face at x = 80 and at x = 120 scores 1 within 0.001, while Bob scores at most
        // 0.3 against Alice.
        assertEquals(1f, FaceUtil.compareFaces(alice, aliceAgain), 0.001f);
        assertEquals(0f, FaceUtil.compareFaces(alice, bob), 0.3f);
        // Wrapping the faces in VerIDFace gives the same score.
        assertEquals(1f, FaceUtil.compareFaces(new VerIDFace(alice), new VerIDFace(aliceAgain)), 0.001f);
        try {
            // A face obtained only by tracking carries no template, so comparing it throws
            // IllegalArgumentException.
            FaceUtil.compareFaces(alice, FaceAuthentication.trackFaceInImage(new VerIDImage(face(BOB)).getGrayscaleData(), 200, 200, 1, null));
            fail("A tracked face has no template");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void templateExtractionLoaderWaitsForTheBackgroundJobAndEncodesItsTemplate() throws Exception {
        // Starts a background extraction whose job face is returned before its template exists.
        FBFace job = VerID.shared.getFaceTemplateExtraction().extractFaceTemplateInImage(new VerIDImage(face(BOB)));
        VerID.shared.executeSync(() -> null);
        shadowOf(Looper.getMainLooper()).idle();
        // The loader runs on its own thread through a FutureTask, so the test thread stays free to
        // idle in idleUntil until the task is done.
        FutureTask<VerIDLoaderResponse> task = new FutureTask<>(new VerIDFaceTemplateExtractionLoader(context, job)::loadInBackground);
        new Thread(task).start();
        AppHost.idleUntil(task::isDone);
        String template = (String) task.get().getResult();
        // The base64 template decodes to floats equal, with zero tolerance, to the template of a
        // new synchronous detection of the same image.
        assertArrayEquals(FaceAuthentication.getTemplateForFace(detect(face(BOB))), TemplateUtil.base64ToFloatArray(template), 0f);
    }

    @Test
    public void sessionSettingsKeepTheirBearingsThroughJsonAndOwnTheirDefaults() {
        VerIDRegistrationSessionSettings registration = new VerIDRegistrationSessionSettings("ann");
        registration.bearingsToRegister = new VerID.Bearing[]{VerID.Bearing.STRAIGHT, VerID.Bearing.LEFT};
        // The bearing array survives a Gson round trip in its original order.
        assertArrayEquals(registration.bearingsToRegister, new Gson().fromJson(new Gson().toJson(registration), VerIDRegistrationSessionSettings.class).bearingsToRegister);
        VerIDAuthenticationSessionSettings authentication = new VerIDAuthenticationSessionSettings("ann");
        authentication.bearings = EnumSet.of(VerID.Bearing.STRAIGHT, VerID.Bearing.UP);
        // The EnumSet of bearings also survives the round trip.
        assertEquals(authentication.bearings, new Gson().fromJson(new Gson().toJson(authentication), VerIDAuthenticationSessionSettings.class).bearings);

        // Clearing a new instance's bearings must not empty the shared defaults. The equality
        // checks below show that each instance gets its own copy.
        new VerIDAuthenticationSessionSettings("ann").bearings.clear();
        new VerIDLivenessDetectionSessionSettings().bearings.clear();
        assertEquals(VerIDLivenessDetectionSessionSettings.DEFAULT_BEARINGS, new VerIDAuthenticationSessionSettings("bob").bearings);
        assertEquals(VerIDLivenessDetectionSessionSettings.DEFAULT_BEARINGS, new VerIDLivenessDetectionSessionSettings().bearings);
        // More than one default bearing ensures that a cleared shared set would have made the
        // checks above fail.
        assertTrue(VerIDLivenessDetectionSessionSettings.DEFAULT_BEARINGS.size() > 1);
    }

    @Test
    public void deprecatedRegistrationIntentRegistersTheGivenUser() {
        // The intent carries its settings as a parcelable extra under this key, with the user id
        // given to the constructor.
        VerIDRegistrationSessionSettings settings = new VerIDRegistrationIntent(context, "ann").getParcelableExtra("com.dalvinex.ver_id.EXTRA_SETTINGS");
        assertEquals("ann", settings.userId);
    }

    @Test
    public void smoothingStartsAfreshAfterAReset() {
        RectFSmoothing bounds = new RectFSmoothing(3);
        bounds.addSample(new RectF(0, 0, 10, 10));
        bounds.reset();
        bounds.addSample(new RectF(20, 20, 40, 40));
        // After reset, only the new sample counts, so the smoothed box equals it exactly.
        assertEquals(new RectF(20, 20, 40, 40), bounds.getSmoothedValue());
        EulerAngleFSmoothing angles = new EulerAngleFSmoothing(3);
        VerID.EulerAngleF angle = new VerID.EulerAngleF();
        angles.addSample(angle);
        angles.reset();
        // The same angle object is changed and added again. A smoothed yaw of exactly 30 shows
        // that the pre-reset sample no longer counts.
        angle.yaw = 30;
        angles.addSample(angle);
        assertEquals(30, ((VerID.EulerAngleF) angles.getSmoothedValue()).yaw, 0.001f);
    }

    @Test
    public void sessionResultKeepsFacesImagesAndUsersThroughJson() throws Exception {
        // Starts as WAITING, and each positive step below is a SUCCESS for one bearing.
        VerIDSessionResult result = new VerIDSessionResult(VerIDSessionResult.Outcome.WAITING);
        VerID.Bearing[] bearings = {VerID.Bearing.STRAIGHT, VerID.Bearing.LEFT};
        for (VerID.Bearing bearing : bearings) {
            int turn = bearing == VerID.Bearing.LEFT ? LEFT : 0;
            VerIDSessionResult step = new VerIDSessionResult(VerIDSessionResult.Outcome.SUCCESS, jpeg(face(ALICE, turn, 80), bearing.name()), new VerIDFace(detect(face(ALICE, turn, 80))), bearing);
            // Records Alice under each bearing, so the identified user should carry both STRAIGHT
            // and LEFT.
            step.addUser("alice", bearing);
            result.addPositiveResult(step);
        }
        String json = new Gson().toJson(result);
        // Images are written into the JSON as base64 JPEG data URIs rather than as file paths.
        assertTrue(json.contains("\"image\":\"data:image/jpeg;base64,"));
        VerIDSessionResult parsed = new Gson().fromJson(json, VerIDSessionResult.class);
        // The parsed outcome is SUCCESS, so adding positive results changed the outcome from its
        // initial WAITING.
        assertEquals(VerIDSessionResult.Outcome.SUCCESS, parsed.outcome);
        assertEquals("alice", parsed.getIdentifiedUsers()[0].getUserId());
        assertEquals(EnumSet.of(VerID.Bearing.STRAIGHT, VerID.Bearing.LEFT), parsed.getIdentifiedUsers()[0].getBearings());
        for (VerID.Bearing bearing : bearings) {
            VerIDFace face = result.getFaces(bearing)[0], parsedFace = parsed.getFaces(bearing)[0];
            // For each bearing, the parsed face must keep an equal template and the same yaw, and
            // its image must decode to the same bytes as the original file.
            assertTrue(parsedFace.getFaceTemplate().isEqualTo(face.getFaceTemplate()));
            assertEquals(face.getYaw(), parsedFace.getYaw(), 0.001f);
            assertArrayEquals(Files.readAllBytes(new File(result.getImageUris(bearing)[0].getPath()).toPath()),
                    Files.readAllBytes(new File(parsed.getImageUris(bearing)[0].getPath()).toPath()));
        }
    }
}
