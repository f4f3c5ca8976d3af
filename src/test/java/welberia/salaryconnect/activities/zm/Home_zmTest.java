package welberia.salaryconnect.activities.zm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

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
import static org.robolectric.Shadows.shadowOf;

/** A ZM of the data file (Arjun Mehta; RM Neha Verma, TL Vikram Singh, two shops, three FOS) from Home_zm. */
@RunWith(RobolectricTestRunner.class)
public class Home_zmTest {

    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    @Before
    public void signedInZm() {
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000041", "F", "seed-session-zm", "Arjun Mehta");
    }

    /** F-1: today's counters over the zone's FOS; the Absent tile lists the ones it counts. */
    @Test
    public void countersAndTheAbsentTileListWhomTheCountCounts() {
        Home_zm home = Robolectric.buildActivity(Home_zm.class).setup().get();
        TextView present = home.findViewById(R.id.tv_present);
        AppHost.idleUntil(() -> present.length() > 0);
        // Suresh has not checked in today; on Sunday, his shop's weekly off, he is not counted absent.
        boolean weeklyOff = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        assertEquals("1", present.getText().toString());
        assertEquals("2", text(home, R.id.tv_fos));
        assertEquals(weeklyOff ? "0" : "1", text(home, R.id.tv_absent));

        home.findViewById(R.id.ll_absent).performClick();
        Messages_list absent = next(home, Messages_list.class);
        ListView rows = absent.findViewById(R.id.lv_messages);
        TextView error = absent.findViewById(R.id.tv_error);
        AppHost.idleUntil(() -> rows.getAdapter() != null || error.length() > 0);
        String shown = rows.getAdapter() == null ? error.getText().toString() : rows(rows);
        assertFalse(shown, shown.contains("Ravi Kumar") || shown.contains("Anil Sharma"));
        assertEquals(shown, !weeklyOff, shown.contains("Suresh Patel"));
    }

    /** F-2: my team, RMs -> the RM's TLs -> the TL's shops -> a shop's FOS. */
    @Test
    public void teamDrillsDownFromRmToAShopsFos() {
        Home_zm home = Robolectric.buildActivity(Home_zm.class).setup().get();
        home.findViewById(R.id.ll_myteam).performClick();
        My_team_zm rms = next(home, My_team_zm.class);
        ListView list = rms.findViewById(R.id.lv_tm);
        AppHost.idleUntil(() -> list.getAdapter() != null);
        assertTrue(rows(list), rows(list).contains("Neha Verma\n(9000000031)\ntext: 2\ntext: 3"));
        My_team_rm tls = next(rms, My_team_rm.class, list, "Neha Verma");
        assertEquals("9000000031", tls.getIntent().getStringExtra("rmmno"));
        assertFalse(tls.findViewById(R.id.fb_add_tm).isShown());
        Distributor_list shops = next(tls, Distributor_list.class, tls.findViewById(R.id.lv_tm), "Vikram Singh");
        AdapterView<?> grid = shops.findViewById(R.id.gv_bakery);
        Distributor_withfos shop = next(shops, Distributor_withfos.class, grid, "Sharma Mobile Store");
        assertTrue(rows(grid), rows(grid).contains("Gupta Telecom"));
        ListView fos = shop.findViewById(R.id.lv_fos);
        assertEquals("9000000001", next(shop, Single_fos_details.class, fos, "Ravi Kumar").getIntent().getStringExtra("mobile"));
        assertTrue(rows(fos), rows(fos).contains("Suresh Patel") && !rows(fos).contains("Anil Sharma"));
    }

    /** F-3, FOS branch: RM-wise grid -> the RM's TLs -> the TL's shops -> a shop's FOS -> one FOS's month. */
    @Test
    public void rmWiseAttendanceDrillsDownToOneFosMonth() {
        Tab_attendance_summary tabs = attendance("");
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        assertEquals("RM wise attendance", pager.getAdapter().getPageTitle(1));
        AdapterView<?> counts = pager.findViewById(R.id.gv_summary);
        AppHost.idleUntil(() -> counts.getAdapter() != null);
        assertTrue(rows(counts), rows(counts).contains("text: 3\ntext: Total Champ") && rows(counts).contains("text: 1\ntext: Present"));

        Fos_wise_attendance2 rmTls = next(tabs, Fos_wise_attendance2.class, pager.findViewById(R.id.gv_bakery), "Neha Verma");
        Fos_wise_attendance1 tlShops = next(rmTls, Fos_wise_attendance1.class, rmTls.findViewById(R.id.gv_bakery), "Vikram Singh");
        Fos_wise_attendance shopFos = next(tlShops, Fos_wise_attendance.class, tlShops.findViewById(R.id.gv_bakery), "Sharma Mobile Store");
        Attendance_summary_fos month = next(shopFos, Attendance_summary_fos.class, shopFos.findViewById(R.id.gv_bakery), "Ravi Kumar");
        assertEquals("9000000001", month.getIntent().getStringExtra("mobile"));
        TextView presentDays = month.findViewById(R.id.tv5);
        AppHost.idleUntil(() -> presentDays.length() > 0);
        assertTrue(Integer.parseInt(presentDays.getText().toString()) >= 1);
    }

    /** F-3, TL branch: today's TL counts -> RM-wise TL grid -> the RM's TLs -> one TL's month. */
    @Test
    public void tlWiseAttendanceDrillsDownToOneTlMonth() {
        Tab_attendance_summary tabs = attendance("TL");
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        AdapterView<?> counts = pager.findViewById(R.id.gv_summary);
        AppHost.idleUntil(() -> counts.getAdapter() != null);
        assertTrue(rows(counts), rows(counts).contains("text: 1\ntext: Total TL") && rows(counts).contains("text: 1\ntext: Present"));

        TM_wise_attendance rmTls = next(tabs, TM_wise_attendance.class, pager.findViewById(R.id.gv_bakery), "Neha Verma");
        Attendance_summary_tm month = next(rmTls, Attendance_summary_tm.class, rmTls.findViewById(R.id.gv_bakery), "Vikram Singh");
        assertEquals("9000000021", month.getIntent().getStringExtra("mobile"));
        TextView presentDays = month.findViewById(R.id.tv5);
        AppHost.idleUntil(() -> presentDays.length() > 0);
        assertTrue(Integer.parseInt(presentDays.getText().toString()) >= 1);
    }

    /** F-4: the Holidays tile shows a shop's holidays once an RM, a TL and the shop are chosen. */
    @Test
    public void holidayCalendarShowsAShopsHolidaysByRmAndTl() {
        Home_zm home = Robolectric.buildActivity(Home_zm.class).setup().get();
        assertEquals("Holidays", text(home, R.id.tv_hhh2));
        home.findViewById(R.id.ll_attendancemanagement).performClick();
        Add_holiday holidays = next(home, Add_holiday.class);
        choose(holidays.findViewById(R.id.sp_rm), "Neha Verma");
        choose(holidays.findViewById(R.id.sp_tm), "Vikram Singh");
        choose(holidays.findViewById(R.id.sp_fos), "Sharma Mobile Store");
        // The data file's festival of that shop, 9 days ahead.
        Calendar festival = Calendar.getInstance();
        festival.add(Calendar.DATE, 9);
        CalendarView shown = holidays.findViewById(R.id.calendarViewoneday);
        AppHost.idleUntil(() -> shown.getVisibility() == View.VISIBLE && cell(shown, festival).getCompoundDrawables()[1] != null);
    }

    // ---- steps and the screen ----------------------------------------------------------------

    /** Home_zm -> Attendance -> the FOS ("") or the TL ("TL") button of the dialog. */
    private static Tab_attendance_summary attendance(String type) {
        Home_zm home = Robolectric.buildActivity(Home_zm.class).setup().get();
        home.findViewById(R.id.ll_attendance).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(type.isEmpty() ? R.id.btn_fos : R.id.btn_tm).performClick();
        return next(home, Tab_attendance_summary.class);
    }

    /** Waits for a spinner's list from the service and picks an entry. */
    private static void choose(Spinner spinner, String entry) {
        AppHost.idleUntil(() -> spinner.getVisibility() == View.VISIBLE && spinner.getAdapter() != null);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (entry.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + entry + " to choose");
    }

    /** The calendar's cell of a day, after turning the calendar to the day's month. */
    private static TextView cell(CalendarView calendar, Calendar day) {
        LinearLayout header = (LinearLayout) calendar.getChildAt(0);
        Calendar shown = Calendar.getInstance();
        try {
            shown.setTime(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).parse(((TextView) header.getChildAt(1)).getText().toString()));
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
        int turns = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH) - shown.get(Calendar.YEAR) * 12 - shown.get(Calendar.MONTH);
        for (int i = 0; i < Math.abs(turns); i++) {
            header.getChildAt(turns > 0 ? 2 : 0).performClick();
        }
        for (int week = 2; week < calendar.getChildCount(); week++) {
            LinearLayout row = (LinearLayout) calendar.getChildAt(week);
            for (int i = 0; i < row.getChildCount(); i++) {
                TextView cell = (TextView) row.getChildAt(i);
                if (cell.getText().toString().equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)))) {
                    return cell;
                }
            }
        }
        throw new AssertionError("no cell for " + day.getTime());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the screen that an activity starts, checks its class and starts it. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent[] started = new Intent[1];
        AppHost.idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    /** Waits for a list to show, taps the row with a text and starts the screen it opens. */
    private static <T extends Activity> T next(Activity from, Class<T> screen, AdapterView<?> list, String text) {
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            if (AppHost.screen(row).contains(text)) {
                list.performItemClick(row, i, i);
                return next(from, screen);
            }
        }
        throw new AssertionError("no row with " + text + " in\n" + rows(list));
    }

    private static String rows(AdapterView<?> list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(AppHost.screen(list.getAdapter().getView(i, null, (ViewGroup) list))).append("--\n");
        }
        return out.toString();
    }
}
