package welberia.salaryconnect.activities.tm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TL's home and the screens its tiles open, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Home_tmTest {

    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    @Before
    public void signedInTl() {
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000021", "D", "seed-session-tm", "Vikram Singh");
    }

    /** D-1, D-2: the counters, a shop's call button, the Champ tab and its search. */
    @Test
    public void countersAndTheShopAndChampLists() {
        Home_tm home = Robolectric.buildActivity(Home_tm.class).setup().get();
        AppHost.idleUntil(() -> text(home, R.id.tv_fos).equals("2"));
        assertEquals("1 1", text(home, R.id.tv_present) + " " + text(home, R.id.tv_absent));
        home.findViewById(R.id.ll_myteam).performClick();
        Distributor_list team = start(home);
        row(team, R.id.gv_bakery, "Gupta Telecom").findViewById(R.id.iv_call).performClick();
        assertEquals("tel:9000000012", next(team).getDataString());
        team.findViewById(R.id.tv_b2).performClick();
        row(team, R.id.gv_bakery, "Anil Sharma");
        ((EditText) team.findViewById(R.id.et_search)).setText("ravi");
        assertEquals(1, ((AdapterView<?>) team.findViewById(R.id.gv_bakery)).getCount());
        click(team, R.id.gv_bakery, "Ravi Kumar");
        Intent champ = next(team);
        assertEquals(Single_fos_details.class.getName() + " 9000000001", champ.getComponent().getClassName() + " " + champ.getStringExtra("mobile"));
    }

    /** D-10: a Champ's leave request (seeded) is approved and moves to the approved tab. */
    @Test
    public void leaveRequestApprovedInTheApprovalsHub() {
        Activity hub = tile(R.id.ll_attendancemanagement);
        hub.findViewById(R.id.ll_leaverequest).performClick();
        Activity requests = start(hub);
        row(requests, R.id.lv_messages, "Suresh Patel").findViewById(R.id.iv_approve).performClick();
        yes("Do you want to approve 2 days leave request of Suresh Patel");
        ok("Leave request approved");
        AppHost.idleUntil(() -> text(requests, R.id.tv_error).equals("No Data Found"));
        requests.findViewById(R.id.tv_b2).performClick();
        assertTrue(AppHost.screen(row(requests, R.id.lv_messages, "Suresh Patel")).contains("Subject:- Personal work"));
    }

    /** D-10: a Champ's photo and a check-out request are approved. */
    @Test
    public void imageAndCheckOutRequestsApproved() {
        Activity hub = tile(R.id.ll_attendancemanagement);
        hub.findViewById(R.id.ll_imageapproval).performClick();
        Activity images = start(hub);
        row(images, R.id.lv_messages, "Anil Sharma").findViewById(R.id.iv_approve).performClick();
        yes("Do you want to approve image of Anil Sharma ?");
        ok("Image Approved");
        AppHost.idleUntil(() -> text(images, R.id.tv_error).equals("No record found"));

        hub.findViewById(R.id.ll_attendancerequest).performClick();
        Activity checkOuts = start(hub);
        row(checkOuts, R.id.lv_messages, "Suresh Patel").findViewById(R.id.iv_approve).performClick();
        yes("Do you want to approve ?");
        ok("Check-out approved");
        checkOuts.findViewById(R.id.tv_b2).performClick();
        assertTrue(AppHost.screen(row(checkOuts, R.id.lv_messages, "Suresh Patel")).contains("CheckOut Time:- 18:45"));
    }

    /** D-12: the attendance tabs lead to one shop's Champs. */
    @Test
    public void attendanceTabsGoShopByShop() {
        Activity tabs = tile(R.id.ll_attendance);
        AppHost.idleUntil(() -> shown(tabs).contains("Total Champ"));
        click(tabs, R.id.gv_bakery, "Sharma Mobile Store");
        Intent shop = next(tabs);
        assertEquals(Fos_wise_attendance.class.getName() + " 9000000011", shop.getComponent().getClassName() + " " + shop.getStringExtra("mobile"));
    }

    /** D-13: the attendance grid opens the Champs behind a count. */
    @Test
    public void attendanceGridOpensTheChampList() {
        Activity grid = tile(R.id.ll_attendancesummary);
        click(grid, R.id.gv_summary, "Pending");
        Activity pending = start(grid);
        assertTrue(AppHost.screen(row(pending, R.id.lv_messages, "Anil Sharma")).contains("9000000003"));
    }

    /** D-14: today's attendance shop by shop, and the shop's page. */
    @Test
    public void todaysAttendanceShopByShop() {
        Activity today = tile(R.id.ll_viewattendance);
        assertEquals("Sharma Mobile Store\n2\n1\n1", AppHost.screen(row(today, R.id.lv_dist, "Sharma")).replaceAll("text: ", "").trim());
        click(today, R.id.lv_dist, "Sharma Mobile Store");
        Distributor_withfos shop = start(today);
        row(shop, R.id.lv_fos, "Ravi Kumar");
    }

    /** D-15: the TL's own month and its days. */
    @Test
    public void ownAttendanceAndItsDays() {
        Activity mine = tile(R.id.ll_myattendance);
        AppHost.idleUntil(() -> shown(mine).contains("Present\ntext: 3"));
        mine.findViewById(R.id.tv_showdetails).performClick();
        Activity days = start(mine);
        assertTrue(AppHost.screen(row(days, R.id.lv_attendance, "09:35")).contains(new SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH).format(new Date())));
    }

    /** D-16: own salary; an advance without amount is refused, then requested and listed. */
    @Test
    public void ownSalaryAndAdvanceRequest() {
        Activity salary = tile(R.id.ll_salarydetails);
        AppHost.idleUntil(() -> shown(salary).contains("Worked Days:\ntext: 3"));
        Activity advances = tile(R.id.ll_advance);
        row(advances, R.id.lv_messages, "House rent deposit");
        advances.findViewById(R.id.fb_addquery).performClick();
        Dialog request = ShadowDialog.getLatestDialog();
        request.findViewById(R.id.tv_submit).performClick();
        assertEquals("Fill amount", ((EditText) request.findViewById(R.id.et_amount)).getError().toString());
        ((EditText) request.findViewById(R.id.et_amount)).setText("4000");
        ((EditText) request.findViewById(R.id.et_reason)).setText("School fees");
        request.findViewById(R.id.tv_submit).performClick();
        ok("Advance request of Rs.4000 sent for approval");
        advances.findViewById(R.id.tv_b1).performClick();
        row(advances, R.id.lv_messages, "School fees");
    }

    // ---- driving the screens ------------------------------------------------------------

    /** Opens Home_tm and the screen behind one of its tiles. */
    private static <T extends Activity> T tile(int tileId) {
        Home_tm home = Robolectric.buildActivity(Home_tm.class).setup().get();
        home.findViewById(tileId).performClick();
        return start(home);
    }

    /** Builds the activity that the screen started last. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Activity from) {
        Intent intent = next(from);
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent next(Activity from) {
        Intent[] started = new Intent[1];
        AppHost.idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String shown(Activity screen) {
        return AppHost.screen(screen.getWindow().getDecorView());
    }

    /** The row of a list or grid that shows the text. */
    private static View row(Activity screen, int listId, String shown) {
        AdapterView<?> list = screen.findViewById(listId);
        AppHost.idleUntil(() -> list.getAdapter() != null && list.isShown());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppHost.screen(row).contains(shown)) {
                row.setTag(R.id.tv_error, i);
                return row;
            }
        }
        throw new AssertionError(shown + " is not listed");
    }

    private static void click(Activity screen, int listId, String shown) {
        View row = row(screen, listId, shown);
        int i = (Integer) row.getTag(R.id.tv_error);
        ((AdapterView<?>) screen.findViewById(listId)).performItemClick(row, i, i);
    }

    /** Waits for the result dialog with this message (a list reload may show its spinner over it) and presses its OK. */
    private static void ok(String message) {
        Dialog[] found = new Dialog[1];
        AppHost.idleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && AppHost.screen(dialog.getWindow().getDecorView()).contains(message)) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        found[0].findViewById(R.id.tv_ok).performClick();
    }

    private static void yes(String question) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString(), shadowOf(alert).getMessage().toString().contains(question));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
