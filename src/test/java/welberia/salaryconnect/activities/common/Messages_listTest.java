/*
 * Signs in with a stored session, walks the home screen to the attendance grid and on to its
 * "Pending" list, and confirms activation for one listed Champ. It then waits for the list to
 * reload and checks that the Champ is still in it. The web service behind the screens is started
 * once for the whole class.
 */
package welberia.salaryconnect.activities.common;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.tm.Home_tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static welberia.salaryconnect.AppHost.clickRow;
import static welberia.salaryconnect.AppHost.startedScreen;

/** A TL activates the pending Champ from a count of the attendance grid (a class of its own: the Champ stays active). */
@RunWith(RobolectricTestRunner.class)
public class Messages_listTest {

    @BeforeClass
    public static void webService() {
        // Runs once before every test in the class, so all tests talk to the same service and its
        // data.
        AppHost.startWebService();
    }

    @Test
    public void champActivatedFromThePendingCountIsListedAgain() {
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000021", "D", "seed-session-tm", "Vikram Singh");
        Home_tm home = Robolectric.buildActivity(Home_tm.class).setup().get();
        home.findViewById(R.id.ll_attendancesummary).performClick();
        // The grid is whatever screen the home activity started after the tile click.
        Activity grid = startedScreen(home);
        clickRow(grid, R.id.gv_summary, "Pending");
        Activity pending = startedScreen(grid);
        // Tapping a Champ who is not yet active should raise a confirmation, not open another
        // screen.
        clickRow(pending, R.id.lv_messages, "Anil Sharma");
        // The question must be the activation prompt before it is answered; any other alert fails
        // here.
        assertEquals("This Champ is not activated yet. Do you want to activate now ?", AppHost.confirmAlert());
        AppHost.pressOk("Anil Sharma has been activated");
        AdapterView<?> list = pending.findViewById(R.id.lv_messages);
        // Ends the wait on either outcome, a visible list or an error text, so a failed reload
        // stops the wait instead of leaving it to run on.
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE || AppHost.text(pending, R.id.tv_error).length() > 0);
        // An empty error text shows that the reload after activation succeeded.
        assertEquals("", AppHost.text(pending, R.id.tv_error));
        assertTrue(AppHost.rows(list).contains("Anil Sharma"));
    }
}
