/*
 * Drives the distributor (shop) screens under Robolectric, starting each test from
 * Home_distributor with a signed-in shop and the seeded team of two FOS, one of whom has checked
 * in today. Each test clicks a tile, fetches the screen it started through AppHost.startedScreen,
 * waits with AppHost.idleUntil for the web-service reply to fill it, and then checks the rendered
 * text or the extras passed on. The web service is started once for the class, and the shop's
 * sign-in is stored before every test. Expected counts that depend on the weekday, such as the
 * absent count on Sunday, are computed from the current calendar day.
 */
package welberia.salaryconnect.activities.distributor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.Individual_profile;
import welberia.salaryconnect.activities.common.MapsActivity;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.activities.common.Salary_details;
import welberia.salaryconnect.activities.fos.Attendance_summary_fos;
import welberia.salaryconnect.activities.tm.Attendance_management;
import welberia.salaryconnect.activities.tm.Distributor_list;
import welberia.salaryconnect.activities.tm.Single_fos_details;
import welberia.salaryconnect.fragments.Attendance_summary_old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welberia.salaryconnect.AppHost.clickRow;
import static welberia.salaryconnect.AppHost.rows;
import static welberia.salaryconnect.AppHost.startedScreen;
import static welberia.salaryconnect.AppHost.text;

/** A distributor of the data file (Sharma Mobile Store; FOS Ravi Kumar, present today, and Suresh Patel) from its home. */
@RunWith(RobolectricTestRunner.class)
public class Home_distributorTest {

    /**
     * Runs once before all tests, so every test talks to the same web service and its seeded data.
     */
    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    /**
     * Runs before each test so every Home_distributor built here finds a signed-in shop session.
     */
    @Before
    public void signedInShop() {
        // Stores the shop's mobile, role code "C", session token and shop name for the
        // application; the session token must match one the web service was seeded with.
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000011", "C", "seed-session-shop-1", "Sharma Mobile Store");
    }

    @Test
    public void countersMatchTheTeamOfToday() {
        // setup() drives the activity through create, start and resume, which is what triggers the
        // counter request.
        Home_distributor home = Robolectric.buildActivity(Home_distributor.class).setup().get();
        TextView present = home.findViewById(R.id.tv_present);
        // The counters arrive asynchronously, so the test waits for the present count to reach "1"
        // before reading the other tiles, which are filled from the same reply.
        AppHost.idleUntil(() -> present.getText().toString().equals("1"));
        // Suresh has not checked in today; on Sunday, the shop's weekly off, he is not counted absent.
        boolean weeklyOff = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        // Two FOS in total, while late and far-from-shop are both zero because the single check-in
        // was on time and at the shop.
        assertEquals("2", text(home, R.id.tv_fos));
        assertEquals(weeklyOff ? "0" : "1", text(home, R.id.tv_absent));
        assertEquals("0", text(home, R.id.tv_late));
        assertEquals("0", text(home, R.id.tv_far));

        // The absent tile lists whom the count counts.
        home.findViewById(R.id.ll_absent).performClick();
        // The absent list either shows rows or, when nobody is absent (as on Sunday), only an
        // error text.
        Messages_list absent = startedScreen(home, Messages_list.class);
        AdapterView<?> rows = absent.findViewById(R.id.lv_messages);
        TextView error = absent.findViewById(R.id.tv_error);
        // Waits until one of the two outcomes is showing, since an empty reply never sets an
        // adapter.
        AppHost.idleUntil(() -> rows.getAdapter() != null || error.length() > 0);
        // Whichever text is showing becomes the assertion message, so a failure prints what the
        // screen held.
        String shown = rows.getAdapter() == null ? error.getText().toString() : rows(rows);
        assertFalse(shown, shown.contains("Ravi Kumar"));
        // On a working day the absent FOS must be listed; on Sunday he must not be, so the
        // expected boolean is the negation of weeklyOff.
        assertEquals(shown, !weeklyOff, shown.contains("Suresh Patel"));
    }

    /**
     * Follows the present FOS from the present tile through his day, his month, a date range, and
     * the salary and profile screens.
     */
    @Test
    public void presentTileListsRaviAndOpensHisDayAndMonth() {
        Home_distributor home = Robolectric.buildActivity(Home_distributor.class).setup().get();
        home.findViewById(R.id.ll_present).performClick();
        Messages_list list = startedScreen(home, Messages_list.class);
        AdapterView<?> rows = list.findViewById(R.id.lv_messages);
        AppHost.idleUntil(() -> rows.getAdapter() != null);
        String shown = rows(rows);
        assertTrue(shown, shown.contains("Ravi Kumar"));
        assertFalse(shown, shown.contains("Suresh Patel"));

        // clickRow finds the row by its text, so the test does not depend on the order the service
        // returns.
        clickRow(rows, "Ravi Kumar");
        Single_fos_details details = startedScreen(list, Single_fos_details.class);
        // The details screen receives the FOS's mobile under the "mobile" extra, and the later
        // requests on it use that number.
        assertEquals("9000000001", details.getIntent().getStringExtra("mobile"));
        TextView checkIn = details.findViewById(R.id.tv_ci);
        // The check-in time field is filled after the day's reply, and it starts with the seeded
        // time 09:20.
        AppHost.idleUntil(() -> checkIn.getText().toString().startsWith("09:20"));
        // The map's rendered text must hold both the shop marker and the check-in marker with its
        // time.
        String map = AppHost.screen(details.findViewById(R.id.map));
        assertTrue(map, map.contains("Shop") && map.contains("Check-In (09:20)"));

        // The second tab switches the details screen to the month's attendance list.
        details.findViewById(R.id.tv_b2).performClick();
        AdapterView<?> month = details.findViewById(R.id.lv_attendance);
        AppHost.idleUntil(() -> month.getAdapter() != null && month.getVisibility() == View.VISIBLE);
        // Today's date, formatted as two-digit day, English short month and four-digit year, must
        // end a line in the month rows, so it matches a whole date and not a prefix.
        assertTrue(rows(month).contains(new SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH).format(new Date()) + "\n"));

        // A date range: the day before yesterday to today, three days he was present.
        details.findViewById(R.id.tv_b3).performClick();
        // The range starts two days back: if today is the 10th, the range runs from the 8th to the
        // 10th, which is the 8th, 9th and 10th, three days.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -2);
        // Each date field opens a picker dialog that pickDate fills and confirms, and the range is
        // requested once both ends are set.
        pickDate(details, R.id.tv_from, from);
        pickDate(details, R.id.tv_to, Calendar.getInstance());
        AppHost.idleUntil(() -> month.getVisibility() == View.VISIBLE);
        // One row per day in the inclusive range, since the seeded data has him present on each of
        // the three days.
        assertEquals(3, month.getAdapter().getCount());

        details.findViewById(R.id.fb_individual_salary).performClick();
        // Salary_details reads the mobile from the extra named "mnoooo", unlike the profile screen
        // below, which uses "mobile".
        assertEquals("9000000001", startedScreen(details, Salary_details.class).getIntent().getStringExtra("mnoooo"));
        details.findViewById(R.id.fb_individual_profile).performClick();
        assertEquals("9000000001", startedScreen(details, Individual_profile.class).getIntent().getStringExtra("mobile"));
    }

    /**
     * Lists the shop's team, narrows it by search text, and follows one row's call button and the
     * row itself.
     */
    @Test
    public void myFosAreListedSearchedAndCalled() {
        Home_distributor home = Robolectric.buildActivity(Home_distributor.class).setup().get();
        home.findViewById(R.id.ll_myteam).performClick();
        Distributor_list team = startedScreen(home, Distributor_list.class);
        AdapterView<?> grid = team.findViewById(R.id.gv_bakery);
        // The grid is made visible only after the team reply has been bound.
        AppHost.idleUntil(() -> grid.getVisibility() == View.VISIBLE);
        String shown = rows(grid);
        assertTrue(shown, shown.contains("Ravi Kumar") && shown.contains("Suresh Patel"));

        ((EditText) team.findViewById(R.id.et_search)).setText("sures");
        assertEquals(1, grid.getAdapter().getCount());
        // The row view is built from the adapter with a null convertView, so its call button can
        // be clicked outside a laid-out grid.
        View row = grid.getAdapter().getView(0, null, (ViewGroup) grid);
        row.findViewById(R.id.iv_call).performClick();
        // The call button starts a dial intent, not a call, so no permission is needed and the
        // number arrives as a tel: URI.
        Intent dial = shadowOf(team).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9000000002", dial.getDataString());

        // Clicking position 0 of the filtered adapter opens the filtered FOS, so the name and
        // mobile extras must both belong to him.
        grid.performItemClick(row, 0, 0);
        Single_fos_details details = startedScreen(team, Single_fos_details.class);
        assertEquals("Suresh Patel", details.getIntent().getStringExtra("name"));
        assertEquals("9000000002", details.getIntent().getStringExtra("mobile"));
    }

    /**
     * Covers both pages of the attendance tabs: today's counts grid on the first page and the
     * per-FOS list on the second.
     */
    @Test
    public void attendanceTabsShowTodaysCountsAndEachFosMonth() {
        Home_distributor home = Robolectric.buildActivity(Home_distributor.class).setup().get();
        home.findViewById(R.id.ll_attendance).performClick();
        Tab_attendance_summary tabs = startedScreen(home, Tab_attendance_summary.class);
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        // The page at index 1 carries the per-FOS title, so the counts page sits at index 0.
        assertEquals("Champ wise attendance", pager.getAdapter().getPageTitle(1));

        AdapterView<?> summary = pager.findViewById(R.id.gv_summary);
        AppHost.idleUntil(() -> summary.getAdapter() != null);
        String counts = rows(summary);
        // Each grid cell renders its number line above its label line, so the total and present
        // counts are matched as consecutive lines.
        assertTrue(counts, counts.contains("text: 2\ntext: Total Champ") && counts.contains("text: 1\ntext: Present"));
        // Position 6 of the counts grid must be the Present cell, because the list it opens has to
        // carry "Present" in its "heading" extra.
        summary.performItemClick(null, 6, 6);
        assertTrue(startedScreen(tabs, Messages_list.class).getIntent().getStringExtra("heading").contains("Present"));

        AdapterView<?> perFos = pager.findViewById(R.id.gv_bakery);
        AppHost.idleUntil(() -> perFos.getVisibility() == View.VISIBLE);
        clickRow(perFos, "Ravi Kumar");
        Attendance_summary_fos month = startedScreen(tabs, Attendance_summary_fos.class);
        TextView presentDays = month.findViewById(R.id.tv5);
        AppHost.idleUntil(() -> presentDays.length() > 0);
        // At least one present day is expected, because today's check-in falls in the month.
        assertTrue(Integer.parseInt(presentDays.getText().toString()) >= 1);

        month.findViewById(R.id.tv_showdetails).performClick();
        Single_fos_details details = startedScreen(month, Single_fos_details.class);
        AdapterView<?> days = details.findViewById(R.id.lv_attendance);
        AppHost.idleUntil(() -> days.getAdapter() != null && days.getVisibility() == View.VISIBLE);
        // The day rows include check-in times, and the seeded check-in time must appear among
        // them.
        assertTrue(rows(days).contains("09:20"));
    }

    /** A reply that cannot be read shows the connectivity error, also once the screen has turned. */
    @Test
    public void summaryTabReportsAnUnreadableReplyAfterTheScreenTurns() {
        // The tab screen is built directly, without the home screen, and kept as a controller so
        // it can be recreated later.
        ActivityController<Tab_attendance_summary> tabs = Robolectric.buildActivity(Tab_attendance_summary.class).setup();
        AdapterView<?> summary = tabs.get().findViewById(R.id.gv_summary);
        AppHost.idleUntil(() -> summary.getAdapter() != null);
        // The first fragment the manager holds is the counts fragment; the cast fails if that
        // order changes.
        Attendance_summary_old counts = (Attendance_summary_old) tabs.get().getSupportFragmentManager().getFragments().get(0);
        // The store page is HTML, not a reply of the web service.
        counts.get_count(System.getProperty("salaryconnect.store"));
        // recreate() destroys and rebuilds the activity as a configuration change does, so the
        // error must survive that cycle.
        tabs.recreate();
        // The connectivity message must be on screen after recreation, and pressOk dismisses it.
        AppHost.pressOk("We can not detect any internet connectivity");
    }

    /**
     * From attendance management, checks the pending leave request and the check-out request,
     * whose point opens on a map.
     */
    @Test
    public void approvalsListTheFosLeaveRequestAndTheCheckOutPointOnAMap() {
        Home_distributor home = Robolectric.buildActivity(Home_distributor.class).setup().get();
        home.findViewById(R.id.ll_attendancemanagement).performClick();
        Attendance_management approvals = startedScreen(home, Attendance_management.class);

        // Suresh Patel asked for leave (data file): it waits under Pending, with no approve button for a shop.
        approvals.findViewById(R.id.ll_leaverequest).performClick();
        Messages_list leaves = startedScreen(approvals, Messages_list.class);
        AdapterView<?> rows = leaves.findViewById(R.id.lv_messages);
        AppHost.idleUntil(() -> rows.getAdapter() != null);
        String shown = rows(rows);
        // In the seeded data the leave starts five days from today, and its from-date is shown in
        // the day/short-month/year form.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, 5);
        assertTrue(shown, shown.contains("Suresh Patel") && shown.contains("Subject:- Personal work")
                && shown.contains(new SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH).format(from.getTime())));
        // The present FOS has no request, and a shop sees no approve button, only the request
        // itself.
        assertFalse(shown, shown.contains("Ravi Kumar") || shown.contains("Approve"));

        approvals.findViewById(R.id.ll_attendancerequest).performClick();
        Messages_list checkOuts = startedScreen(approvals, Messages_list.class);
        AdapterView<?> requests = checkOuts.findViewById(R.id.lv_messages);
        AppHost.idleUntil(() -> requests.getAdapter() != null);
        // Row 0 is built from the adapter so its text and its map link can be reached directly.
        View row = requests.getAdapter().getView(0, null, (ViewGroup) requests);
        assertTrue(AppHost.screen(row), AppHost.screen(row).contains("CheckOut Time:- 18:45"));
        // The tv4 field of the row opens the check-out point on a map.
        row.findViewById(R.id.tv4).performClick();
        MapsActivity map = startedScreen(checkOuts, MapsActivity.class);
        String point = AppHost.screen(map.findViewById(R.id.map));
        // The marker label prints the latitude and longitude with five decimals.
        assertTrue(point, point.contains("Check-Out (28.67000, 77.23000)"));
    }

    /**
     * Opens the picker behind a date field, sets it to the given day and presses its set button,
     * which writes the date back into the field. It relies on the picker being the newest dialog
     * shown.
     */
    private static void pickDate(Activity screen, int field, Calendar day) {
        screen.findViewById(field).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.date_time_set).performClick();
    }
}
