package welberia.salaryconnect.activities.rm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.rtoshiro.secure.SecureSharedPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.Advance_salary_history;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.Enter_otp;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An RM of the data file (Neha Verma; TL Vikram Singh with two shops and three FOS) from Home_rm. */
@RunWith(RobolectricTestRunner.class)
public class Home_rmTest {

    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    @Before
    public void signedInRm() {
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000031", "E", "seed-session-rm", "Neha Verma");
        location(RuntimeEnvironment.getApplication());
    }

    /** E-1: the home asks for its counts; a session the service no longer knows signs the RM out. */
    @Test
    public void homeWithAnExpiredSessionSignsOut() {
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000031", "E", "expired-session", "Neha Verma");
        Home_rm home = Robolectric.buildActivity(Home_rm.class).setup().get();
        assertEquals("Approvals", text(home, R.id.tv_hhh2));
        assertEquals(LoginActivity.class.getName(), started(home).getComponent().getClassName());
        assertEquals("", BaseActivity.get_spdata(home, "utype"));
    }

    /** E-2 to E-5: add a TL, activate it with timing, salary and place, it signs in; deactivated, it cannot. */
    @Test
    public void addedTlIsActivatedSignsInAndIsDeactivated() {
        My_team_rm team = team();
        team.findViewById(R.id.fb_add_tm).performClick();
        Add_tm add = next(team, Add_tm.class);
        fillTl(add, "Kiran Rao");
        assertEquals("Success!!: Kiran Rao has been added and is pending activation", alert(() -> add.findViewById(R.id.tv_submit).performClick()));
        lastAlert.findViewById(R.id.tv_ok).performClick();
        assertTrue(add.isFinishing());

        team = team();
        ListView tls = team.findViewById(R.id.lv_tm);
        click(tls, "Kiran Rao");
        assertEquals("This TL is not activated yet. Do you want to activate now ?", yes());
        Intent activate = started(team);
        assertEquals("TL", activate.getStringExtra("type"));
        Add_distributor_timing timing = Robolectric.buildActivity(Add_distributor_timing.class, activate).setup().get();
        AppHost.idleUntil(() -> AppHost.screen(timing.findViewById(R.id.map)).contains("Map centre 28.63150, 77.21670"));
        pickTime(timing, R.id.tv_opentime, 9, 30);
        pickTime(timing, R.id.tv_closetime, 18, 30);
        ((EditText) timing.findViewById(R.id.tv_lateallow)).setText("15");
        ((EditText) timing.findViewById(R.id.tv_maxdistallow)).setText("300");
        ((EditText) timing.findViewById(R.id.et_bs)).setText("22000");
        assertEquals("Success!!: Kiran Rao has been activated", alert(() -> timing.findViewById(R.id.tv_submit).performClick()));
        lastAlert.findViewById(R.id.tv_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(timing).getResultCode());
        shadowOf(team).receiveResult(activate, Activity.RESULT_OK, shadowOf(timing).getResultIntent());
        AppHost.idleUntil(() -> tls.getVisibility() == View.VISIBLE);
        assertEquals(team.getResources().getColor(R.color.dark_green), name(tls, "Kiran Rao").getCurrentTextColor());

        assertEquals(Profile.class.getName(), signIn("9000000029").getComponent().getClassName());

        signedInRm();
        My_team_rm again = team();
        ListView list = again.findViewById(R.id.lv_tm);
        int row = index(list, "Kiran Rao");
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        assertEquals("Success!!: Kiran Rao has been deactivated", alert(Home_rmTest::yes));
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(again.getResources().getColor(R.color.red), name(list, "Kiran Rao").getCurrentTextColor());
        assertEquals("Your account has been deactivated", otpRefused("9000000029"));
    }

    /** E-3: a TL without a name is refused on the form, and nothing is sent. */
    @Test
    public void tlWithoutANameIsRefused() {
        My_team_rm team = team();
        team.findViewById(R.id.fb_add_tm).performClick();
        Add_tm add = next(team, Add_tm.class);
        fillTl(add, "");
        Dialog before = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.tv_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Add TL name", String.valueOf(((EditText) add.findViewById(R.id.et_name)).getError()));
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(add.isFinishing());
    }

    /** E-6: a TL's shops and FOS; the RM activates a pending FOS of a shop with a basic salary. */
    @Test
    public void tlShopsAndFosAreListedAndAPendingFosIsActivated() {
        My_team_rm team = team();
        click(team.findViewById(R.id.lv_tm), "Vikram Singh");
        Distributor_list shops = next(team, Distributor_list.class);
        AdapterView<?> grid = shops.findViewById(R.id.gv_bakery);
        AppHost.idleUntil(() -> grid.getVisibility() == View.VISIBLE);
        String shown = rows(grid);
        assertTrue(shown, shown.contains("Sharma Mobile Store") && shown.contains("Gupta Telecom"));
        shops.findViewById(R.id.tv_b2).performClick();
        AppHost.idleUntil(() -> grid.getVisibility() == View.VISIBLE);
        shown = rows(grid);
        assertTrue(shown, shown.contains("Ravi Kumar") && shown.contains("Suresh Patel") && shown.contains("Anil Sharma"));

        shops.findViewById(R.id.tv_b1).performClick();
        AppHost.idleUntil(() -> grid.getVisibility() == View.VISIBLE);
        click(grid, "Gupta Telecom");
        Distributor_withfos shop = next(shops, Distributor_withfos.class);
        ListView fos = shop.findViewById(R.id.lv_fos);
        AppHost.idleUntil(() -> fos.getVisibility() == View.VISIBLE);
        click(fos, "Anil Sharma");
        assertEquals("This Champ is not activated yet. Do you want to activate now ?", yes());
        Dialog salary = ShadowDialog.getLatestDialog();
        ((EditText) salary.findViewById(R.id.et_amount)).setText("11500");
        assertEquals("Success!!: Anil Sharma has been activated", alert(() -> salary.findViewById(R.id.tv_submit).performClick()));
        AppHost.idleUntil(() -> fos.getVisibility() == View.VISIBLE);
        click(fos, "Anil Sharma");
        assertEquals("9000000003", next(shop, Single_fos_details.class).getIntent().getStringExtra("mobile"));
    }

    /** E-7, FOS branch: TL-wise grid -> the TL's shops -> a shop's FOS -> one FOS's month and days. */
    @Test
    public void fosAttendanceDrillsDownToOneFosMonth() {
        Tab_attendance_summary tabs = attendance("");
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        assertEquals("TL wise attendance", pager.getAdapter().getPageTitle(1));
        AdapterView<?> counts = pager.findViewById(R.id.gv_summary);
        AppHost.idleUntil(() -> counts.getAdapter() != null);
        assertTrue(rows(counts), rows(counts).contains("text: 1\ntext: Present"));

        AdapterView<?> perTl = pager.findViewById(R.id.gv_bakery);
        AppHost.idleUntil(() -> perTl.getVisibility() == View.VISIBLE);
        Fos_wise_attendance1 tlShops = next(tabs, Fos_wise_attendance1.class, perTl, "Vikram Singh");
        Fos_wise_attendance shopFos = next(tlShops, Fos_wise_attendance.class, tlShops.findViewById(R.id.gv_bakery), "Sharma Mobile Store");
        Attendance_summary_fos month = next(shopFos, Attendance_summary_fos.class, shopFos.findViewById(R.id.gv_bakery), "Ravi Kumar");
        assertEquals("9000000001", month.getIntent().getStringExtra("mobile"));
        TextView presentDays = month.findViewById(R.id.tv5);
        AppHost.idleUntil(() -> presentDays.length() > 0);
        assertTrue(Integer.parseInt(presentDays.getText().toString()) >= 1);
        month.findViewById(R.id.tv_showdetails).performClick();
        AdapterView<?> days = next(month, Single_fos_details.class).findViewById(R.id.lv_attendance);
        AppHost.idleUntil(() -> days.getAdapter() != null && days.getVisibility() == View.VISIBLE);
        assertTrue(rows(days).contains("09:20"));
    }

    /** E-7, TL branch: today's TL counts -> the TL-wise grid -> one TL's month and days. */
    @Test
    public void tlAttendanceDrillsDownToOneTlMonth() {
        Tab_attendance_summary tabs = attendance("TL");
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        AdapterView<?> counts = pager.findViewById(R.id.gv_summary);
        AppHost.idleUntil(() -> counts.getAdapter() != null);
        assertTrue(rows(counts), rows(counts).contains("text: 1\ntext: Present"));

        AdapterView<?> perTl = pager.findViewById(R.id.gv_bakery);
        AppHost.idleUntil(() -> perTl.getVisibility() == View.VISIBLE);
        Attendance_summary_tm month = next(tabs, Attendance_summary_tm.class, perTl, "Vikram Singh");
        TextView presentDays = month.findViewById(R.id.tv5);
        AppHost.idleUntil(() -> presentDays.length() > 0);
        assertTrue(Integer.parseInt(presentDays.getText().toString()) >= 1);
        month.findViewById(R.id.tv_showdetails).performClick();
        Single_fos_details details = next(month, Single_fos_details.class);
        assertEquals("9000000021", details.getIntent().getStringExtra("mobile"));
        AdapterView<?> days = details.findViewById(R.id.lv_attendance);
        AppHost.idleUntil(() -> days.getAdapter() != null && days.getVisibility() == View.VISIBLE);
        assertTrue(rows(days).contains("09:35"));
    }

    /** E-8: the approvals hub lists the pending FOS and TL photos; approving one takes it off the list. */
    @Test
    public void fosPhotoIsApprovedFromTheApprovalsHub() {
        Home_rm home = Robolectric.buildActivity(Home_rm.class).setup().get();
        home.findViewById(R.id.ll_attendancemanagement).performClick();
        Attendance_management approvals = next(home, Attendance_management.class);
        approvals.findViewById(R.id.ll_imageapprovaltm).performClick();
        ListView tlPhotos = next(approvals, Messages_list.class).findViewById(R.id.lv_messages);
        AppHost.idleUntil(() -> tlPhotos.getAdapter() != null);
        assertTrue(rows(tlPhotos).contains("Vikram Singh"));

        approvals.findViewById(R.id.ll_imageapproval).performClick();
        Messages_list photos = next(approvals, Messages_list.class);
        ListView list = photos.findViewById(R.id.lv_messages);
        AppHost.idleUntil(() -> list.getAdapter() != null);
        row(list, "Anil Sharma").findViewById(R.id.iv_approve).performClick();
        assertEquals("Success!!: Image Approved", alert(Home_rmTest::yes));
        AppHost.idleUntil(() -> text(photos, R.id.tv_error).equals("No record found"));
    }

    /** E-9: a FOS asks for a second advance; the RM declines the first and approves the second; the FOS sees both. */
    @Test
    public void advanceRequestsOfAFosAreDeclinedAndApproved() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.signedIn(app, "9000000002", "B", "seed-session-fos-2", "Suresh Patel");
        Advance_salary_history own = Robolectric.buildActivity(Advance_salary_history.class,
                new Intent(app, Advance_salary_history.class).putExtra("heading", "Advance")).setup().get();
        own.findViewById(R.id.fb_addquery).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.et_amount)).setText("2000");
        ((EditText) ask.findViewById(R.id.et_reason)).setText("School fees");
        ((Spinner) ask.findViewById(R.id.sp_installment)).setSelection(1);
        assertEquals("Success!!: Advance request of Rs.2000 sent for approval", alert(() -> ask.findViewById(R.id.tv_submit).performClick()));

        signedInRm();
        Home_rm home = Robolectric.buildActivity(Home_rm.class).setup().get();
        home.findViewById(R.id.ll_advancerequests).performClick();
        Advance_salary_history requests = next(home, Advance_salary_history.class);
        ListView list = requests.findViewById(R.id.lv_messages);
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertTrue(rows(list), rows(list).contains("Vikram Singh (TM)"));
        row(list, "Festival shopping").findViewById(R.id.iv_decline).performClick();
        assertEquals("Success!!: Advance request declined", alert(Home_rmTest::yes));
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        row(list, "School fees").findViewById(R.id.iv_approve).performClick();
        assertEquals("Success!!: Advance request approved", alert(Home_rmTest::yes));
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertFalse(rows(list), rows(list).contains("Suresh Patel"));

        AppHost.signedIn(app, "9000000002", "B", "seed-session-fos-2", "Suresh Patel");
        own = Robolectric.buildActivity(Advance_salary_history.class,
                new Intent(app, Advance_salary_history.class).putExtra("heading", "Advance")).setup().get();
        ListView mine = own.findViewById(R.id.lv_messages);
        own.findViewById(R.id.tv_b2).performClick();
        AppHost.idleUntil(() -> mine.getVisibility() == View.VISIBLE);
        assertTrue(rows(mine), rows(mine).contains("School fees") && rows(mine).contains("Rs.1000") && !rows(mine).contains("Festival"));
        own.findViewById(R.id.tv_b3).performClick();
        AppHost.idleUntil(() -> mine.getVisibility() == View.VISIBLE);
        assertTrue(rows(mine), rows(mine).contains("Festival shopping") && !rows(mine).contains("School fees"));
    }

    /** E-10: a holiday-approval push opens the shops' holiday requests, listed for all TLs or one TL's shop. */
    @Test
    public void holidayRequestsAreListedByTlAndShop() {
        new BaseActivity().add_spdata(RuntimeEnvironment.getApplication(), "rmholidayapproval", "Holiday Approval");
        Home_rm home = Robolectric.buildActivity(Home_rm.class).setup().get();
        Holiday_management_rm holidays = next(home, Holiday_management_rm.class);
        assertEquals("", BaseActivity.get_spdata(home, "rmholidayapproval"));
        Spinner tl = holidays.findViewById(R.id.sp_tm);
        ListView list = holidays.findViewById(R.id.lv_messages);
        AppHost.idleUntil(() -> tl.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        assertEquals("All TL", tl.getSelectedItem());
        View request = row(list, "Gupta Telecom");
        assertTrue(AppHost.screen(request), AppHost.screen(request).contains("Subject:- Shop renovation"));
        assertTrue(request.findViewById(R.id.iv_approve).getVisibility() != View.VISIBLE);

        tl.setSelection(1);
        Spinner shop = holidays.findViewById(R.id.sp_dist);
        AppHost.idleUntil(() -> shop.getAdapter() != null && shop.getAdapter().getCount() == 3);
        shop.setSelection(1);
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertTrue(rows(list).isEmpty());
        holidays.findViewById(R.id.tv_b2).performClick();
        AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertTrue(rows(list), rows(list).contains("Sharma Mobile Store") && rows(list).contains("Festival"));
    }

    // ---- steps -------------------------------------------------------------------------------

    /** Home_rm -> My team, with its TL list loaded. */
    private static My_team_rm team() {
        Home_rm home = Robolectric.buildActivity(Home_rm.class).setup().get();
        home.findViewById(R.id.ll_myteam).performClick();
        My_team_rm team = next(home, My_team_rm.class);
        ListView list = team.findViewById(R.id.lv_tm);
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return team;
    }

    /** Home_rm -> Attendance -> the FOS ("") or the TL ("TL") button of the dialog. */
    private static Tab_attendance_summary attendance(String type) {
        Home_rm home = Robolectric.buildActivity(Home_rm.class).setup().get();
        home.findViewById(R.id.ll_attendance).performClick();
        ShadowDialog.getLatestDialog().findViewById(type.isEmpty() ? R.id.btn_fos : R.id.btn_tm).performClick();
        Tab_attendance_summary tabs = next(home, Tab_attendance_summary.class);
        assertEquals(type, tabs.getIntent().getStringExtra("type"));
        return tabs;
    }

    private static void fillTl(Add_tm add, String name) {
        ((EditText) add.findViewById(R.id.et_name)).setText(name);
        ((EditText) add.findViewById(R.id.et_mobile)).setText("9000000029");
        ((EditText) add.findViewById(R.id.et_basicsalary)).setText("22000");
        ((EditText) add.findViewById(R.id.et_lateallow)).setText("15");
        pickTime(add, R.id.tv_opentime1, 9, 30);
        pickTime(add, R.id.tv_closetime1, 18, 30);
    }

    /** Signs the app out, then in with a number; gives the screen after the OTP. */
    private static Intent signIn(String mobile) {
        LoginActivity login = login(mobile);
        Intent[] started = new Intent[1];
        AppHost.idleUntil(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        Enter_otp otp = Robolectric.buildActivity(Enter_otp.class, started[0]).setup().get();
        ((EditText) otp.findViewById(R.id.et_otp)).setText(AppHost.printedOtp(mobile));
        otp.findViewById(R.id.tv_submit).performClick();
        return started(otp);
    }

    /** The service's answer when the number asks for an OTP and is refused. */
    private static String otpRefused(String mobile) {
        EditText field = login(mobile).findViewById(R.id.et_mobile_number);
        AppHost.idleUntil(() -> field.getError() != null);
        return field.getError().toString();
    }

    private static LoginActivity login(String mobile) {
        new SecureSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_mobile_number)).setText(mobile);
        login.findViewById(R.id.tv_generate_otp).performClick();
        return login;
    }

    // ---- the screen --------------------------------------------------------------------------

    /** The device is at the data file's first shop, with location allowed. */
    private static void location(Application app) {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.6315);
        here.setLongitude(77.2167);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static void pickTime(Activity screen, int field, int hour, int minute) {
        screen.findViewById(field).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.timePicker);
        time.setHour(hour);
        time.setMinute(minute);
        picker.findViewById(R.id.date_time_set).performClick();
    }

    /** Presses YES on the confirmation shown; gives its question. */
    private static String yes() {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        String question = shadowOf(confirm).getMessage().toString();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return question;
    }

    private static Dialog lastAlert;

    /** Does something and waits for the alert it brings up; gives "heading: message". */
    private static String alert(Runnable action) {
        int before = ShadowDialog.getShownDialogs().size();
        action.run();
        Dialog[] shown = new Dialog[1];
        AppHost.idleUntil(() -> {
            List<Dialog> all = ShadowDialog.getShownDialogs();
            for (int i = before; i < all.size() && shown[0] == null; i++) {
                shown[0] = all.get(i).findViewById(R.id.tv_message) != null ? all.get(i) : null;
            }
            return shown[0] != null;
        });
        lastAlert = shown[0];
        return text(shown[0], R.id.tv_heading) + ": " + text(shown[0], R.id.tv_message);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity from) {
        Intent[] started = new Intent[1];
        AppHost.idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the screen that an activity starts, checks its class and starts it. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent started = started(from);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Waits for a list to show, taps the row with a text and starts the screen it opens. */
    private static <T extends Activity> T next(Activity from, Class<T> screen, AdapterView<?> list, String text) {
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        click(list, text);
        return next(from, screen);
    }

    private static String rows(AdapterView<?> list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(AppHost.screen(list.getAdapter().getView(i, null, (ViewGroup) list))).append("--\n");
        }
        return out.toString();
    }

    private static int index(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.screen(list.getAdapter().getView(i, null, (ViewGroup) list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row with " + text + " in\n" + rows(list));
    }

    private static View row(AdapterView<?> list, String text) {
        return list.getAdapter().getView(index(list, text), null, (ViewGroup) list);
    }

    /** The name of a team row (its colour tells the TL's status). */
    private static TextView name(AdapterView<?> list, String text) {
        return row(list, text).findViewById(R.id.t1);
    }

    private static void click(AdapterView<?> list, String text) {
        int i = index(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, (ViewGroup) list), i, i);
    }
}
