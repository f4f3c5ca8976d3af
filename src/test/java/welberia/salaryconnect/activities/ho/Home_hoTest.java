/*
 * Checks the head-office path through login. With a head-office session already stored,
 * LoginActivity forwards straight to Home_ho. That home then renders only its two title lines. The
 * web service is started once for the class, before any session is written.
 */
package welberia.salaryconnect.activities.ho;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.activities.common.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in head-office user (9000000051) starts on Home_ho, which shows its title and nothing else. */
@RunWith(RobolectricTestRunner.class)
public class Home_hoTest {

    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    @Test
    public void headOfficeStartsOnItsHome() {
        // The session must be stored before LoginActivity is built, because the login screen acts
        // on it during setup by starting Home_ho rather than staying on itself.
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000051", "G", "seed-session-ho", "Head Office");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(Home_ho.class.getName(), home.getComponent().getClassName());
        Home_ho screen = Robolectric.buildActivity(Home_ho.class, home).setup().get();
        // The exact string means any further visible text on the head-office home would fail this
        // test, not only a wrong title.
        assertEquals("text: Salary Connect\ntext: Head office\n", AppHost.screen(screen.findViewById(android.R.id.content)));
    }
}
