/*
 * Checks the face-enrolment hand-over. A field user's home with no registered face must open
 * IntroActivity and finish, and IntroActivity must start the library's registration session for
 * the signed-in number. The test then feeds that session a result built as the library returns it.
 * On success the screen must go back to Home_fos with a toast, and mno in the temp_data
 * preferences must hold the number. On failure it must show an alert naming the outcome, start a
 * new session and leave mno empty.
 */
package welberia.salaryconnect.face_recognition;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.FaceImages;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.VerIDFace;
import com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionResult;
import com.dalvinex.ver_id.ui.VerIDActivity;
import com.dalvinex.ver_id.ui.VerIDRegistrationActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.activities.fos.Home_fos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welberia.salaryconnect.AppHost.confirmAlert;
import static welberia.salaryconnect.AppHost.startedIntent;
import static welberia.salaryconnect.AppHost.startedScreen;

/**
 * Face enrolment. The registration session's result is handed to IntroActivity as the library returns it
 * (the session itself runs in the library's tests).
 */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * Each session's userId must carry this number, and mno must hold it after a successful
     * enrolment.
     */
    private static final String RAVI = "9000000001";

    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    @Test
    public void fosWithoutAFaceEnrolsAndGoesHome() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.signedIn(app, RAVI, "B", "seed-session-fos-1", "Ravi Kumar");
        // The engine's inner part, started directly behind the licence check; no face is registered.
        FaceImages.startEngine();
        // setup() runs create, start and resume, so whatever the home starts on opening is already
        // queued when the test looks for it.
        Home_fos home = Robolectric.buildActivity(Home_fos.class).setup().get();
        IntroActivity intro = startedScreen(home, IntroActivity.class);
        assertTrue(home.isFinishing());
        Intent session = registration(intro);
        // The null is cast to FBFace to pick that VerIDFace constructor among its overloads.
        VerIDSessionResult result = new VerIDSessionResult(VerIDSessionResult.Outcome.SUCCESS,
                FaceImages.jpeg(FaceImages.face(FaceImages.ALICE), "face"), new VerIDFace((FBFace) null), VerID.Bearing.STRAIGHT);
        // Both outcomes arrive with RESULT_OK; only the outcome inside the extra tells success
        // from failure.
        shadowOf(intro).receiveResult(session, Activity.RESULT_OK, new Intent().putExtra(VerIDActivity.EXTRA_SESSION_RESULT, result));
        assertEquals(Home_fos.class.getName(), startedIntent(intro).getComponent().getClassName());
        assertEquals("Image uploaded and sent for approval", ShadowToast.getTextOfLatestToast());
        assertEquals(RAVI, app.getSharedPreferences("temp_data", 0).getString("mno", ""));
    }

    @Test
    public void failedRegistrationIsShownAndCanBeTriedAgain() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.signedIn(app, RAVI, "B", "seed-session-fos-1", "Ravi Kumar");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent session = registration(intro);
        // What the library returns when the engine fails, e.g. without a valid API secret.
        shadowOf(intro).receiveResult(session, Activity.RESULT_OK, new Intent().putExtra(VerIDActivity.EXTRA_SESSION_RESULT,
                new VerIDSessionResult(VerIDSessionResult.Outcome.DET_REC_LIB_FAILURE)));
        assertEquals("Face registration failed (DET_REC_LIB_FAILURE). Please try again.", confirmAlert());
        // A second session must be queued after the alert; without one, the .intent access inside
        // registration throws and fails the test.
        registration(intro);
        assertEquals("", app.getSharedPreferences("temp_data", 0).getString("mno", ""));
    }

    /** The registration session IntroActivity started, for the signed-in Champ. */
    private static Intent registration(IntroActivity intro) {
        Intent session = shadowOf(intro).getNextStartedActivityForResult().intent;
        // Robolectric records a start-for-result as a plain start too, so that entry is drained
        // here and the next call sees only later starts.
        shadowOf(intro).getNextStartedActivity();
        assertEquals(VerIDRegistrationActivity.class.getName(), session.getComponent().getClassName());
        // The settings travel as a parcelable extra under the library's key.
        VerIDRegistrationSessionSettings settings = session.getParcelableExtra("com.dalvinex.ver_id.EXTRA_SETTINGS");
        assertEquals(RAVI, settings.userId);
        return session;
    }
}
