package welberia.salaryconnect.activities.common;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.fos.Home_fos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    @Test
    public void fosSignsInWithThePrintedOtp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_mobile_number)).setText("9000000001");
        login.findViewById(R.id.tv_generate_otp).performClick();
        Intent[] started = new Intent[1];
        AppHost.idleUntil(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(Enter_otp.class.getName(), started[0].getComponent().getClassName());

        Enter_otp otp = Robolectric.buildActivity(Enter_otp.class, started[0]).setup().get();
        ((EditText) otp.findViewById(R.id.et_otp)).setText(AppHost.printedOtp("9000000001"));
        otp.findViewById(R.id.tv_submit).performClick();
        AppHost.idleUntil(() -> (started[0] = shadowOf(otp).getNextStartedActivity()) != null);
        assertEquals(Home_fos.class.getName(), started[0].getComponent().getClassName());
        assertEquals("B", BaseActivity.get_spdata(otp, "utype"));
        assertNotNull(BaseActivity.get_spdata(otp, "session_id"));
    }
}
