/*
 * Drives the RM's screens end to end under Robolectric against the web service started once for
 * the class. It covers team management, shop and FOS drill-downs, attendance summaries, and photo,
 * leave, advance and holiday approvals. Before each test the RM session is written and atFirstShop
 * is applied to the application. Tests that sign in as someone else call signedInRm again before
 * acting as the RM. Screens are reached as a user would reach them: a tile is clicked and the
 * started activity is built from its intent. Loads are awaited with AppHost.idleUntil on
 * visibility or adapter conditions, and the alert helper turns an action's result dialog into
 * "heading: message".
 */
package welberia.salaryconnect.activities.rm;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.Advance_salary_history;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.LoginActivity;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.activities.common.Profile;
import welberia.salaryconnect.activities.distributor.Tab_attendance_summary;
import welberia.salaryconnect.activities.fos.Attendance_summary_fos;
import welberia.salaryconnect.activities.tm.Add_distributor_timing;
import welberia.salaryconnect.activities.tm.Attendance_management;
import welberia.salaryconnect.activities.tm.Distributor_list;
import welberia.salaryconnect.activities.tm.Distributor_withfos;
import welberia.salaryconnect.activities.tm.Fos_wise_attendance;
import welberia.salaryconnect.activities.tm.Single_fos_details;
import welberia.salaryconnect.fragments.Attendance_summary_old_tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welberia.salaryconnect.AppHost.atFirstShop;
import static welberia.salaryconnect.AppHost.attendanceTabs;
import static welberia.salaryconnect.AppHost.clickRow;
import static welberia.salaryconnect.AppHost.confirmAlert;
import static welberia.salaryconnect.AppHost.otpRefusal;
import static welberia.salaryconnect.AppHost.pickTime;
import static welberia.salaryconnect.AppHost.row;
import static welberia.salaryconnect.AppHost.rowIndex;
import static welberia.salaryconnect.AppHost.rows;
import static welberia.salaryconnect.AppHost.signIn;
import static welberia.salaryconnect.AppHost.startedIntent;
import static welberia.salaryconnect.AppHost.startedScreen;
import static welberia.salaryconnect.AppHost.startedScreenFromRow;
import static welberia.salaryconnect.AppHost.text;

/** An RM of the data file (Neha Verma; TL Vikram Singh with two shops and three FOS) from Home_rm. */
@RunWith(RobolectricTestRunner.class)
public class Home_rmTest {

    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    @Before
    public void signedInRm() {
        // Every test begins from this RM session. A test that signs in as a FOS or a TL calls this
        // method again to return to the RM before using RM screens.
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000031", "E", "seed-session-rm", "Neha Verma");
        atFirstShop(RuntimeEnvironment.getApplication());
    }

    /** The home asks for its counts; a session the service no longer knows signs the RM out. */
    @Test
    public void homeWithAnExpiredSessionSignsOut() {
        // Replaces the session stored by setup with one the service refuses, so the home's count
        // request is answered by a sign-out.
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000031", "E", "expired-session", "Neha Verma");
        Home_rm home = Robolectric.buildActivity(Home_rm.class).setup().get();
        // The static label is already filled by setup, which shows the layout loaded before the
        // refusal moved the user away.
        assertEquals("Approvals", text(home, R.id.tv_hhh2));
        // A sign-out both starts LoginActivity and clears the stored user type, which get_spdata
        // then reads back as an empty string.
        assertEquals(LoginActivity.class.getName(), startedIntent(home).getComponent().getClassName());
        assertEquals("", BaseActivity.get_spdata(home, "utype"));
    }

    /** Add a TL, activate it with timing, salary and place, it signs in; deactivated, it cannot. */
    @Test
    public void addedTlIsActivatedSignsInAndIsDeactivated() {
        // team() opens My team from a fresh Home_rm and returns only once its TL list has an
        // adapter and is visible.
        My_team_rm team = team();
        team.findViewById(R.id.fb_add_tm).performClick();
        Add_tm add = startedScreen(team, Add_tm.class);
        fillTl(add, "Kiran Rao");
        // alert runs the submit click and waits for the dialog that carries a message, so the
        // returned text is that dialog's heading and message joined by ": ".
        assertEquals("Success!!: Kiran Rao has been added and is pending activation", alert(() -> add.findViewById(R.id.tv_submit).performClick()));
        // The form must still be open here; only the OK on the success dialog finishes it, which
        // the next assertion checks.
        lastAlert.findViewById(R.id.tv_ok).performClick();
        assertTrue(add.isFinishing());

        // A fresh team screen is built so its list is loaded again from the service and now
        // includes the TL just added.
        team = team();
        ListView tls = team.findViewById(R.id.lv_tm);
        clickRow(tls, "Kiran Rao");
        // confirmAlert answers the pending-activation question with yes; that is what starts the
        // timing screen whose intent is read next.
        assertEquals("This TL is not activated yet. Do you want to activate now ?", confirmAlert());
        Intent activate = startedIntent(team);
        // The same timing screen activates shops in the shop tests; here the intent from the team
        // list carries type "TL".
        assertEquals("TL", activate.getStringExtra("type"));
        Add_distributor_timing timing = Robolectric.buildActivity(Add_distributor_timing.class, activate).setup().get();
        // Waits until the map shows its centre, so the location is in place before any time is
        // picked or the form is sent.
        AppHost.idleUntil(() -> AppHost.screen(timing.findViewById(R.id.map)).contains("Map centre 28.63150, 77.21670"));
        // Opening at 9:30 and closing at 18:30, the same hours fillTl put on the add form.
        pickTime(timing, R.id.tv_opentime, 9, 30);
        pickTime(timing, R.id.tv_closetime, 18, 30);
        ((EditText) timing.findViewById(R.id.tv_lateallow)).setText("15");
        ((EditText) timing.findViewById(R.id.tv_maxdistallow)).setText("300");
        ((EditText) timing.findViewById(R.id.et_bs)).setText("22000");
        assertEquals("Success!!: Kiran Rao has been activated", alert(() -> timing.findViewById(R.id.tv_submit).performClick()));
        lastAlert.findViewById(R.id.tv_ok).performClick();
        // Robolectric does not pass results between activities built separately. The timing
        // screen's result is therefore handed to My_team_rm by hand, and that triggers the list
        // reload awaited below.
        assertEquals(Activity.RESULT_OK, shadowOf(timing).getResultCode());
        shadowOf(team).receiveResult(activate, Activity.RESULT_OK, shadowOf(timing).getResultIntent());
        AppHost.idleUntil(() -> tls.getVisibility() == View.VISIBLE);
        // The row's name colour carries the TL's status: dark green once activated, red after the
        // deactivation further down.
        assertEquals(team.getResources().getColor(R.color.dark_green), name(tls, "Kiran Rao").getCurrentTextColor());

        // Signs in through login and OTP with the mobile fillTl used. A first sign-in of the now
        // active TL lands on Profile.
        assertEquals(Profile.class.getName(), signIn("9000000029").getComponent().getClassName());

        // signIn left the TL's session stored, so the RM session is written again before the team
        // screen is reopened.
        signedInRm();
        My_team_rm again = team();
        ListView list = again.findViewById(R.id.lv_tm);
        int row = rowIndex(list, "Kiran Rao");
        // the Total row is no TL to deactivate
        int total = list.getCount() - 1;
        Dialog before = ShadowDialog.getLatestDialog();
        list.getOnItemLongClickListener().onItemLongClick(list, null, total, total);
        assertSame(before, ShadowDialog.getLatestDialog());
        // The position and the id passed are both the TL's row index.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        // The long press asks first. alert lets confirmAlert say yes and then waits for the
        // success dialog that follows.
        assertEquals("Success!!: Kiran Rao has been deactivated", alert(AppHost::confirmAlert));
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(again.getResources().getColor(R.color.red), name(list, "Kiran Rao").getCurrentTextColor());
        // otpRefusal gives the message the login shows when the service refuses to send an OTP to
        // that number.
        assertEquals("Your account has been deactivated", otpRefusal("9000000029"));
    }

    /** A TL without a name is refused on the form, and nothing is sent. */
    @Test
    public void tlWithoutANameIsRefused() {
        My_team_rm team = team();
        team.findViewById(R.id.fb_add_tm).performClick();
        Add_tm add = startedScreen(team, Add_tm.class);
        // Every field but the name is filled, so the name check is the only reason for refusal.
        fillTl(add, "");
        Dialog before = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.tv_submit).performClick();
        // Idles the main looper so any posted work, such as a request or a dialog, would have run
        // before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Add TL name", String.valueOf(((EditText) add.findViewById(R.id.et_name)).getError()));
        // No new dialog means the form neither reported success nor failure. Together with the
        // form staying open, this shows nothing was sent.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(add.isFinishing());
    }

    /** A TL's shops and FOS; the RM activates a pending FOS of a shop with a basic salary. */
    @Test
    public void tlShopsAndFosAreListedAndAPendingFosIsActivated() {
        My_team_rm team = team();
        clickRow(team.findViewById(R.id.lv_tm), "Vikram Singh");
        // startedScreen builds the activity the row click started, here the TL's shop list.
        Distributor_list shops = startedScreen(team, Distributor_list.class);
        AdapterView<?> grid = shops.findViewById(R.id.gv_bakery);
        AppHost.idleUntil(() -> grid.getVisibility() == View.VISIBLE);
        String shown = rows(grid);
        // The message argument prints the whole grid when the assertion fails.
        assertTrue(shown, shown.contains("Sharma Mobile Store") && shown.contains("Gupta Telecom"));
        // tv_b2 switches the same grid from the TL's shops to the TL's FOS. Waiting for the grid
        // to be visible is the signal these tests use that the reload has finished.
        shops.findViewById(R.id.tv_b2).performClick();
        AppHost.idleUntil(() -> grid.getVisibility() == View.VISIBLE);
        shown = rows(grid);
        assertTrue(shown, shown.contains("Ravi Kumar") && shown.contains("Suresh Patel") && shown.contains("Anil Sharma"));

        // tv_b1 switches back to shops, because a shop row must be clicked to open its FOS list.
        shops.findViewById(R.id.tv_b1).performClick();
        AppHost.idleUntil(() -> grid.getVisibility() == View.VISIBLE);
        clickRow(grid, "Gupta Telecom");
        Distributor_withfos shop = startedScreen(shops, Distributor_withfos.class);
        ListView fos = shop.findViewById(R.id.lv_fos);
        AppHost.idleUntil(() -> fos.getVisibility() == View.VISIBLE);
        clickRow(fos, "Anil Sharma");
        assertEquals("This Champ is not activated yet. Do you want to activate now ?", confirmAlert());
        // Saying yes to the activation question opens the salary dialog, which is the latest
        // dialog at this point.
        Dialog salary = ShadowDialog.getLatestDialog();
        ((EditText) salary.findViewById(R.id.et_amount)).setText("11500");
        assertEquals("Success!!: Anil Sharma has been activated", alert(() -> salary.findViewById(R.id.tv_submit).performClick()));
        AppHost.idleUntil(() -> fos.getVisibility() == View.VISIBLE);
        // Once activated, the same row opens the FOS details instead of asking again; the mobile
        // extra identifies which FOS was opened.
        clickRow(fos, "Anil Sharma");
        assertEquals("9000000003", startedScreen(shop, Single_fos_details.class).getIntent().getStringExtra("mobile"));
    }

    /** FOS branch: TL-wise grid -> the TL's shops -> a shop's FOS -> one FOS's month and days. */
    @Test
    public void fosAttendanceDrillsDownToOneFosMonth() {
        // The empty type selects the FOS button of Home_rm's attendance dialog.
        Tab_attendance_summary tabs = attendance("");
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        // Page 1 of the pager is the TL-wise page whose grid is used below.
        assertEquals("TL wise attendance", pager.getAdapter().getPageTitle(1));
        AdapterView<?> counts = pager.findViewById(R.id.gv_summary);
        AppHost.idleUntil(() -> counts.getAdapter() != null);
        // rows renders each cell as "text: " lines, so a count of 1 followed by the Present label
        // appears as two lines.
        assertTrue(rows(counts), rows(counts).contains("text: 1\ntext: Present"));

        AdapterView<?> perTl = pager.findViewById(R.id.gv_bakery);
        AppHost.idleUntil(() -> perTl.getVisibility() == View.VISIBLE);
        // startedScreenFromRow clicks the named row and builds the screen that click started. This
        // is done three times here: TL to shops, shop to FOS, FOS to month.
        Fos_wise_attendance1 tlShops = startedScreenFromRow(tabs, Fos_wise_attendance1.class, perTl, "Vikram Singh");
        Fos_wise_attendance shopFos = startedScreenFromRow(tlShops, Fos_wise_attendance.class, tlShops.findViewById(R.id.gv_bakery), "Sharma Mobile Store");
        Attendance_summary_fos month = startedScreenFromRow(shopFos, Attendance_summary_fos.class, shopFos.findViewById(R.id.gv_bakery), "Ravi Kumar");
        assertEquals("9000000001", month.getIntent().getStringExtra("mobile"));
        TextView presentDays = month.findViewById(R.id.tv5);
        // The present-days field stays empty until the month summary loads; waiting on its length
        // avoids parsing an empty string.
        AppHost.idleUntil(() -> presentDays.length() > 0);
        // Only at least one present day is required, not an exact count.
        assertTrue(Integer.parseInt(presentDays.getText().toString()) >= 1);
        month.findViewById(R.id.tv_showdetails).performClick();
        AdapterView<?> days = startedScreen(month, Single_fos_details.class).findViewById(R.id.lv_attendance);
        AppHost.idleUntil(() -> days.getAdapter() != null && days.getVisibility() == View.VISIBLE);
        // The day rows include a 09:20 time in the FOS's attendance.
        assertTrue(rows(days).contains("09:20"));
    }

    /** TL branch: today's TL counts -> the TL-wise grid -> one TL's month and days. */
    @Test
    public void tlAttendanceDrillsDownToOneTlMonth() {
        // "TL" selects the TL button of the attendance dialog, so the summary counts are those of
        // TLs.
        Tab_attendance_summary tabs = attendance("TL");
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        AdapterView<?> counts = pager.findViewById(R.id.gv_summary);
        AppHost.idleUntil(() -> counts.getAdapter() != null);
        assertTrue(rows(counts), rows(counts).contains("text: 1\ntext: Present"));

        AdapterView<?> perTl = pager.findViewById(R.id.gv_bakery);
        AppHost.idleUntil(() -> perTl.getVisibility() == View.VISIBLE);
        // In the TL branch the TL-wise grid leads straight to the TL's month, with no shop or FOS
        // step.
        Attendance_summary_tm month = startedScreenFromRow(tabs, Attendance_summary_tm.class, perTl, "Vikram Singh");
        TextView presentDays = month.findViewById(R.id.tv5);
        AppHost.idleUntil(() -> presentDays.length() > 0);
        assertTrue(Integer.parseInt(presentDays.getText().toString()) >= 1);
        month.findViewById(R.id.tv_showdetails).performClick();
        Single_fos_details details = startedScreen(month, Single_fos_details.class);
        // Here the details are those of the TL's own mobile, not of a FOS.
        assertEquals("9000000021", details.getIntent().getStringExtra("mobile"));
        AdapterView<?> days = details.findViewById(R.id.lv_attendance);
        AppHost.idleUntil(() -> days.getAdapter() != null && days.getVisibility() == View.VISIBLE);
        assertTrue(rows(days).contains("09:35"));
    }

    /** A reply that cannot be read shows the connectivity error, also once the TL screen has turned. */
    @Test
    public void tlSummaryTabReportsAnUnreadableReplyAfterTheScreenTurns() {
        // The controller is kept rather than just the activity, because recreate further down
        // needs it.
        ActivityController<Tab_attendance_summary> tabs = Robolectric.buildActivity(Tab_attendance_summary.class,
                new Intent(RuntimeEnvironment.getApplication(), Tab_attendance_summary.class).putExtra("type", "TL")).setup();
        AdapterView<?> summary = tabs.get().findViewById(R.id.gv_summary);
        AppHost.idleUntil(() -> summary.getAdapter() != null);
        // The first fragment of the tabs is the counts page, the one whose request is re-run with
        // a bad reply.
        Attendance_summary_old_tm counts = (Attendance_summary_old_tm) tabs.get().getSupportFragmentManager().getFragments().get(0);
        // The store page is HTML, not a reply of the web service.
        counts.get_count(System.getProperty("salaryconnect.store"));
        // recreate destroys and rebuilds the activity while that reply is handled. The error
        // dialog must still reach the user after the rebuild.
        tabs.recreate();
        // pressOk asserts a dialog with this message is shown and presses its OK.
        AppHost.pressOk("We can not detect any internet connectivity");
    }

    /** The approvals hub lists the pending FOS and TL photos; approving one takes it off the list. */
    @Test
    public void fosPhotoIsApprovedFromTheApprovalsHub() {
        Home_rm home = Robolectric.buildActivity(Home_rm.class).setup().get();
        home.findViewById(R.id.ll_attendancemanagement).performClick();
        Attendance_management approvals = startedScreen(home, Attendance_management.class);
        approvals.findViewById(R.id.ll_imageapprovaltm).performClick();
        // The TL-photo tile opens a Messages_list of pending TL photos.
        ListView tlPhotos = startedScreen(approvals, Messages_list.class).findViewById(R.id.lv_messages);
        AppHost.idleUntil(() -> tlPhotos.getAdapter() != null);
        assertTrue(rows(tlPhotos).contains("Vikram Singh"));

        // Back on the same approvals screen, the FOS-photo tile opens a second Messages_list.
        approvals.findViewById(R.id.ll_imageapproval).performClick();
        Messages_list photos = startedScreen(approvals, Messages_list.class);
        ListView list = photos.findViewById(R.id.lv_messages);
        AppHost.idleUntil(() -> list.getAdapter() != null);
        // row finds the list row holding the given text; its approve icon is clicked.
        row(list, "Anil Sharma").findViewById(R.id.iv_approve).performClick();
        assertEquals("Success!!: Image Approved", alert(AppHost::confirmAlert));
        // After the approval the list shows the "No record found" text, so no pending FOS photo is
        // left.
        AppHost.idleUntil(() -> text(photos, R.id.tv_error).equals("No record found"));
    }

    /** The TLs' leave requests, with the TL's name, on each tab. */
    @Test
    public void tlLeaveRequestsAreListedOnEachTab() {
        Home_rm home = Robolectric.buildActivity(Home_rm.class).setup().get();
        home.findViewById(R.id.ll_attendancemanagement).performClick();
        Attendance_management approvals = startedScreen(home, Attendance_management.class);
        // The leave-request tile opens a Messages_list of the TLs' leave requests.
        approvals.findViewById(R.id.ll_leaverequest).performClick();
        Messages_list leaves = startedScreen(approvals, Messages_list.class);
        ListView list = leaves.findViewById(R.id.lv_messages);
        // Waits for both an adapter and visibility, because the list is shown only after its data
        // has been set.
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        assertTrue(AppHost.screen(row(list, "Medical appointment")).contains("Vikram Singh"));
        // tv_b3 switches to another tab of the leave requests. The wait includes its reason text,
        // so it does not pass on the previous tab's rows.
        leaves.findViewById(R.id.tv_b3).performClick();
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE && rows(list).contains("Bank work"));
        assertTrue(AppHost.screen(row(list, "Bank work")).contains("Vikram Singh"));
    }

    /** A FOS asks for a second advance; the RM declines the first and approves the second; the FOS sees both. */
    @Test
    public void advanceRequestsOfAFosAreDeclinedAndApproved() {
        Application app = RuntimeEnvironment.getApplication();
        // Acts as a FOS first, to create the request the RM handles below.
        AppHost.signedIn(app, "9000000002", "B", "seed-session-fos-2", "Suresh Patel");
        Advance_salary_history own = Robolectric.buildActivity(Advance_salary_history.class,
                new Intent(app, Advance_salary_history.class).putExtra("heading", "Advance")).setup().get();
        own.findViewById(R.id.fb_addquery).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.et_amount)).setText("2000");
        ((EditText) ask.findViewById(R.id.et_reason)).setText("School fees");
        ((Spinner) ask.findViewById(R.id.sp_installment)).setSelection(1);
        assertEquals("Success!!: Advance request of Rs.2000 sent for approval", alert(() -> ask.findViewById(R.id.tv_submit).performClick()));

        // Back to the RM, who opens the advance requests from the home tile.
        signedInRm();
        Home_rm home = Robolectric.buildActivity(Home_rm.class).setup().get();
        home.findViewById(R.id.ll_advancerequests).performClick();
        Advance_salary_history requests = startedScreen(home, Advance_salary_history.class);
        ListView list = requests.findViewById(R.id.lv_messages);
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        // The RM's pending list also holds a TL's request, marked "(TM)".
        assertTrue(rows(list), rows(list).contains("Vikram Singh (TM)"));
        // The festival-shopping request is declined and the new school-fees one is approved. Each
        // action waits for its success dialog and then for the list to reload.
        row(list, "Festival shopping").findViewById(R.id.iv_decline).performClick();
        assertEquals("Success!!: Advance request declined", alert(AppHost::confirmAlert));
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        row(list, "School fees").findViewById(R.id.iv_approve).performClick();
        assertEquals("Success!!: Advance request approved", alert(AppHost::confirmAlert));
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        // With both of the FOS's requests handled, no pending row of that FOS remains.
        assertFalse(rows(list), rows(list).contains("Suresh Patel"));

        // Signs in as the FOS again to see both outcomes from its own history.
        AppHost.signedIn(app, "9000000002", "B", "seed-session-fos-2", "Suresh Patel");
        own = Robolectric.buildActivity(Advance_salary_history.class,
                new Intent(app, Advance_salary_history.class).putExtra("heading", "Advance")).setup().get();
        ListView mine = own.findViewById(R.id.lv_messages);
        // tv_b2 is the tab that holds the approved request, with its Rs.1000 text, and not the
        // declined one.
        own.findViewById(R.id.tv_b2).performClick();
        AppHost.idleUntil(() -> mine.getVisibility() == View.VISIBLE);
        assertTrue(rows(mine), rows(mine).contains("School fees") && rows(mine).contains("Rs.1000") && !rows(mine).contains("Festival"));
        // tv_b3 is the tab that holds the declined request and not the approved one.
        own.findViewById(R.id.tv_b3).performClick();
        AppHost.idleUntil(() -> mine.getVisibility() == View.VISIBLE);
        assertTrue(rows(mine), rows(mine).contains("Festival shopping") && !rows(mine).contains("School fees"));
    }

    /** A holiday-approval push opens the shops' holiday requests; one is approved, one declined, and the tabs keep to a TL's shop. */
    @Test
    public void holidayRequestsAreApprovedAndDeclinedAndListedByTlAndShop() {
        // Stores the push flag before Home_rm is built. On setup the home opens holiday management
        // and clears the flag, which the next lines check.
        new BaseActivity().add_spdata(RuntimeEnvironment.getApplication(), "rmholidayapproval", "Holiday Approval");
        Home_rm home = Robolectric.buildActivity(Home_rm.class).setup().get();
        Holiday_management_rm holidays = startedScreen(home, Holiday_management_rm.class);
        assertEquals("", BaseActivity.get_spdata(home, "rmholidayapproval"));
        Spinner tl = holidays.findViewById(R.id.sp_tm);
        ListView list = holidays.findViewById(R.id.lv_messages);
        AppHost.idleUntil(() -> tl.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        // The TL spinner starts on "All TL", so every shop's pending request is listed.
        assertEquals("All TL", tl.getSelectedItem());
        row(list, "Shop renovation").findViewById(R.id.iv_approve).performClick();
        assertEquals("Success!!: Holiday request approved", alert(AppHost::confirmAlert));
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        row(list, "Stock taking").findViewById(R.id.iv_decline).performClick();
        assertEquals("Success!!: Holiday request declined", alert(AppHost::confirmAlert));
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        // After one approval and one decline, the pending tab is empty.
        assertTrue(rows(list), rows(list).isEmpty());

        // tv_b2 shows the approved requests of every TL, including a festival request that comes
        // from the service's data.
        holidays.findViewById(R.id.tv_b2).performClick();
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertTrue(rows(list), rows(list).contains("Shop renovation") && rows(list).contains("Festival"));
        // Picks entry 1, the first entry after "All TL", without animation; the shop spinner is
        // then refilled for that TL.
        tl.setSelection(1, false);
        Spinner shop = holidays.findViewById(R.id.sp_dist);
        // Waits until the shop spinner holds three entries, then picks the third.
        AppHost.idleUntil(() -> shop.getAdapter() != null && shop.getAdapter().getCount() == 3);
        shop.setSelection(2, false);
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        // The list keeps to that shop: its approved request is shown and the festival one is not.
        assertTrue(rows(list), rows(list).contains("Gupta Telecom") && rows(list).contains("Shop renovation") && !rows(list).contains("Festival"));
        // tv_b3 shows the declined requests for the same TL and shop.
        holidays.findViewById(R.id.tv_b3).performClick();
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertTrue(rows(list), rows(list).contains("Stock taking") && !rows(list).contains("Shop renovation"));
    }

    // ---- steps -------------------------------------------------------------------------------

    /** The RM's home counters once loaded: FOS, present, absent, late, far from the office. */
    public static int[] counters() {
        // Signs in on its own so it works without the @Before.
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000031", "E", "seed-session-rm", "Neha Verma");
        Home_rm home = Robolectric.buildActivity(Home_rm.class).setup().get();
        // Waits until the FOS counter is no longer "0"; "0" is taken to mean not yet loaded, so
        // this needs a team with at least one FOS.
        AppHost.idleUntil(() -> !text(home, R.id.tv_fos).equals("0"));
        // The ids give the order of the result: FOS, present, absent, late, far.
        int[] shown = new int[5], ids = {R.id.tv_fos, R.id.tv_present, R.id.tv_absent, R.id.tv_late, R.id.tv_far};
        for (int i = 0; i < 5; i++) {
            shown[i] = Integer.parseInt(text(home, ids[i]));
        }
        return shown;
    }

    /** Home_rm -> My team, with its TL list loaded. */
    private static My_team_rm team() {
        // Each call builds a new home, so the team list is always fetched again from the service.
        Home_rm home = Robolectric.buildActivity(Home_rm.class).setup().get();
        home.findViewById(R.id.ll_myteam).performClick();
        My_team_rm team = startedScreen(home, My_team_rm.class);
        ListView list = team.findViewById(R.id.lv_tm);
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return team;
    }

    /** Home_rm -> Attendance -> the FOS ("") or the TL ("TL") button of the dialog. */
    private static Tab_attendance_summary attendance(String type) {
        // attendanceTabs clicks through the home's attendance dialog. Checking the type extra
        // confirms which of its buttons was pressed.
        Tab_attendance_summary tabs = attendanceTabs(Home_rm.class, type);
        assertEquals(type, tabs.getIntent().getStringExtra("type"));
        return tabs;
    }

    /**
     * Every field except the name is fixed, so an empty name is the only fault in the refused
     * case. The mobile is the one the activated TL later signs in with.
     */
    private static void fillTl(Add_tm add, String name) {
        ((EditText) add.findViewById(R.id.et_name)).setText(name);
        ((EditText) add.findViewById(R.id.et_mobile)).setText("9000000029");
        ((EditText) add.findViewById(R.id.et_basicsalary)).setText("22000");
        ((EditText) add.findViewById(R.id.et_lateallow)).setText("15");
        pickTime(add, R.id.tv_opentime1, 9, 30);
        pickTime(add, R.id.tv_closetime1, 18, 30);
    }

    // ---- the screen --------------------------------------------------------------------------

    private static Dialog lastAlert;

    /** Does something and waits for the alert it brings up; gives "heading: message". */
    private static String alert(Runnable action) {
        // Counts the dialogs shown so far, so that only dialogs brought up by the action are
        // searched.
        int before = ShadowDialog.getShownDialogs().size();
        action.run();
        // A one-element array, because the waiting lambda cannot assign a local variable.
        Dialog[] shown = new Dialog[1];
        AppHost.idleUntil(() -> {
            List<Dialog> all = ShadowDialog.getShownDialogs();
            // Takes the first new dialog that has a tv_message view and skips the ones without it;
            // the search stops as soon as one is found.
            for (int i = before; i < all.size() && shown[0] == null; i++) {
                shown[0] = all.get(i).findViewById(R.id.tv_message) != null ? all.get(i) : null;
            }
            return shown[0] != null;
        });
        // Kept so the caller can press that dialog's OK button after reading its text.
        lastAlert = shown[0];
        return text(shown[0], R.id.tv_heading) + ": " + text(shown[0], R.id.tv_message);
    }

    /** The name of a team row (its colour tells the TL's status). */
    private static TextView name(AdapterView<?> list, String text) {
        // t1 is the name view of a team row, the view whose text colour the tests compare.
        return row(list, text).findViewById(R.id.t1);
    }
}
