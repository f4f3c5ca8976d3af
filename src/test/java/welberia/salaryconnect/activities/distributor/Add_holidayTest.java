/*
 * Covers the shop's holiday screens reached from the approvals tiles: adding holidays, viewing
 * them, changing working time for a date, and the refusals. Each test signs in as the shop, opens
 * the approvals screen in a per-test setup, and uses one Add_holiday screen per tile; open waits
 * until the service's holiday list has marked the calendar. Dates are computed from today and pass
 * over weekends and the seeded holiday 9 days ahead, since the screen does not accept those.
 */
package welberia.salaryconnect.activities.distributor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.applandeo.materialcalendarview.CalendarView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.tm.Attendance_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welberia.salaryconnect.AppHost.calendarCell;
import static welberia.salaryconnect.AppHost.pickTime;
import static welberia.salaryconnect.AppHost.startedScreen;
import static welberia.salaryconnect.AppHost.text;

/** The shop's holidays and working time, from Home_distributor's approvals tile. */
@RunWith(RobolectricTestRunner.class)
public class Add_holidayTest {

    /**
     * Set again before each test; result delivers each Add_holiday outcome to this screen.
     */
    private Attendance_management approvals;

    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    @Before
    public void openApprovals() {
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000011", "C", "seed-session-shop-1", "Sharma Mobile Store");
        Home_distributor home = Robolectric.buildActivity(Home_distributor.class).setup().get();
        home.findViewById(R.id.ll_attendancemanagement).performClick();
        approvals = startedScreen(home, Attendance_management.class);
    }

    @Test
    public void twoAddedHolidaysShowOnTheHolidayCalendar() {
        Add_holiday add = open(R.id.ll_addholiday, "Add Holiday");
        CalendarView calendar = add.findViewById(R.id.calendarView);
        // Two weekdays from tomorrow on, skipping the seeded holiday, so both can be selected.
        List<Calendar> days = weekdaysAhead(2);
        for (Calendar day : days) {
            calendarCell(calendar, day).performClick();
        }
        ((EditText) add.findViewById(R.id.et_occasion)).setText("Diwali");
        add.findViewById(R.id.getDateButton).performClick();
        // Two days selected gives "2 day(s)" in the success message.
        assertEquals("Holiday request for 2 day(s) sent for approval", result(add));

        Add_holiday holidays = open(R.id.ll_holidays, "Holidays");
        CalendarView shown = holidays.findViewById(R.id.calendarViewoneday);
        // A marked day carries a top compound drawable (index 1), which appears only once the
        // holidays have loaded.
        AppHost.idleUntil(() -> calendarCell(shown, days.get(0)).getCompoundDrawables()[1] != null);
        assertNotNull(calendarCell(shown, days.get(1)).getCompoundDrawables()[1]);
        calendarCell(shown, days.get(1)).performClick();
        // Tapping a marked day shows its occasion as a toast.
        assertEquals("Diwali", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holidayWithoutDateOrReasonIsRefused() {
        Add_holiday add = open(R.id.ll_addholiday, "Add Holiday");
        EditText occasion = add.findViewById(R.id.et_occasion);
        occasion.setText("Diwali");
        add.findViewById(R.id.getDateButton).performClick();
        // Submitting with no date selected is refused by a toast.
        assertEquals("Select atleast one date", ShadowToast.getTextOfLatestToast());

        occasion.setText("");
        calendarCell(add.findViewById(R.id.calendarView), weekdaysAhead(3).get(2)).performClick();
        add.findViewById(R.id.getDateButton).performClick();
        // String.valueOf turns a missing error into "null", so the assertion fails cleanly rather
        // than with a null pointer.
        assertEquals("Fill Occasion", String.valueOf(occasion.getError()));
        // Running the queued work shows that the refusal does not close the screen afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(add.isFinishing());
    }

    @Test
    public void workingTimeChangesForAChosenDate() {
        Add_holiday add = open(R.id.ll_modifytime, "Modify Working Time");
        // The third working day: the first two may have become holidays in this run.
        calendarCell(add.findViewById(R.id.calendarView), weekdaysAhead(3).get(2)).performClick();
        ((EditText) add.findViewById(R.id.et_occasion)).setText("Stock audit");
        // The hour and minute are picked through the time dialogs, and the open time shows as "10
        // : 00".
        pickTime(add, R.id.tv_opentime, 10, 0);
        pickTime(add, R.id.tv_closetime, 17, 30);
        assertEquals("10 : 00", text(add, R.id.tv_opentime));
        add.findViewById(R.id.getDateButton).performClick();
        // One date selected gives "1 day(s)".
        assertEquals("Working time changed for 1 day(s)", result(add));
    }

    @Test
    public void weekendsStayClosedOnceTheHolidaysHaveLoaded() {
        CalendarView calendar = open(R.id.ll_addholiday, "Add Holiday").findViewById(R.id.calendarView);
        Calendar saturday = Calendar.getInstance();
        // Starts from tomorrow, so today is never chosen even when it is a Saturday.
        do {
            saturday.add(Calendar.DATE, 1);
        } while (saturday.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY);
        calendarCell(calendar, saturday).performClick();
        // A click on a weekend day leaves the selection empty.
        assertTrue(calendar.getSelectedDates().isEmpty());
    }

    /** Opens Add_holiday from an approvals tile and waits for the shop's holidays to load. */
    private Add_holiday open(int tile, String heading) {
        approvals.findViewById(tile).performClick();
        Add_holiday add = startedScreen(approvals, Add_holiday.class);
        // Each tile starts the same activity; the "heading" extra selects which mode it shows.
        assertEquals(heading, add.getIntent().getStringExtra("heading"));
        // The data file's holiday of the shop, 9 days ahead, is marked once the list arrives.
        Calendar seeded = Calendar.getInstance();
        seeded.add(Calendar.DATE, 9);
        // The "Holidays" view uses its own calendar, the others share one.
        CalendarView calendar = add.findViewById(heading.equals("Holidays") ? R.id.calendarViewoneday : R.id.calendarView);
        // Waiting on the seeded day's marker ensures the list has arrived before any clicks.
        AppHost.idleUntil(() -> calendarCell(calendar, seeded).getCompoundDrawables()[1] != null);
        return add;
    }

    /** Waits for Add_holiday to finish, hands its result to the approvals screen and gives the message it shows. */
    private String result(Add_holiday add) {
        // Add_holiday ends itself after a successful submit; its code and result intent are then
        // handed to approvals by hand.
        AppHost.idleUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(approvals).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        Dialog shown = ShadowDialog.getLatestDialog();
        // The approvals screen reacts with a success dialog whose message is returned.
        assertEquals("Success!!", text(shown, R.id.tv_heading));
        return text(shown, R.id.tv_message);
    }

    /** Working days (Monday to Friday) from tomorrow on, passing over the data file's holiday 9 days ahead. */
    private static List<Calendar> weekdaysAhead(int count) {
        List<Calendar> days = new ArrayList<>();
        // Counts forward until enough days are found; for example, from a Monday with count 2,
        // ahead 1 and 2 give Tuesday and Wednesday.
        for (int ahead = 1; days.size() < count; ahead++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, ahead);
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            // Skips Saturday, Sunday and the seeded day 9 days ahead, which are already closed.
            if (weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY && ahead != 9) {
                days.add(day);
            }
        }
        return days;
    }
}
