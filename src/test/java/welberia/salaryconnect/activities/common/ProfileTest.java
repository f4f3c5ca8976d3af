/*
 * Drives the profile wizard in Robolectric: personal details, address, documents with camera
 * photos, and a family number checked by OTP, each step shown in its own dialog. The helpers at
 * the end wait on the virtual clock for the next dialog holding a given view, answer the camera
 * intent with a generated JPEG, and read or type dialog fields. The tests check which home the
 * finished profile routes to, that stored preference values survive a later reopen, and that an
 * existing document opens full screen with save and share menu actions.
 */
package welberia.salaryconnect.activities.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.distributor.Home_distributor;
import welberia.salaryconnect.activities.fos.Home_fos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welberia.salaryconnect.AppHost.idleWithClockUntil;
import static welberia.salaryconnect.AppHost.signIn;
import static welberia.salaryconnect.AppHost.startedIntentWithClock;

/** Job 3 (the 4-step profile wizard, and opening it later) and job 4 (a document full screen). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @BeforeClass
    public static void webService() {
        // Started once for the class, so the profile data written by one test stays on the service
        // for the rest of the run.
        AppHost.startWebService();
    }

    @Test
    public void fosCompletesTheWizardAndResumesItOnTheNextStart() {
        // signIn gives the intent started after the OTP; open asserts that it targets Profile
        // before building it.
        open(signIn("9000000002"));
        Dialog personal = shown(R.id.tv_dob);
        personal.findViewById(R.id.rb_male).performClick();
        personal.findViewById(R.id.rb_um).performClick();
        personal.findViewById(R.id.tv_proceed1).performClick();
        // Waiting for the address step proves the personal step was accepted with both radio
        // choices.
        shown(R.id.et_pin);

        // the next start goes back to the wizard, at the address step
        Robolectric.buildActivity(LoginActivity.class).setup();
        // A new LoginActivity must route back to Profile rather than a home screen, because the
        // wizard is not finished.
        Profile profile = open(startedIntentWithClock());
        Dialog address = shown(R.id.et_pin);
        // Page index 1 is the second page, the address step, so the wizard resumes after the saved
        // personal step.
        assertEquals(1, ((android.support.v4.view.ViewPager) profile.findViewById(R.id.viewpager)).getCurrentItem());
        type(address, R.id.et_pin, "110001");
        // The city and state are filled in after the PIN is typed, so the wait runs the clock
        // until both appear.
        idleWithClockUntil(() -> text(address, R.id.et_city).equals("New Delhi") && text(address, R.id.et_state).equals("Delhi"));
        type(address, R.id.et_doorno, "12");
        type(address, R.id.et_locality, "Paharganj");
        address.findViewById(R.id.tv_proceed3).performClick();
        // The first proceed with an empty landmark is refused with a field error; the second,
        // after typing one, moves on.
        assertEquals("Fill Landmark", ((EditText) address.findViewById(R.id.et_landmark)).getError().toString());
        type(address, R.id.et_landmark, "Near station");
        address.findViewById(R.id.tv_proceed3).performClick();

        Dialog documents = shown(R.id.tv_proceed4);
        documents.findViewById(R.id.tv_proceed4).performClick();
        // Proceeding with no document image keeps the dialog and shows a prompt for the missing
        // image.
        idleWithClockUntil(() -> AppHost.screen(documents.getWindow().getDecorView()).contains("Add aadhar image"));
        documents.findViewById(R.id.ll_aadhar).performClick();
        // Item 0 of the chooser leads to a camera intent, which photo then answers.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        photo(profile);
        shown(R.id.tv_proceed4).findViewById(R.id.tv_proceed4).performClick();

        familyNumber("9100000002");
        assertEquals(Home_fos.class.getName(), startedIntentWithClock().getComponent().getClassName());
        // A finished profile is stored as status "Y", and the Home_fos route above depends on the
        // same completion.
        assertEquals("Y", BaseActivity.get_spdata(profile, "profile_status"));

        // opened later, the profile shows what the stand-in now holds
        open(new Intent(profile, Profile.class));
        // Reopened later, the personal step shows "Next" on its button and the values saved by the
        // wizard remain in preferences.
        assertEquals("Next", text(shown(R.id.tv_dob), R.id.tv_proceed1));
        assertEquals("110001", BaseActivity.get_spdata(profile, "temp_pin"));
        assertEquals("9100000002", BaseActivity.get_spdata(profile, "temp_familyno"));
        assertTrue(BaseActivity.get_spdata(profile, "temp_aadharURL").endsWith(".jpg"));
    }

    @Test
    public void distributorAddsAPhotoAndLandsOnTheShopHome() {
        Profile profile = open(signIn("9000000013"));
        Dialog step = shown(R.id.tv_dob);
        step.findViewById(R.id.rb_female).performClick();
        step.findViewById(R.id.rb_m).performClick();
        step.findViewById(R.id.tv_proceed1).performClick();
        // With rb_m checked, proceeding without an anniversary date is refused with an error on
        // that field.
        assertEquals("Select anniversary date", ((TextView) step.findViewById(R.id.tv_doa)).getError().toString());
        ((TextView) step.findViewById(R.id.tv_doa)).setText("20/11/2010");
        // Setting the text directly is enough; the step reads the field value when proceeding.
        step.findViewById(R.id.tv_proceed1).performClick();

        Dialog address = shown(R.id.et_pin);
        type(address, R.id.et_pin, "400001");
        idleWithClockUntil(() -> text(address, R.id.et_city).equals("Mumbai"));
        type(address, R.id.et_doorno, "4");
        type(address, R.id.et_locality, "Fort");
        type(address, R.id.et_landmark, "Near the museum");
        address.findViewById(R.id.tv_proceed3).performClick();

        // Here the image is added before the first proceed, so the prompt never appears for it.
        shown(R.id.tv_proceed4).findViewById(R.id.ll_aadhar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        photo(profile);
        Dialog documents = shown(R.id.tv_proceed4);
        documents.findViewById(R.id.tv_proceed4).performClick();
        // With one image present, the next missing one is named instead.
        idleWithClockUntil(() -> AppHost.screen(documents.getWindow().getDecorView()).contains("Add profile image"));
        // The profile image opens the camera directly; no chooser item is clicked before photo.
        documents.findViewById(R.id.iv_profile_image).performClick();
        photo(profile);
        shown(R.id.tv_proceed4).findViewById(R.id.tv_proceed4).performClick();

        familyNumber("9100000013");
        // The same wizard ends on the distributor home for this account.
        assertEquals(Home_distributor.class.getName(), startedIntentWithClock().getComponent().getClassName());
    }

    @Test
    public void idProofOpensFullScreenToSaveAndShare() {
        // A shop account that already has a profile, so every step can be passed without typing
        // anything.
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000011", "C", "seed-session-shop-1", "Sharma Mobile Store");
        open(new Intent(RuntimeEnvironment.getApplication(), Profile.class));
        shown(R.id.tv_dob).findViewById(R.id.tv_proceed1).performClick();
        shown(R.id.et_pin).findViewById(R.id.tv_proceed3).performClick();
        // With an image already on the service, tapping it opens a viewer instead of the chooser.
        shown(R.id.tv_proceed4).findViewById(R.id.ll_aadhar).performClick();
        Intent full = startedIntentWithClock();
        assertEquals("Id-Proof", full.getStringExtra("heading"));
        assertTrue(full.getStringExtra("imglink").endsWith("/images/2.jpg"));

        Profile_image image = Robolectric.buildActivity(Profile_image.class, full).setup().get();
        ImageView shown = image.findViewById(R.id.iv_profileimage);
        // Width 16 proves that the served image, not a placeholder, has been decoded into the
        // view.
        idleWithClockUntil(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 16); // the served 16x16 JPEG
        shadowOf(image).clickMenuItem(R.id.action_download);
        assertEquals("Saved to Gallery", ShadowToast.getTextOfLatestToast());
        // Saving writes one file whose name ends in "download.JPEG" to external storage, and it
        // must not be empty.
        File[] saved = android.os.Environment.getExternalStorageDirectory().listFiles((d, n) -> n.endsWith("download.JPEG"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        shadowOf(image).clickMenuItem(R.id.action_share);
        // Sharing starts a chooser; the wrapped intent is the ACTION_SEND carrying the image
        // stream.
        Intent share = startedIntentWithClock().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    /** Step 4: a short number is refused, then a wrong OTP, then the printed one completes the profile. */
    private static void familyNumber(String number) {
        Dialog family = shown(R.id.tv_proceed5);
        // Five digits are refused before any request is made, with an error on the field.
        type(family, R.id.et_mobile, "91000");
        family.findViewById(R.id.tv_proceed5).performClick();
        assertEquals("Inavlid mobile no.", ((EditText) family.findViewById(R.id.et_mobile)).getError().toString());
        type(family, R.id.et_mobile, number);
        family.findViewById(R.id.tv_proceed5).performClick();
        Dialog otp = shown(R.id.tv_submit);
        type(otp, R.id.et_otp, "0000");
        otp.findViewById(R.id.tv_submit).performClick();
        // A wrong OTP opens a new message dialog over the OTP dialog; the wait skips the OTP
        // dialog itself until that message shows.
        idleWithClockUntil(() -> ShadowDialog.getLatestDialog() != otp && text(ShadowDialog.getLatestDialog(), R.id.tv_message).equals("Invalid OTP"));
        // Dismissing the message leaves the OTP dialog open for a second attempt.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // printedOtp gives the code the service produced for this number, so the retry succeeds.
        type(otp, R.id.et_otp, AppHost.printedOtp(number));
        otp.findViewById(R.id.tv_submit).performClick();
        idleWithClockUntil(() -> text(ShadowDialog.getLatestDialog(), R.id.tv_heading).equals("Success!!"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
    }

    /** Answers the camera the app opened with a photo at the place it named. */
    private static void photo(Profile profile) {
        // The wizard started the camera for a result; this takes that pending request.
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40x30 bitmap compressed as JPEG at quality 90 stands in for the camera's picture.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Registering the bytes at the intent's output URI lets the app read the photo it asked
        // the camera to write there.
        shadowOf(profile.getContentResolver()).registerInputStream(out, new ByteArrayInputStream(jpeg.toByteArray()));
        // The dialog shown before the result is kept so the wait can tell when a newer documents
        // dialog replaces it.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        idleWithClockUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.tv_proceed4) != null);
    }

    private static Profile open(Intent intent) {
        // Fails early if the sign-in route or reopen intent points anywhere but Profile.
        assertEquals(Profile.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Profile.class, intent).setup().get();
    }

    /** The next dialog that shows the view (the wizard opens each step after a delay). */
    private static Dialog shown(int id) {
        // A one-slot array lets the lambda hand back the dialog it found.
        Dialog[] found = new Dialog[1];
        idleWithClockUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The assignment inside the condition records the matching dialog and is always true
            // once d is not null.
            return d != null && d.isShowing() && d.findViewById(id) != null && (found[0] = d) != null;
        });
        return found[0];
    }

    private static void type(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    private static String text(Dialog dialog, int id) {
        // A null dialog or a missing or non-text view yields "", so waits can poll before a dialog
        // exists.
        View view = dialog == null ? null : dialog.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
