/*
 * Drives the TL home screen, Home_tm, under Robolectric. Each test signs a TL in, opens the home
 * activity, clicks a tile, and follows the started intents into the screens behind it. It then
 * asserts on counters, list rows, confirmation dialogs and intent extras. Screens load from the
 * web service, so most checks first wait until the expected text or adapter appears. Counts and
 * lists that depend on the day branch on Sunday, which the seeded data treats as one Champ's
 * weekly off.
 */
package welberia.salaryconnect.activities.tm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static welberia.salaryconnect.AppHost.clickRow;
import static welberia.salaryconnect.AppHost.confirmAlert;
import static welberia.salaryconnect.AppHost.pressOk;
import static welberia.salaryconnect.AppHost.row;
import static welberia.salaryconnect.AppHost.startedIntent;
import static welberia.salaryconnect.AppHost.startedScreen;
import static welberia.salaryconnect.AppHost.text;

/** The TL's home and the screens its tiles open, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Home_tmTest {

    /**
     * Runs once before any test, so the service the screens call is already up when Home_tm loads.
     */
    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    @Before
    public void signedInTl() {
        // Re-establishes the TL session before each test, so no test depends on the sign-in state
        // an earlier one left behind.
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000021", "D", "seed-session-tm", "Vikram Singh");
    }

    /** The counters, a shop's call button, the Champ tab and its search. */
    @Test
    public void countersAndTheShopAndChampLists() {
        Home_tm home = Robolectric.buildActivity(Home_tm.class).setup().get();
        // The counters fill in asynchronously. Waiting for the Champ total of 2 before reading
        // present and absent avoids asserting on empty text.
        AppHost.idleUntil(() -> text(home, R.id.tv_fos).equals("2"));
        // Present and absent are joined into one string so a failure shows both. On Sunday the
        // Champ who has not checked in is on weekly off and is not counted, so absent is 0 rather
        // than 1.
        assertEquals("1 " + (sunday() ? "0" : "1"), text(home, R.id.tv_present) + " " + text(home, R.id.tv_absent));
        home.findViewById(R.id.ll_myteam).performClick();
        Distributor_list team = startedScreen(home);
        row(team, R.id.gv_bakery, "Gupta Telecom").findViewById(R.id.iv_call).performClick();
        // The call button on a shop row must start an intent whose data is that shop's number as a
        // tel: URI.
        assertEquals("tel:9000000012", startedIntent(team).getDataString());
        team.findViewById(R.id.tv_b2).performClick();
        row(team, R.id.gv_bakery, "Anil Sharma");
        ((EditText) team.findViewById(R.id.et_search)).setText("ravi");
        // Typing a lowercase fragment must narrow the list to one entry, so the search has to
        // match the capitalised name regardless of case.
        assertEquals(1, ((AdapterView<?>) team.findViewById(R.id.gv_bakery)).getCount());
        clickRow(team, R.id.gv_bakery, "Ravi Kumar");
        Intent champ = startedIntent(team);
        // Target class and mobile extra are joined so that a mismatch in either appears in one
        // assertion message.
        assertEquals(Single_fos_details.class.getName() + " 9000000001", champ.getComponent().getClassName() + " " + champ.getStringExtra("mobile"));
    }

    /** The Absent tile lists whom its count counts (Suresh has not checked in; Sunday is his weekly off). */
    @Test
    public void absentTileListsTheChampsNotMarked() {
        Activity absent = tile(R.id.ll_absent);
        AdapterView<?> list = absent.findViewById(R.id.lv_messages);
        // The screen ends with either an adapter or an error text, the latter for instance when
        // nobody is absent. Waiting for either one lets the empty case proceed too.
        AppHost.idleUntil(() -> list.getAdapter() != null || text(absent, R.id.tv_error).length() > 0);
        // Whichever is shown becomes both the text under test and the failure message.
        String shown = list.getAdapter() == null ? text(absent, R.id.tv_error) : AppHost.rows(list);
        assertFalse(shown, shown.contains("Ravi Kumar") || shown.contains("Anil Sharma"));
        // The not-checked-in Champ must be listed exactly when today is not Sunday, matching the
        // absent counter of the first test.
        assertEquals(shown, !sunday(), shown.contains("Suresh Patel"));
    }

    /** A Champ's leave request (seeded) is approved and moves to the approved tab. */
    @Test
    public void leaveRequestApprovedInTheApprovalsHub() {
        Activity hub = tile(R.id.ll_attendancemanagement);
        hub.findViewById(R.id.ll_leaverequest).performClick();
        Activity requests = startedScreen(hub);
        row(requests, R.id.lv_messages, "Suresh Patel").findViewById(R.id.iv_approve).performClick();
        // The question carries the leave length in days and the Champ's name, which ties the
        // dialog to the tapped row.
        yes("Do you want to approve 2 days leave request of Suresh Patel");
        pressOk("Leave request approved");
        // Once the single pending request is approved, the pending list shows its empty text. The
        // approved tab must then hold the request with its subject.
        AppHost.idleUntil(() -> text(requests, R.id.tv_error).equals("No Data Found"));
        requests.findViewById(R.id.tv_b2).performClick();
        assertTrue(AppHost.screen(row(requests, R.id.lv_messages, "Suresh Patel")).contains("Subject:- Personal work"));
    }

    /** A Champ's photo and a check-out request are approved. */
    @Test
    public void imageAndCheckOutRequestsApproved() {
        Activity hub = tile(R.id.ll_attendancemanagement);
        hub.findViewById(R.id.ll_imageapproval).performClick();
        Activity images = startedScreen(hub);
        row(images, R.id.lv_messages, "Anil Sharma").findViewById(R.id.iv_approve).performClick();
        yes("Do you want to approve image of Anil Sharma ?");
        pressOk("Image Approved");
        // The image screen's empty text differs from the request screens' "No Data Found", so each
        // wait uses its own screen's message.
        AppHost.idleUntil(() -> text(images, R.id.tv_error).equals("No record found"));

        // The same hub instance is reused to open the second request type.
        hub.findViewById(R.id.ll_attendancerequest).performClick();
        Activity checkOuts = startedScreen(hub);
        row(checkOuts, R.id.lv_messages, "Suresh Patel").findViewById(R.id.iv_approve).performClick();
        yes("Do you want to approve ?");
        pressOk("Check-out approved");
        AppHost.idleUntil(() -> text(checkOuts, R.id.tv_error).equals("No Data Found"));
        checkOuts.findViewById(R.id.tv_b2).performClick();
        assertTrue(AppHost.screen(row(checkOuts, R.id.lv_messages, "Suresh Patel")).contains("CheckOut Time:- 18:45"));
    }

    /** The attendance tabs lead to one shop's Champs. */
    @Test
    public void attendanceTabsGoShopByShop() {
        Activity tabs = tile(R.id.ll_attendance);
        // The grid fills from the service, so the test waits for the "Total Champ" label before
        // clicking a shop row.
        AppHost.idleUntil(() -> shown(tabs).contains("Total Champ"));
        clickRow(tabs, R.id.gv_bakery, "Sharma Mobile Store");
        Intent shop = startedIntent(tabs);
        // A shop row opens per-shop attendance, passing the shop's mobile number as the extra.
        assertEquals(Fos_wise_attendance.class.getName() + " 9000000011", shop.getComponent().getClassName() + " " + shop.getStringExtra("mobile"));
    }

    /** The attendance grid opens the Champs behind a count. */
    @Test
    public void attendanceGridOpensTheChampList() {
        Activity grid = tile(R.id.ll_attendancesummary);
        // Clicking the Pending cell of the summary grid opens the Champs behind that count. The
        // row must carry that Champ's number.
        clickRow(grid, R.id.gv_summary, "Pending");
        Activity pending = startedScreen(grid);
        assertTrue(AppHost.screen(row(pending, R.id.lv_messages, "Anil Sharma")).contains("9000000003"));
    }

    /** Today's attendance shop by shop, the shop's page and its profile with the shop on the map. */
    @Test
    public void todaysAttendanceShopByShop() {
        Activity today = tile(R.id.ll_viewattendance);
        // With the "text: " prefixes stripped, the row reads as the shop's name followed by three
        // counts, one per line.
        assertEquals("Sharma Mobile Store\n2\n1\n1", AppHost.screen(row(today, R.id.lv_dist, "Sharma")).replaceAll("text: ", "").trim());
        clickRow(today, R.id.lv_dist, "Sharma Mobile Store");
        Distributor_withfos shop = startedScreen(today);
        row(shop, R.id.lv_fos, "Ravi Kumar");
        shop.findViewById(R.id.fb_profile).performClick();
        Activity profile = startedScreen(shop);
        // Waiting on the marker text also waits for the map to be populated with the shop's seeded
        // coordinates.
        AppHost.idleUntil(() -> AppHost.screen(profile.findViewById(R.id.map)).contains("Shop (28.63150, 77.21670)"));
    }

    /** The TL's own month and its days. */
    @Test
    public void ownAttendanceAndItsDays() {
        Activity mine = tile(R.id.ll_myattendance);
        // Screen text lists views line by line, so a label is matched together with the value view
        // that follows it.
        AppHost.idleUntil(() -> shown(mine).contains("Present\ntext: 3"));
        mine.findViewById(R.id.tv_showdetails).performClick();
        Activity days = startedScreen(mine);
        // A day row is found by its 09:35 check-in and must carry today's date as dd/MMM/yyyy with
        // English month names, whatever the device locale.
        assertTrue(AppHost.screen(row(days, R.id.lv_attendance, "09:35")).contains(new SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH).format(new Date())));
    }

    /** Own salary; an advance without amount is refused, then requested and listed. */
    @Test
    public void ownSalaryAndAdvanceRequest() {
        Activity salary = tile(R.id.ll_salarydetails);
        // Salary and advances are separate tiles, each opened from a fresh Home_tm by tile().
        AppHost.idleUntil(() -> shown(salary).contains("Worked Days:\ntext: 3"));
        Activity advances = tile(R.id.ll_advance);
        row(advances, R.id.lv_messages, "House rent deposit");
        advances.findViewById(R.id.fb_addquery).performClick();
        Dialog request = ShadowDialog.getLatestDialog();
        // Submitting with the amount empty must set an error on the amount field; the success
        // message is only awaited after both fields are filled.
        request.findViewById(R.id.tv_submit).performClick();
        assertEquals("Fill amount", ((EditText) request.findViewById(R.id.et_amount)).getError().toString());
        ((EditText) request.findViewById(R.id.et_amount)).setText("4000");
        ((EditText) request.findViewById(R.id.et_reason)).setText("School fees");
        request.findViewById(R.id.tv_submit).performClick();
        // The entered amount is echoed in the success message.
        pressOk("Advance request of Rs.4000 sent for approval");
        // Switching back to the first tab lets the new request be found by its reason.
        advances.findViewById(R.id.tv_b1).performClick();
        row(advances, R.id.lv_messages, "School fees");
    }

    // ---- driving the screens ------------------------------------------------------------

    /** Opens Home_tm and the screen behind one of its tiles. */
    private static <T extends Activity> T tile(int tileId) {
        // Each call builds a new Home_tm, so every tile starts from a freshly created home.
        // startedScreen returns whatever activity the click started.
        Home_tm home = Robolectric.buildActivity(Home_tm.class).setup().get();
        home.findViewById(tileId).performClick();
        return startedScreen(home);
    }

    private static boolean sunday() {
        // Sunday is the seeded weekly off, which changes both the absent count and the absent
        // list.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    private static String shown(Activity screen) {
        // Uses the whole window's decor view, so labels outside any list are included.
        return AppHost.screen(screen.getWindow().getDecorView());
    }

    private static void yes(String question) {
        // The question is checked by containment, so the dialog may carry extra text around it.
        // The asked text doubles as the failure message.
        String asked = confirmAlert();
        assertTrue(asked, asked.contains(question));
    }
}
