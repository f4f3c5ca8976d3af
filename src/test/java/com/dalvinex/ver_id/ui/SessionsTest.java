/*
 * Drives the Ver-ID session activities end to end in Robolectric: session() starts the activity
 * that an intent names and, each round, feeds the camera's preview callback an NV21 frame chosen
 * by a function of the instruction on screen. follow and walksAway build those functions from a
 * feature layout, and frame draws the face. Intents and results pass through delivered, so extras
 * are marshalled through a Parcel as between real activities, and result() unpacks a finished
 * session's VerIDSessionResult. The @Before step grants the camera, gives media players their info
 * and initialises DetRecLib before each test's session runs.
 */
package com.dalvinex.ver_id.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvinex.detreclib.DetRecLib;
import com.dalvinex.shared.ui.VerIDCameraFragment;
import com.dalvinex.ver_id.R;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.VerIDAuthenticationIntent;
import com.dalvinex.ver_id.VerIDIntent;
import com.dalvinex.ver_id.VerIDLivenessDetectionIntent;
import com.dalvinex.ver_id.VerIDRegistrationIntent;
import com.dalvinex.ver_id.model.VerIDUser;
import com.dalvinex.ver_id.session.VerIDAuthenticationSessionSettings;
import com.dalvinex.ver_id.session.VerIDLivenessDetectionSessionSettings;
import com.dalvinex.ver_id.session.VerIDRegistrationSession;
import com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.function.Function;

import javax.imageio.ImageIO;

import welberia.salaryconnect.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Face sessions run as a user runs them, before the front camera that Robolectric provides, with
 * the engine stand-in of stubs/native behind the licence check (its inner part started here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionsTest.ShadowJpegYuvImage.class)
public class SessionsTest {

    /** Inner features of two people: centre x, centre y, width, height, from the face centre. */
    static final int[][] ALICE = {{-30, -35, 20, 12}, {30, -35, 20, 12}, {0, 40, 50, 10}};
    /**
     * A layout unlike ALICE's, which the authentication test expects not to match the registered
     * alice.
     */
    private static final int[][] BOB = {{0, -10, 12, 50}, {-35, -55, 30, 6}, {35, -55, 30, 6}, {0, 55, 30, 14}};
    /** Features moved this far sideways make a face that the stand-in reads as turned left; the negative, right. */
    private static final int TURN = 25;

    /**
     * Set in cameraAndEngine before each test; every intent is built on it.
     */
    private Application app;

    /**
     * The camera frame's JPEG as a device encodes it (Robolectric's legacy graphics leave
     * YuvImage.compressToJpeg undone): its luma, in grey.
     */
    @Implements(YuvImage.class)
    public static class ShadowJpegYuvImage {
        /**
         * The YuvImage being shadowed, whose NV21 data and width the copy reads.
         */
        @RealObject
        private YuvImage yuvImage;

        /**
         * Only luma bytes are read; the chroma bytes after the luma plane are ignored, so the JPEG
         * is grey whatever the colour data.
         */
        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws IOException {
            BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    // The luma plane is row-major with a stride of the image width, so the byte
                    // for (x, y) inside the rect sits at (rect.top + y) × width + rect.left + x;
                    // masking with 0xff turns the signed byte into 0..255, e.g. byte −56 into 200.
                    image.getRaster().setSample(x, y, 0, yuvImage.getYuvData()[(rect.top + y) * yuvImage.getWidth() + rect.left + x] & 0xff);
                }
            }
            // Returns ImageIO's answer: false when no writer for the format is found, true once
            // the image is written.
            return ImageIO.write(image, "jpg", stream);
        }
    }

    @Before
    public void cameraAndEngine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Sessions open the camera, so the permission is granted before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The guide videos of the retry dialogs
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Behind the licence check: the engine's inner part, as FaceAuthentication.initialize starts it
        DetRecLib.initialize(app, app.getFilesDir(), "Ver-ID", false);
    }

    @Test
    public void registrationSessionRegistersTheUser() throws Exception {
        // Alice's layout looking straight, so only the straight bearing is collected.
        VerIDSessionResult result = register("ann");
        assertEquals(VerIDSessionResult.Outcome.SUCCESS, result.outcome);
        // With the settings left as constructed, registration yields three faces suitable for
        // recognition and three image URIs.
        assertEquals(3, result.getFacesSuitableForRecognition(VerID.Bearing.STRAIGHT).length);
        assertEquals(3, result.getImageUris().length);
        VerIDUser user = result.getIdentifiedUsers()[0];
        // Id and bearing set are joined into one string so a mismatch shows both in the failure
        // message.
        assertEquals("ann " + EnumSet.of(VerID.Bearing.STRAIGHT), user.getUserId() + " " + user.getBearings());
        assertTrue(Arrays.stream(VerID.shared.getRegisteredVerIDUsers()).anyMatch(registered -> registered.getUserId().equals("ann")));
        BitmapFactory.Options picture = new BitmapFactory.Options();
        picture.inJustDecodeBounds = true;
        // Only the bounds are decoded: 240x320 is the upright size of the 320x240 sensor frame
        // turned by the camera's 270 degrees.
        BitmapFactory.decodeFile(VerID.shared.getUserProfilePictureUri("ann").getPath(), picture);
        assertEquals("upright profile picture", "240x320", picture.outWidth + "x" + picture.outHeight);
    }

    @Test
    public void authenticationSessionAcceptsTheUserAndNotAnotherFace() throws Exception {
        // alice must be registered first, since authentication matches against the stored user.
        register("alice");
        VerIDAuthenticationSessionSettings settings = new VerIDAuthenticationSessionSettings("alice");
        // LEFT is asked for, so follow must shift the features by +TURN once the turn instruction
        // shows.
        settings.bearings = EnumSet.of(VerID.Bearing.STRAIGHT, VerID.Bearing.LEFT);
        VerIDSessionResult result = result(session(new VerIDAuthenticationIntent(app, settings), follow(ALICE, TURN)));
        assertEquals(VerIDSessionResult.Outcome.SUCCESS, result.outcome);
        assertEquals(1, result.getFaces(VerID.Bearing.LEFT).length);
        assertEquals(1, result.getFacesSuitableForRecognition(VerID.Bearing.STRAIGHT).length);
        // Same settings with Bob's layout: the session still finishes with RESULT_OK, but its
        // outcome is NOT_AUTHENTICATED.
        result = result(session(new VerIDAuthenticationIntent(app, settings), follow(BOB, TURN)));
        assertEquals(VerIDSessionResult.Outcome.NOT_AUTHENTICATED, result.outcome);
    }

    @Test
    public void livenessSessionSucceedsWithTheBearingsAndFailsWhenTheFaceIsLost() throws Exception {
        VerIDLivenessDetectionSessionSettings settings = new VerIDLivenessDetectionSessionSettings();
        settings.bearings = EnumSet.of(VerID.Bearing.STRAIGHT, VerID.Bearing.RIGHT);
        // RIGHT is reached by shifting the features by −TURN, that is −25.
        VerIDSessionResult result = result(session(new VerIDLivenessDetectionIntent(app, settings), follow(BOB, -TURN)));
        assertEquals(VerIDSessionResult.Outcome.SUCCESS, result.outcome);
        assertEquals(1, result.getFaces(VerID.Bearing.RIGHT).length);
        assertEquals(1, result.getFaces(VerID.Bearing.STRAIGHT).length);

        // With no retries, losing the face ends the session at once with FACE_LOST instead of the
        // retry dialog of the next test; the settings keep their STRAIGHT and RIGHT bearings from
        // the first session.
        settings.maxRetryCount = 0;
        result = result(session(new VerIDLivenessDetectionIntent(app, settings), walksAway(BOB)));
        assertEquals(VerIDSessionResult.Outcome.FACE_LOST, result.outcome);
    }

    @Test
    public void faceLostOffersARetryAndCancelEndsTheSession() throws Exception {
        // Default settings allow a retry, so session() returns once the retry dialog shows, with
        // the activity not yet finishing.
        Activity session = session(new VerIDLivenessDetectionIntent(app), walksAway(BOB));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.turn_your_head_in_the_direction_of_the_arrow), shadowOf(retry).getMessage());
        // The looper is idled so the click's follow-up work runs before the activity's state is
        // read.
        retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(session).getResultCode());
    }

    @Test
    public void resultScreenShowsTheOutcomeBeforeTheSessionReturns() throws Exception {
        VerIDLivenessDetectionSessionSettings settings = new VerIDLivenessDetectionSessionSettings();
        settings.bearings = EnumSet.of(VerID.Bearing.STRAIGHT);
        settings.showResult = true;
        // With showResult set, the session starts ResultActivity for a result, which stops
        // session() before the activity finishes.
        Activity session = session(new VerIDLivenessDetectionIntent(app, settings), follow(ALICE, 0));
        Intent shown = shadowOf(session).getNextStartedActivityForResult().intent;
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, delivered(shown)).setup().get();
        FrameLayout hero = screen.findViewById(R.id.hero);
        AppHost.idleUntil(() -> hero.getChildCount() == 3);  // the checkmark over the face image
        assertTrue(AppHost.screen(screen.getWindow().getDecorView()).contains("text: " + app.getString(R.string.liveness_result)));
        // The right button accepts; its RESULT_OK is then handed back to the session explicitly,
        // since no activity stack returns it here.
        screen.findViewById(R.id.buttonRight).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(session).receiveResult(shown, Activity.RESULT_OK, null);
        // Only after receiving that result does the session finish, so result() can now read
        // SUCCESS.
        assertEquals(VerIDSessionResult.Outcome.SUCCESS, result(session).outcome);
    }

    @Test
    public void failedSessionShowsTipsPageByPage() throws Exception {
        VerIDLivenessDetectionSessionSettings settings = new VerIDLivenessDetectionSessionSettings();
        // No retries and walksAway make the session fail on the first lost face; with showResult
        // it then opens the failure screen.
        settings.maxRetryCount = 0;
        settings.showResult = true;
        Activity session = session(new VerIDLivenessDetectionIntent(app, settings), walksAway(ALICE));
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, delivered(shadowOf(session).getNextStartedActivity())).setup().get();
        assertEquals(app.getString(R.string.failed), screen.getSupportActionBar().getTitle());
        assertEquals(app.getString(R.string.liveness_failure), ((TextView) screen.findViewById(R.id.text)).getText().toString());
        screen.findViewById(R.id.buttonLeft).performClick();
        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, delivered(shadowOf(screen).getNextStartedActivity())).setup().get();
        // Each row is one page: its heading, its tip and the label of the button that moves on,
        // Next twice then Done.
        int[][] pages = {{R.string.tip_1_of_3, R.string.tip1, R.string.next}, {R.string.tip_2_of_3, R.string.tip2, R.string.next}, {R.string.tip_3_of_3, R.string.tip3, R.string.done}};
        for (int[] page : pages) {
            // Idled before each read so the page change from the last click is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            String shown = AppHost.screen(tips.getWindow().getDecorView());
            assertTrue(shown, shown.contains("text: " + app.getString(page[0])) && shown.contains("text: " + app.getString(page[1])));
            menuButton(tips, app.getString(page[2])).performClick();
        }
        assertTrue(tips.isFinishing());
    }

    @Test
    public void sessionWithAVideoUrlRecordsTheVideo() throws Exception {
        // Robolectric has no H.264 encoder: its codec stand-in, with input buffers for the session's
        // quarter-size frames (80x60 NV21), passes them on to its muxer, which writes them out
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(7200, 7200, (in, out) -> out.put(in)));
        // The session's video goes to the cache directory; its Uri reaches the session through
        // settings.videoURL.
        File video = new File(app.getCacheDir(), "session.mp4");
        VerIDLivenessDetectionSessionSettings settings = new VerIDLivenessDetectionSessionSettings();
        settings.bearings = EnumSet.of(VerID.Bearing.STRAIGHT);
        settings.videoURL = Uri.fromFile(video);
        assertEquals(VerIDSessionResult.Outcome.SUCCESS, result(session(new VerIDLivenessDetectionIntent(app, settings), follow(ALICE, 0))).outcome);
        // The file may still be written after the session returns, so the test waits for data in
        // whole 7200-byte units: 80 × 60 luma bytes plus half as many chroma bytes, 4800 + 2400.
        AppHost.idleUntil(() -> video.length() > 0 && video.length() % 7200 == 0);
    }

    @Test
    public void deprecatedRegistrationSessionPassesItsUserAndSettings() throws Exception {
        // A plain host activity, since the older session API starts the session activity from an
        // existing one.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VerIDRegistrationSessionSettings settings = new VerIDRegistrationSessionSettings();
        settings.numberOfResultsToCollect = 1;
        // start() makes the host start the session intent, which session() then picks up and runs.
        new VerIDRegistrationSession(host, "carol", settings).start();
        VerIDSessionResult result = result(session(shadowOf(host).getNextStartedActivity(), follow(ALICE, 0)));
        // numberOfResultsToCollect = 1 comes through as a single face, and the constructor's user
        // id as the identified user.
        assertEquals(1, result.getFaces().length);
        assertEquals("carol", result.getIdentifiedUsers()[0].getUserId());
    }

    /**
     * Registers Alice's layout, looking straight, under userId.
     */
    private VerIDSessionResult register(String userId) throws Exception {
        return result(session(new VerIDRegistrationIntent(app, new VerIDRegistrationSessionSettings(userId)), follow(ALICE, 0)));
    }

    /** The action bar button showing the label */
    private static View menuButton(Activity activity, String label) {
        // FIND_VIEWS_WITH_TEXT can also match plain labels, so the first clickable match is taken.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isClickable()) {
                return view;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Must only be called on a session that finished with RESULT_OK; its result intent is
     * parcelled before VerIDIntent reads the session result.
     */
    static VerIDSessionResult result(Activity session) {
        assertTrue(session.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(session).getResultCode());
        return new VerIDIntent(delivered(shadowOf(session).getResultIntent())).getSessionResult();
    }

    /** The intent as the receiving activity gets it from Android: marshalled through a Parcel. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds so the Intent is read from the bytes just written.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Lets the app's Parcelable extras, such as session settings and results, be read from the
        // received intent.
        received.setExtrasClassLoader(SessionsTest.class.getClassLoader());
        parcel.recycle();
        return received;
    }

    /**
     * Runs the session activity that the intent starts, before a front camera mounted at 270
     * degrees, until it finishes, starts another screen or shows a dialog: each preview frame is
     * what the user shows for the instruction on screen. A finished session is closed as Android
     * closes it.
     */
    static Activity session(Intent intent, Function<String, byte[]> user) throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);  // each session: ShadowCamera keeps the display orientation as the camera's
        // The class named by the intent's component is built with the parcelled intent and taken
        // through setup, so it is created, started and resumed before any frame arrives.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), delivered(intent)).setup();
        Activity session = controller.get();
        // The camera fragment keeps its Camera in a private field; reflection reads it so frames
        // reach the preview callback it registered.
        Field cameraField = VerIDCameraFragment.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        // A 60-second wall-clock limit, so a session that never ends fails the test instead of
        // looping forever.
        long end = System.currentTimeMillis() + 60000;
        while (!session.isFinishing() && shadowOf(session).peekNextStartedActivity() == null
                && (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing())) {
            assertTrue("session ends", System.currentTimeMillis() < end);
            // Runs the UI work the session posted, such as instruction changes, before the next
            // frame is chosen.
            shadowOf(Looper.getMainLooper()).idle();
            // The first fragment is taken as the camera fragment; its camera is null until opened,
            // and no frame is sent before then.
            Camera camera = (Camera) cameraField.get(((FragmentActivity) session).getSupportFragmentManager().getFragments().get(0));
            TextView instruction = session.findViewById(R.id.instruction_textview);
            if (camera != null) {
                // A hidden instruction counts as the empty string, so follow and walksAway react
                // only to text the user can see.
                shadowOf(camera).invokePreviewCallback(user.apply(instruction.isShown() ? instruction.getText().toString() : ""));
            }
            Thread.sleep(20);
        }
        // A session stopped by a dialog or a started screen is left open for the test to drive.
        if (session.isFinishing()) {
            controller.pause().stop().destroy();
        }
        return session;
    }

    /** Someone who looks straight at the camera and turns when the screen asks. */
    static Function<String, byte[]> follow(int[][] person, int turn) {
        String turnInstruction = RuntimeEnvironment.getApplication().getString(R.string.slowly_turn_to_follow_arror);
        // A one-element array lets the lambda keep state between frames.
        boolean[] turned = {false};
        // |= makes the turn sticky: frames are straight until the turn instruction first appears,
        // then shifted for the rest of the session, e.g. follow(ALICE, 25) puts Alice's left eye
        // at x offset −30 first and −5 after.
        return text -> frame(person, (turned[0] |= text.equals(turnInstruction)) ? turn : 0);
    }

    /** Someone who looks at the camera until the screen says to hold it, then leaves. */
    private static Function<String, byte[]> walksAway(int[][] person) {
        String holdIt = RuntimeEnvironment.getApplication().getString(R.string.great_hold_it);
        boolean[] gone = {false};
        // Once the hold instruction has shown, every later frame has no features, even if the
        // instruction changes again.
        return text -> frame((gone[0] |= text.equals(holdIt)) ? null : person, 0);
    }

    /**
     * A front camera preview frame (NV21, 320x240, the sensor turned 270 degrees) of what the
     * engine stand-in takes for a face: upright 240x320, background 40, a 131x163 face of luma 200
     * with dark features moved sideways by shift; no features: no one in front of the camera.
     */
    private static byte[] frame(int[][] features, int shift) {
        int w = 320, h = 240;
        // NV21: a full luma plane, 320 × 240 = 76800 bytes, then interleaved chroma at quarter
        // resolution, 38400 bytes, 115200 in all.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 in the chroma bytes means no colour; every luma byte is overwritten below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Upright offsets from the face centre: frame row y gives the horizontal offset y
                // − 120 (−120..119), and frame column x the vertical offset 159 − x (159..−160),
                // so the upright picture is 240 wide and 320 tall.
                int dx = y - 120, dy = w - 1 - x - 160, v = 40;
                // The face covers |dx| < 66 and |dy| < 82, 131 by 163 pixels; with null features
                // the whole frame stays at background 40.
                if (features != null && Math.abs(dx) < 66 && Math.abs(dy) < 82) {
                    v = 200;
                    for (int[] f : features) {
                        // A feature's box is centred at (f[0] + shift, f[1]) with half sizes
                        // f[2]/2 and f[3]/2 in integer division; e.g. ALICE's mouth {0, 40, 50,
                        // 10} darkens |dx| < 25 and 35 < dy < 45 when shift is 0.
                        if (Math.abs(dx - f[0] - shift) < f[2] / 2 && Math.abs(dy - f[1]) < f[3] / 2) {
                            v = 90;
                        }
                    }
                }
                // Only the luma plane is written, at row-major index y × 320 + x.
                nv21[y * w + x] = (byte) v;
            }
        }
        return nv21;
    }
}
