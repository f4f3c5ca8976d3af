/*
 * Drives a Champ's (FOS) screens from Home_fos under Robolectric against the web service started
 * once for the class. The home helper signs in a Champ whose face is registered on the device,
 * picks his shop, builds Home_fos and waits for the month's counters. Actions that need a face
 * check start LoadingActivity for a result. faceChecked runs that activity with a successful
 * authentication session and hands its result back to the screen that asked, and alert reads the
 * heading and message of the newest result popup. Tests on attendance, salary, advances and leaves
 * then check the lists and popups these flows produce, with dates computed from today.
 */
package welberia.salaryconnect.activities.fos;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.applandeo.materialcalendarview.CalendarView;
import com.dalvinex.ver_id.session.VerIDAuthenticationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionResult;
import com.dalvinex.ver_id.ui.VerIDActivity;
import com.dalvinex.ver_id.ui.VerIDAuthenticationActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.Advance_salary_history;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.MapsActivity;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.activities.common.Salary_details;
import welberia.salaryconnect.activities.distributor.Add_holiday;
import welberia.salaryconnect.activities.rm.Home_rmTest;
import welberia.salaryconnect.activities.tm.Single_fos_details;
import welberia.salaryconnect.face_recognition.LoadingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welberia.salaryconnect.AppHost.atFirstShop;
import static welberia.salaryconnect.AppHost.calendarCell;
import static welberia.salaryconnect.AppHost.confirmAlert;
import static welberia.salaryconnect.AppHost.rows;
import static welberia.salaryconnect.AppHost.signedInChampWithFace;
import static welberia.salaryconnect.AppHost.startedScreen;
import static welberia.salaryconnect.AppHost.text;

/**
 * A Champ's jobs from Home_fos against the web-service stand-in. The face steps: the engine's inner part is
 * started directly (behind the licence check) with the Champ's face registered, and the authentication
 * session's result is handed to LoadingActivity as the library returns it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFosTest {
    /**
     * Mobile numbers of the two seeded Champs, which also select their sessions and data.
     */
    private static final String RAVI = "9000000001", SURESH = "9000000002";

    /**
     * Runs once before all tests, so every test uses the same web service and its seeded data.
     */
    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    /** The Champ's check-in moves his own counters and his RM's (on Sunday, his weekly off, he is not absent before). */
    @Test
    public void fosChecksInAndOutAndTheCountersShowIt() throws Exception {
        // Takes the RM's counters before the check-in so the change can be compared afterwards.
        // Index 1 is present and index 2 is absent.
        int[] rm = Home_rmTest.counters();
        ActivityController<Home_fos> controller = home(SURESH, "seed-session-fos-2", "Suresh Patel");
        Home_fos home = controller.get();
        // The present-day count before this test's check-in, which the later assertions increase
        // by one.
        int present = Integer.parseInt(text(home, R.id.tv_present));

        // The order matters: the first mark of the day is a check-in, the second a check-out, and
        // a third is refused.
        assertTrue(markAttendance(controller).startsWith("Success!!\nCheck-in marked at"));
        // The present counter refreshes asynchronously after the check-in, so the test waits for
        // the new value before marking again.
        AppHost.idleUntil(() -> text(home, R.id.tv_present).equals(String.valueOf(present + 1)));
        assertTrue(markAttendance(controller).startsWith("Success!!\nCheck-out marked at"));
        assertEquals("Oops!!\nCheck-out is already marked for today", markAttendance(controller));

        home.findViewById(R.id.ll_attendancesummary).performClick();
        Attendance_summary_fos summary = startedScreen(home, Attendance_summary_fos.class);
        AppHost.idleUntil(() -> text(summary, R.id.tv5).length() > 0);
        // The month summary must count the same present days as the home tile after the check-in.
        assertEquals(String.valueOf(present + 1), text(summary, R.id.tv5));
        int[] after = Home_rmTest.counters();
        assertEquals(rm[1] + 1, after[1]);
        // On a working day the absent count drops by one, for example from 1 to 0. On Sunday he
        // was not counted absent before, so it stays the same.
        assertEquals(rm[2] - (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 0 : 1), after[2]);
    }

    @Test
    public void failedFaceCheckIsShownAndSendsNothing() throws Exception {
        // A face check that fails must show an error and send no attendance.
        ActivityController<Home_fos> controller = home(SURESH, "seed-session-fos-2", "Suresh Patel");
        controller.get().findViewById(R.id.ll_markattendance).performClick();
        // Mark Attendance starts LoadingActivity for a result, and its intent is replayed to build
        // that activity.
        Intent loading = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        LoadingActivity face = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        // LoadingActivity in turn starts the face session for a result, which the test answers by
        // hand.
        Intent session = shadowOf(face).getNextStartedActivityForResult().intent;
        // What the library returns when the engine fails, e.g. without a valid API secret.
        shadowOf(face).receiveResult(session, Activity.RESULT_OK, new Intent().putExtra(VerIDActivity.EXTRA_SESSION_RESULT,
                new VerIDSessionResult(VerIDSessionResult.Outcome.DET_REC_LIB_FAILURE)));
        // LoadingActivity finishes right after the failed outcome, without contacting the service.
        assertTrue(face.isFinishing());
        // The popup text includes the outcome's name in parentheses.
        assertEquals("Oops!!\nFace not verified (DET_REC_LIB_FAILURE). Please try again.",
                returnResult(controller, loading, shadowOf(face).getResultIntent()));
    }

    @Test
    public void presentTileListsTheDaysAndShowsADaysMap() throws Exception {
        // The present tile's list holds one row per present day, in date order with today last.
        Home_fos home = home(RAVI, "seed-session-fos-1", "Ravi Kumar").get();
        int present = Integer.parseInt(text(home, R.id.tv_present));
        home.findViewById(R.id.ll_present).performClick();
        Fos_details days = startedScreen(home, Fos_details.class);
        ListView list = days.findViewById(R.id.lv_attendance);
        AppHost.idleUntil(() -> list.getAdapter() != null);
        assertEquals(present, list.getAdapter().getCount());
        String today = new SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        // With, say, 4 present days, the last row has index 3 and must show today's date.
        int last = present - 1;
        assertTrue(AppHost.screen(list.getAdapter().getView(last, null, list)).contains(today));
        // Clicking that day opens a map that shows the day's check-in.
        list.performItemClick(null, last, last);
        MapsActivity map = startedScreen(days, MapsActivity.class);
        assertTrue(AppHost.screen(map.getWindow().getDecorView()).contains("Check-In"));
    }

    /**
     * The badge's count must equal the sum of this month's cookie rows.
     */
    @Test
    public void cookiesBadgeOpensTheCookiesHistory() throws Exception {
        Home_fos home = home(RAVI, "seed-session-fos-1", "Ravi Kumar").get();
        // Every date of this month ends in this suffix, so a row containing it belongs to the
        // month.
        String thisMonth = new SimpleDateFormat("/MMM/yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        ((View) home.tv_cookiescount.getParent()).performClick();
        Cookies_history cookies = startedScreen(home, Cookies_history.class);
        ListView list = cookies.findViewById(R.id.lv_cookies);
        AppHost.idleUntil(() -> list.getAdapter() != null);
        String rows = rows(list);
        int month = 0;
        // rows() separates items with "--\n". For each item of this month, the value after the
        // item's last "text: " label is added, so an item ending "text: 50\n" adds 50.
        for (String row : rows.split("--\n")) {
            month += row.contains(thisMonth) ? Integer.parseInt(row.substring(row.lastIndexOf("text: ") + 6).trim()) : 0;
        }
        assertTrue(rows, rows.contains("Best seller of the week\ntext: 50"));
        // The list ends with a Total item, 80 for the seeded data.
        assertTrue(rows, rows.endsWith("text: Total\ntext: 80\n--\n"));
        assertEquals(String.valueOf(month), home.tv_cookiescount.getText().toString());
    }

    @Test
    public void monthSummaryLeadsToOneDaysCheckIn() throws Exception {
        Home_fos home = home(RAVI, "seed-session-fos-1", "Ravi Kumar").get();
        home.findViewById(R.id.ll_viewattendance).performClick();
        Attendance_summary_fos summary = startedScreen(home, Attendance_summary_fos.class);
        AppHost.idleUntil(() -> text(summary, R.id.tv5).length() > 0);
        // The month summary's present days must match the home tile.
        assertEquals(text(home, R.id.tv_present), text(summary, R.id.tv5));
        summary.findViewById(R.id.tv_showdetails).performClick();
        Single_fos_details detail = startedScreen(summary, Single_fos_details.class);
        ListView list = detail.findViewById(R.id.lv_attendance);
        AppHost.idleUntil(() -> list.getAdapter() != null);
        // The details list is in date order, so its last row is today.
        int today = list.getAdapter().getCount() - 1;
        list.performItemClick(null, today, today);
        // Selecting a day fills the check-in field with its time and then a part in parentheses.
        assertTrue(text(detail, R.id.tv_ci).startsWith("09:20  ("));
        assertTrue(AppHost.screen(detail.getWindow().getDecorView()).contains("Check-In (09:20)"));
    }

    @Test
    public void salaryOfTheMonth() throws Exception {
        Home_fos home = home(RAVI, "seed-session-fos-1", "Ravi Kumar").get();
        home.findViewById(R.id.ll_salarydetails).performClick();
        Salary_details salary = startedScreen(home, Salary_details.class);
        ListView list = salary.findViewById(R.id.lv_salary);
        AppHost.idleUntil(() -> list.getAdapter() != null);
        String rows = rows(list);
        // Each salary row renders its label line above its amount line.
        assertTrue(rows, rows.contains("text: Basic Salary:\ntext: 12000\n"));
        assertTrue(rows, rows.contains("Total payable amount"));
    }

    @Test
    public void advanceRequestsByStatusAndANewOne() throws Exception {
        Home_fos home = home(RAVI, "seed-session-fos-1", "Ravi Kumar").get();
        home.findViewById(R.id.ll_advance).performClick();
        Advance_salary_history advances = startedScreen(home, Advance_salary_history.class);
        ListView list = advances.findViewById(R.id.lv_messages);
        // The first tab has no requests, so the error text shows "No Data Found". The second tab
        // holds the single seeded request.
        AppHost.idleUntil(() -> text(advances, R.id.tv_error).equals("No Data Found"));
        advances.findViewById(R.id.tv_b2).performClick();
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(rows(list), rows(list).contains("Medical expenses"));

        advances.findViewById(R.id.fb_addquery).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.et_amount)).setText("2500");
        form.findViewById(R.id.tv_submit).performClick();
        assertEquals("Fill reason", ((EditText) form.findViewById(R.id.et_reason)).getError().toString());
        ((EditText) form.findViewById(R.id.et_reason)).setText("School fees");
        ((Spinner) form.findViewById(R.id.sp_installment)).setSelection(4);
        form.findViewById(R.id.tv_submit).performClick();
        // The form closes once the request has been accepted.
        AppHost.idleUntil(() -> !form.isShowing());
        assertEquals("Success!!\nAdvance request of Rs.2500 sent for approval", alert());
        // The new request appears under the first tab, and it is the only item there.
        advances.findViewById(R.id.tv_b1).performClick();
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE && rows(list).contains("School fees"));
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(rows(list), rows(list).contains("5 Month(s)"));
    }

    @Test
    public void ownLeaveRequestsOfferToCancelOnlyTheComingApprovedOne() throws Exception {
        // The second tab holds two leaves: a coming approved one first, then a past one.
        ListView list = leaveList(leaves(home(RAVI, "seed-session-fos-1", "Ravi Kumar").get()), R.id.tv_b2);
        assertEquals(2, list.getAdapter().getCount());
        View coming = list.getAdapter().getView(0, null, list), past = list.getAdapter().getView(1, null, list);
        // Only the coming leave ends with a Decline button after its reason, day count and label.
        assertTrue(AppHost.screen(coming).contains("Sister's wedding\ntext: 2\ntext: Day(s) Leave\nbutton: Decline"));
        assertFalse(AppHost.screen(past).contains("button: Decline"));
    }

    @Test
    public void fosRequestsLeaveForTwoWeekdays() throws Exception {
        Home_fos home = home(RAVI, "seed-session-fos-1", "Ravi Kumar").get();
        Add_holiday form = leaveForm(leaves(home));
        // The start is moved forward to a Monday to Thursday, so the next day is a weekday too. A
        // Friday (DAY_OF_WEEK 6) is moved on through Saturday and Sunday to Monday.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 20);
        while (day.get(Calendar.DAY_OF_WEEK) < Calendar.MONDAY || day.get(Calendar.DAY_OF_WEEK) > Calendar.THURSDAY) {
            day.add(Calendar.DATE, 1);
        }
        CalendarView calendar = form.findViewById(R.id.calendarViewleave);
        // Selecting two consecutive cells makes a two-day range.
        calendarCell(calendar, day).performClick();
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DATE, 1);
        calendarCell(calendar, next).performClick();
        ((EditText) form.findViewById(R.id.et_occasion)).setText("Brother's exam");
        form.findViewById(R.id.getDateButton).performClick();
        // Submitting starts LoadingActivity for a result, with the leave type and start date in
        // its extras.
        Intent loading = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("Leave", loading.getStringExtra("type"));
        // The start date is sent as two-digit day, month and four-digit year, formatted in the
        // default locale.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()), loading.getStringExtra("StartDate"));
        // The form stays open until the face check result arrives.
        assertFalse(form.isFinishing());
        shadowOf(form).receiveResult(loading, Activity.RESULT_OK, faceChecked(loading));
        assertEquals("Success!!\nLeave request sent for approval", alert());

        ListView list = leaveList(leaves(home), R.id.tv_b1);
        String rows = rows(list);
        String from = new SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH).format(day.getTime());
        // The new leave is listed as pending under the first tab, with its from-date in the list's
        // date form.
        assertTrue(rows, rows.contains("text: Pending\ntext: From Date:- " + from));
        assertTrue(rows, rows.contains("Brother's exam\ntext: 2\ntext: Day(s) Leave"));
    }

    @Test
    public void leaveWithoutReasonIsRefused() throws Exception {
        Add_holiday form = leaveForm(leaves(home(RAVI, "seed-session-fos-1", "Ravi Kumar").get()));
        // Thirty days ahead, moved past a weekend so the date can be selected.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 30);
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            day.add(Calendar.DATE, 1);
        }
        calendarCell(form.findViewById(R.id.calendarViewleave), day).performClick();
        form.findViewById(R.id.getDateButton).performClick();
        // Without an occasion the form sets an error on that field.
        assertEquals("Fill Occasion", ((EditText) form.findViewById(R.id.et_occasion)).getError().toString());
        // No face check is started when the form is refused.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void fosCancelsTheComingApprovedLeave() throws Exception {
        Messages_list leaves = leaves(home(RAVI, "seed-session-fos-1", "Ravi Kumar").get());
        ListView list = leaveList(leaves, R.id.tv_b2);
        // Declining is offered on row 0, the coming approved leave. It asks for confirmation first
        // and then opens the cancel form.
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_decline).performClick();
        confirmAlert();
        Dialog cancel = ShadowDialog.getLatestDialog();
        assertEquals("Request for cancel leave", ((TextView) cancel.findViewById(R.id.tvwhere)).getText().toString());
        // Each date field opens a picker, and pressing set keeps its preset date.
        for (int field : new int[]{R.id.tv_from, R.id.tv_to}) {
            cancel.findViewById(field).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.date_time_set).performClick();
        }
        ((EditText) cancel.findViewById(R.id.et_reason)).setText("Wedding postponed");
        cancel.findViewById(R.id.tv_submit).performClick();
        // The face check is started by the list screen, not by the dialog, so the result goes back
        // to that screen.
        Intent loading = shadowOf(leaves).getNextStartedActivityForResult().intent;
        assertEquals("Cancel Leave", loading.getStringExtra("type"));
        shadowOf(leaves).receiveResult(loading, Activity.RESULT_OK, faceChecked(loading));
        assertEquals("Success!!\nLeave cancellation request sent for approval", alert());

        leaves.findViewById(R.id.tv_b1).performClick();
        // The cancellation request shows under the first tab with its own label and reason.
        AppHost.idleUntil(() -> list.getAdapter() != null && rows(list).contains("Leave(s) Cancel"));
        assertTrue(rows(list), rows(list).contains("Wedding postponed"));
    }

    @Test
    public void bannerTurnsItsPages() {
        Home_fos home = home(RAVI, "seed-session-fos-1", "Ravi Kumar").get();
        ViewPager banner = home.findViewById(R.id.viewpager);
        // The banner has two pages and turns to the second by itself, which the wait depends on.
        assertEquals(2, banner.getAdapter().getCount());
        AppHost.idleUntil(() -> banner.getCurrentItem() == 1);
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Home_fos of a signed-in Champ whose face this device holds, with the month's counters loaded. */
    private static ActivityController<Home_fos> home(String mobile, String session, String name) {
        // The Champ's face and session must be stored before Home_fos is built, since setup()
        // reads them.
        Application app = RuntimeEnvironment.getApplication();
        signedInChampWithFace(mobile, session, name);
        atFirstShop(app);
        ActivityController<Home_fos> controller = Robolectric.buildActivity(Home_fos.class).setup();
        // The counters are loaded once the stored cookies_count is non-empty, so tests can read
        // the home tiles right away.
        AppHost.idleUntil(() -> !BaseActivity.get_spdata(app, "cookies_count").isEmpty());
        return controller;
    }

    /** Mark Attendance with the face check passing; returns the heading and message Home_fos shows. */
    private static String markAttendance(ActivityController<Home_fos> controller) {
        Home_fos home = controller.get();
        home.findViewById(R.id.ll_markattendance).performClick();
        Intent loading = shadowOf(home).getNextStartedActivityForResult().intent;
        // The face check goes through LoadingActivity, and the "type" extra tells it that
        // attendance is being marked.
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals("attendance", loading.getStringExtra("type"));
        return returnResult(controller, loading, faceChecked(loading));
    }

    /** Home_fos comes back to the front with LoadingActivity's result; returns the dialog it shows. */
    private static String returnResult(ActivityController<Home_fos> controller, Intent loading, Intent result) {
        // Home_fos is stopped, restarted, given the result and only then resumed, which is the
        // order Android uses when a started activity returns.
        controller.pause().stop();
        controller.restart();
        shadowOf(controller.get()).receiveResult(loading, Activity.RESULT_OK, result);
        controller.resume();
        // The popup is read after resume, once the result has been handled.
        return alert();
    }

    /**
     * LoadingActivity as the caller started it: the authentication session for the signed-in Champ ends
     * positive, then the request goes to the stand-in. Returns LoadingActivity's result.
     */
    private static Intent faceChecked(Intent loading) {
        // The intent Home_fos or the form sent is replayed, so LoadingActivity sees the same
        // extras.
        LoadingActivity face = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        Intent session = shadowOf(face).getNextStartedActivityForResult().intent;
        assertEquals(VerIDAuthenticationActivity.class.getName(), session.getComponent().getClassName());
        // The session settings are read from the intent under the library's settings key, and the
        // user id must be the signed-in mobile.
        VerIDAuthenticationSessionSettings settings = session.getParcelableExtra("com.dalvinex.ver_id.EXTRA_SETTINGS");
        assertEquals(BaseActivity.get_spdata(face, "mobile"), settings.userId);
        shadowOf(face).receiveResult(session, Activity.RESULT_OK, new Intent().putExtra(VerIDActivity.EXTRA_SESSION_RESULT,
                new VerIDSessionResult(VerIDSessionResult.Outcome.SUCCESS)));
        // After the successful session LoadingActivity sends the request and finishes, so the test
        // waits for finishing before reading its result.
        AppHost.idleUntil(face::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(face).getResultCode());
        return shadowOf(face).getResultIntent();
    }

    private static Messages_list leaves(Home_fos home) {
        // The query and concern tile opens the leave list.
        home.findViewById(R.id.ll_queryconcern).performClick();
        return startedScreen(home, Messages_list.class);
    }

    /** The leave list on one tab, loaded. */
    private static ListView leaveList(Messages_list leaves, int tab) {
        ListView list = leaves.findViewById(R.id.lv_messages);
        // Waits for the first load to end with rows or an error, then switches tab and waits for
        // the list to show.
        AppHost.idleUntil(() -> list.getAdapter() != null || text(leaves, R.id.tv_error).length() > 0);
        leaves.findViewById(tab).performClick();
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    /** "Request for Leave" from the leave list's add button (which refuses on Saturday and Sunday). */
    private static Add_holiday leaveForm(Messages_list leaves) {
        // The add button appears only after the list has loaded.
        AppHost.idleUntil(() -> leaves.findViewById(R.id.fb_addquery).getVisibility() == View.VISIBLE);
        leaves.findViewById(R.id.fb_addquery).performClick();
        Intent form = shadowOf(leaves).getNextStartedActivity();
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // On Saturday and Sunday the button shows a toast and starts nothing, so the test builds
        // the form intent itself with the same heading.
        if (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY) {
            assertEquals("You can not mark leave on Saturday or Sunday.", ShadowToast.getTextOfLatestToast());
            form = new Intent(leaves, Add_holiday.class).putExtra("heading", "Request for Leave");
        }
        assertEquals("Request for Leave", form.getStringExtra("heading"));
        return Robolectric.buildActivity(Add_holiday.class, form).setup().get();
    }

    /** The last result popup (Connection_dialog) shown: heading and message. */
    private static String alert() {
        // The shown dialogs are scanned from newest to oldest, and the first with a heading field
        // is the result popup. Null is returned when none is showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView heading = shown.get(i).findViewById(R.id.tv_heading);
            if (heading != null) {
                return heading.getText() + "\n" + ((TextView) shown.get(i).findViewById(R.id.tv_message)).getText();
            }
        }
        return null;
    }
}
