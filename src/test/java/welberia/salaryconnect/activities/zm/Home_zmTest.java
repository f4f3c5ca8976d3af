/*
 * Drives the ZM home screen, Home_zm, under Robolectric. Each test signs a ZM in, then walks down
 * the hierarchy through RM, TL, shop and FOS screens by clicking named rows. AppHost helpers turn
 * each click into the next activity, typed for the following step. Most checks wait for
 * asynchronous loads before asserting. Counts and lists that depend on the day branch on Sunday,
 * the seeded weekly off of one shop.
 */
package welberia.salaryconnect.activities.zm;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.applandeo.materialcalendarview.CalendarView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.activities.distributor.Add_holiday;
import welberia.salaryconnect.activities.distributor.Tab_attendance_summary;
import welberia.salaryconnect.activities.fos.Attendance_summary_fos;
import welberia.salaryconnect.activities.rm.Attendance_summary_tm;
import welberia.salaryconnect.activities.rm.Fos_wise_attendance1;
import welberia.salaryconnect.activities.rm.My_team_rm;
import welberia.salaryconnect.activities.tm.Distributor_list;
import welberia.salaryconnect.activities.tm.Distributor_withfos;
import welberia.salaryconnect.activities.tm.Fos_wise_attendance;
import welberia.salaryconnect.activities.tm.Single_fos_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static welberia.salaryconnect.AppHost.attendanceTabs;
import static welberia.salaryconnect.AppHost.calendarCell;
import static welberia.salaryconnect.AppHost.rows;
import static welberia.salaryconnect.AppHost.startedScreen;
import static welberia.salaryconnect.AppHost.startedScreenFromRow;
import static welberia.salaryconnect.AppHost.text;

/** A ZM of the data file (Arjun Mehta; RM Neha Verma, TL Vikram Singh, two shops, three FOS) from Home_zm. */
@RunWith(RobolectricTestRunner.class)
public class Home_zmTest {

    @BeforeClass
    public static void webService() {
        // Starts the service once for the whole class, before any test builds a screen.
        AppHost.startWebService();
    }

    @Before
    public void signedInZm() {
        // Signs the ZM in before every test with its own session, so each test sees the zone-level
        // view of the seeded data.
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000041", "F", "seed-session-zm", "Arjun Mehta");
    }

    /** Today's counters over the zone's FOS; the Absent tile lists the ones it counts. */
    @Test
    public void countersAndTheAbsentTileListWhomTheCountCounts() {
        Home_zm home = Robolectric.buildActivity(Home_zm.class).setup().get();
        TextView present = home.findViewById(R.id.tv_present);
        // Only the present counter is awaited; the other counters are read right after this wait.
        AppHost.idleUntil(() -> present.length() > 0);
        // Suresh has not checked in today; on Sunday, his shop's weekly off, he is not counted absent.
        boolean weeklyOff = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        assertEquals("1", present.getText().toString());
        assertEquals("2", text(home, R.id.tv_fos));
        // Absent is 0 on Sunday, because the FOS who has not checked in is on weekly off then.
        assertEquals(weeklyOff ? "0" : "1", text(home, R.id.tv_absent));

        home.findViewById(R.id.ll_absent).performClick();
        Messages_list absent = startedScreen(home, Messages_list.class);
        ListView rows = absent.findViewById(R.id.lv_messages);
        TextView error = absent.findViewById(R.id.tv_error);
        // Either rows or an error text appears. Waiting for whichever comes first covers the case
        // where nobody is absent.
        AppHost.idleUntil(() -> rows.getAdapter() != null || error.length() > 0);
        String shown = rows.getAdapter() == null ? error.getText().toString() : rows(rows);
        assertFalse(shown, shown.contains("Ravi Kumar") || shown.contains("Anil Sharma"));
        // The list must agree with the counter: the not-checked-in FOS appears exactly on
        // non-Sundays, and the two others never do.
        assertEquals(shown, !weeklyOff, shown.contains("Suresh Patel"));
    }

    /** My team, RMs -> the RM's TLs -> the TL's shops -> a shop's FOS. */
    @Test
    public void teamDrillsDownFromRmToAShopsFos() {
        Home_zm home = Robolectric.buildActivity(Home_zm.class).setup().get();
        home.findViewById(R.id.ll_myteam).performClick();
        My_team_zm rms = startedScreen(home, My_team_zm.class);
        ListView list = rms.findViewById(R.id.lv_tm);
        AppHost.idleUntil(() -> list.getAdapter() != null);
        // An RM row shows the name, the number in brackets, then two counts.
        assertTrue(rows(list), rows(list).contains("Neha Verma\n(9000000031)\ntext: 2\ntext: 3"));
        My_team_rm tls = startedScreenFromRow(rms, My_team_rm.class, list, "Neha Verma");
        // The RM's number reaches the TL list under the rmmno extra.
        assertEquals("9000000031", tls.getIntent().getStringExtra("rmmno"));
        // The add-TL button must not be shown when a ZM reaches this list.
        assertFalse(tls.findViewById(R.id.fb_add_tm).isShown());
        Distributor_list shops = startedScreenFromRow(tls, Distributor_list.class, tls.findViewById(R.id.lv_tm), "Vikram Singh");
        AdapterView<?> grid = shops.findViewById(R.id.gv_bakery);
        Distributor_withfos shop = startedScreenFromRow(shops, Distributor_withfos.class, grid, "Sharma Mobile Store");
        assertTrue(rows(grid), rows(grid).contains("Gupta Telecom"));
        ListView fos = shop.findViewById(R.id.lv_fos);
        assertEquals("9000000001", startedScreenFromRow(shop, Single_fos_details.class, fos, "Ravi Kumar").getIntent().getStringExtra("mobile"));
        // The shop's FOS list holds only that shop's FOS, so a FOS of the other shop must not
        // appear.
        assertTrue(rows(fos), rows(fos).contains("Suresh Patel") && !rows(fos).contains("Anil Sharma"));
    }

    /** FOS branch: RM-wise grid -> the RM's TLs -> the TL's shops -> a shop's FOS -> one FOS's month. */
    @Test
    public void rmWiseAttendanceDrillsDownToOneFosMonth() {
        // The empty string opens the FOS attendance tabs, while the next test passes "TL" to open
        // the TL ones.
        Tab_attendance_summary tabs = attendanceTabs(Home_zm.class, "");
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        // Page 1 is the RM-wise page, whose grid the drill below starts from.
        assertEquals("RM wise attendance", pager.getAdapter().getPageTitle(1));
        // findViewById on the pager searches every page it has created, so both grids are found
        // without switching pages.
        AdapterView<?> counts = pager.findViewById(R.id.gv_summary);
        AppHost.idleUntil(() -> counts.getAdapter() != null);
        // The zone totals are three FOS, one of them present.
        assertTrue(rows(counts), rows(counts).contains("text: 3\ntext: Total Champ") && rows(counts).contains("text: 1\ntext: Present"));

        // Each startedScreenFromRow clicks a named row and returns the screen it started, typed
        // for the next step.
        Fos_wise_attendance2 rmTls = startedScreenFromRow(tabs, Fos_wise_attendance2.class, pager.findViewById(R.id.gv_bakery), "Neha Verma");
        Fos_wise_attendance1 tlShops = startedScreenFromRow(rmTls, Fos_wise_attendance1.class, rmTls.findViewById(R.id.gv_bakery), "Vikram Singh");
        Fos_wise_attendance shopFos = startedScreenFromRow(tlShops, Fos_wise_attendance.class, tlShops.findViewById(R.id.gv_bakery), "Sharma Mobile Store");
        Attendance_summary_fos month = startedScreenFromRow(shopFos, Attendance_summary_fos.class, shopFos.findViewById(R.id.gv_bakery), "Ravi Kumar");
        assertEquals("9000000001", month.getIntent().getStringExtra("mobile"));
        TextView presentDays = month.findViewById(R.id.tv5);
        AppHost.idleUntil(() -> presentDays.length() > 0);
        // The check requires at least one present day rather than an exact count, since the
        // month's total depends on the date the test runs.
        assertTrue(Integer.parseInt(presentDays.getText().toString()) >= 1);
    }

    /** TL branch: today's TL counts -> RM-wise TL grid -> the RM's TLs -> one TL's month. */
    @Test
    public void tlWiseAttendanceDrillsDownToOneTlMonth() {
        Tab_attendance_summary tabs = attendanceTabs(Home_zm.class, "TL");
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        AdapterView<?> counts = pager.findViewById(R.id.gv_summary);
        AppHost.idleUntil(() -> counts.getAdapter() != null);
        // The zone has one TL, who is present today.
        assertTrue(rows(counts), rows(counts).contains("text: 1\ntext: Total TL") && rows(counts).contains("text: 1\ntext: Present"));

        TM_wise_attendance rmTls = startedScreenFromRow(tabs, TM_wise_attendance.class, pager.findViewById(R.id.gv_bakery), "Neha Verma");
        Attendance_summary_tm month = startedScreenFromRow(rmTls, Attendance_summary_tm.class, rmTls.findViewById(R.id.gv_bakery), "Vikram Singh");
        // The TL's own mobile number is passed to the month screen.
        assertEquals("9000000021", month.getIntent().getStringExtra("mobile"));
        TextView presentDays = month.findViewById(R.id.tv5);
        AppHost.idleUntil(() -> presentDays.length() > 0);
        assertTrue(Integer.parseInt(presentDays.getText().toString()) >= 1);
    }

    /** The Holidays tile shows a shop's holidays once an RM, a TL and the shop are chosen. */
    @Test
    public void holidayCalendarShowsAShopsHolidaysByRmAndTl() {
        Home_zm home = Robolectric.buildActivity(Home_zm.class).setup().get();
        // On a ZM home the attendance-management tile is labelled Holidays and opens the holiday
        // calendar.
        assertEquals("Holidays", text(home, R.id.tv_hhh2));
        home.findViewById(R.id.ll_attendancemanagement).performClick();
        Add_holiday holidays = startedScreen(home, Add_holiday.class);
        choose(holidays.findViewById(R.id.sp_rm), "Neha Verma");
        choose(holidays.findViewById(R.id.sp_tm), "Vikram Singh");
        // choose waits for each spinner to appear and fill, so the RM, TL and shop lists can load
        // in turn.
        choose(holidays.findViewById(R.id.sp_fos), "Sharma Mobile Store");
        // The data file's festival of that shop, 9 days ahead.
        Calendar festival = Calendar.getInstance();
        // Nine days ahead of the device's today, matching the seeded festival.
        festival.add(Calendar.DATE, 9);
        CalendarView shown = holidays.findViewById(R.id.calendarViewoneday);
        // A holiday shows as a top compound drawable on its day cell, so a non-null drawable there
        // marks the festival.
        AppHost.idleUntil(() -> shown.getVisibility() == View.VISIBLE && calendarCell(shown, festival).getCompoundDrawables()[1] != null);
    }

    // ---- steps and the screen ----------------------------------------------------------------

    /** Waits for a spinner's list from the service and picks an entry. */
    private static void choose(Spinner spinner, String entry) {
        // Waits for visibility as well as an adapter, since a spinner may stay hidden until the
        // choice above it is made.
        AppHost.idleUntil(() -> spinner.getVisibility() == View.VISIBLE && spinner.getAdapter() != null);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // entry.equals only matches an item that is a String with exactly this text.
            if (entry.equals(spinner.getAdapter().getItem(i))) {
                // Passing false selects the entry without animation.
                spinner.setSelection(i, false);
                return;
            }
        }
        // A missing entry fails the test with its name, instead of going on with whatever was
        // selected before.
        throw new AssertionError("no " + entry + " to choose");
    }
}
