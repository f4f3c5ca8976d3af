/*
 * Checks sign-in: a full OTP sign-in routes to the role's home and stores the user's details, a
 * later start of LoginActivity skips straight to that home, and bad numbers or OTPs are refused.
 * Each refusal is checked by its field error and by no screen having been started. Validation
 * errors appear at once; the service's answers arrive later, so those checks wait.
 */
package welberia.salaryconnect.activities.common;

import android.content.Intent;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.fos.Home_fos;
import welberia.salaryconnect.activities.rm.Home_rm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static welberia.salaryconnect.AppHost.askForOtp;
import static welberia.salaryconnect.AppHost.signIn;
import static welberia.salaryconnect.AppHost.startedScreen;

/** Job 1 (sign in with the mobile number and the OTP) and job 2 (straight to the role home on the next start). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    @Test
    public void fosSignsInWithThePrintedOtp() {
        // signIn returns the intent started after the OTP is accepted.
        Intent home = signIn("9000000001");
        assertEquals(Home_fos.class.getName(), home.getComponent().getClassName());
        // The signed-in user's type, name and a session id are kept in shared preferences.
        assertEquals("B", BaseActivity.get_spdata(RuntimeEnvironment.getApplication(), "utype"));
        assertEquals("Ravi Kumar", BaseActivity.get_spdata(RuntimeEnvironment.getApplication(), "retailername"));
        assertFalse(BaseActivity.get_spdata(RuntimeEnvironment.getApplication(), "session_id").isEmpty());
    }

    @Test
    public void nextStartOpensTheRoleHomeWithoutSignIn() {
        assertEquals(Home_rm.class.getName(), signIn("9000000031").getComponent().getClassName());
        // A fresh login screen finds the stored session and starts Home_rm without asking for the
        // number.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(Home_rm.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortOrUnknownNumberEmptyOrWrongOtpIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText mobile = login.findViewById(R.id.et_mobile_number);
        // Nine digits fail the length check before any request.
        mobile.setText("900000000");
        login.findViewById(R.id.tv_generate_otp).performClick();
        assertEquals("Enter 10 digit mobile number", mobile.getError().toString());
        mobile.setText("9999999999");
        login.findViewById(R.id.tv_generate_otp).performClick();
        // A ten-digit number the service does not know is refused only after its reply, hence the
        // wait.
        AppHost.idleUntil(() -> mobile.getError() != null && mobile.getError().toString().equals("This mobile number is not registered"));
        assertNull(shadowOf(login).getNextStartedActivity());

        Enter_otp otp = startedScreen(askForOtp("9000000002"), Enter_otp.class);
        EditText field = otp.findViewById(R.id.et_otp);
        // Submitting an empty field is refused at once.
        otp.findViewById(R.id.tv_submit).performClick();
        assertEquals("Enter OTP", field.getError().toString());
        field.setText("0000");
        otp.findViewById(R.id.tv_submit).performClick();
        AppHost.idleUntil(() -> field.getError() != null && field.getError().toString().equals("Invalid OTP"));
        assertNull(shadowOf(otp).getNextStartedActivity());
        // After a wrong OTP nothing is stored, so the user type reads as "".
        assertEquals("", BaseActivity.get_spdata(otp, "utype"));
    }
}
