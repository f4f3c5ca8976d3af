/*
 * Checks, under Robolectric, that the activity the manifest names as launcher shows the
 * mobile-number field and the Generate OTP button. It also checks that tapping the button with an
 * empty, five-digit or non-digit number sets an error on the field and starts no other screen.
 */
package welberia.salaryconnect;

import android.app.Activity;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start as the README gives it: the manifest's launcher shows the sign-in screen, which refuses a short or non-numeric number. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void webService() {
        // Runs once before all tests of the class, so every activity built below finds the web
        // service already started.
        AppHost.startWebService();
    }

    @Test
    public void launcherShowsSignInAndRefusesAnEmptyShortOrNonNumericNumber() throws Exception {
        Activity start = Robolectric.buildActivity(AppHost.launcherActivity()).setup().get();
        String screen = AppHost.screen(start.getWindow().getDecorView());
        assertTrue(screen, screen.contains("field: 10 digit mobile number\n"));
        assertTrue(screen, screen.contains("button: Generate OTP\n"));

        EditText mobile = start.findViewById(R.id.et_mobile_number);
        start.findViewById(R.id.tv_generate_otp).performClick();
        assertEquals("Enter 10 digit mobile number", String.valueOf(mobile.getError()));
        mobile.setText("90000");
        // Clears the error left by the first tap, so the next assertion sees an error set again by
        // this tap and not the old one.
        mobile.setError(null);
        start.findViewById(R.id.tv_generate_otp).performClick();
        assertEquals("Enter 10 digit mobile number", String.valueOf(mobile.getError()));
        // Ten characters but with a dash, so the length check passes and the second message, about
        // validity, is the one expected.
        mobile.setText("90000-0001");
        start.findViewById(R.id.tv_generate_otp).performClick();
        assertEquals("Enter valid mobile number", String.valueOf(mobile.getError()));
        AppHost.idleUntil(() -> true);
        // No screen may start after a refused number, so the recorded queue of started activities
        // must be empty.
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
