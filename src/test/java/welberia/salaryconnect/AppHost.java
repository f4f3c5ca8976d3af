package welberia.salaryconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.applandeo.materialcalendarview.CalendarView;
import com.dalvinex.ver_id.FaceImages;
import com.dalvinex.ver_id.VerID;
import com.github.rtoshiro.secure.SecureSharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

import webservice.SalaryConnectServer;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.Enter_otp;
import welberia.salaryconnect.activities.common.LoginActivity;
import welberia.salaryconnect.activities.distributor.Tab_attendance_summary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the app needs from its host in Robolectric: the web-service stand-in, the launcher, the screen, and the steps that drive it. */
public final class AppHost {

    private AppHost() {
    }

    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Starts the web-service stand-in on a free port of this machine and points the app at it (once a JVM). */
    public static synchronized String startWebService() {
        if (System.getProperty("salaryconnect.url") == null) {
            final PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    out.write(b);
                    synchronized (printed) {
                        printed.write(b);
                    }
                }
            }, true));
            String url = SalaryConnectServer.start(0);
            System.setProperty("salaryconnect.url", url);
            System.setProperty("salaryconnect.store", url.replace("SalaryConnectWebService.asmx/", "store-page?id="));
        }
        return System.getProperty("salaryconnect.url");
    }

    /** The last OTP that the stand-in printed for this number, where an SMS would go. */
    public static String printedOtp(String mobile) {
        Matcher otp;
        synchronized (printed) {
            otp = Pattern.compile("OTP for " + mobile + ": (\\d+)").matcher(printed.toString());
        }
        String last = null;
        while (otp.find()) {
            last = otp.group(1);
        }
        return last;
    }

    /** Keeps the preference keys that Enter_otp writes for a signed-in user with a complete profile. */
    public static void signedIn(Context context, String mobile, String utype, String sessionId, String name) {
        BaseActivity keys = new BaseActivity();
        String[][] values = {{"mobile", mobile}, {"utype", utype}, {"session_id", sessionId}, {"retailername", name},
                {"circlename", "Delhi"}, {"profile_status", "Y"}, {"p_status1", "1"}, {"p_status3", "1"},
                {"p_status4", "1"}, {"p_status5", "1"}};
        for (String[] value : values) {
            keys.add_spdata(context, value[0], value[1]);
        }
    }

    /** The activity that the manifest names for MAIN/LAUNCHER. */
    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> launcherActivity() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        return (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
    }

    /** Runs the main looper until the condition holds (the app's requests run on their own threads). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }

    /** Runs the main looper, moving its clock on 100 ms a round, until the condition holds (for what the app posts with a delay). */
    public static void idleWithClockUntil(BooleanSupplier condition) {
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The next screen that the app starts, waiting with the clock moving on. */
    public static Intent startedIntentWithClock() {
        Intent[] started = new Intent[1];
        idleWithClockUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits until the activity starts a screen; gives its intent. */
    public static Intent startedIntent(Activity from) {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the screen that an activity starts, checks its class and starts it. */
    public static <T extends Activity> T startedScreen(Activity from, Class<T> screen) {
        Intent started = startedIntent(from);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Waits for the screen that an activity starts and starts it, whatever its class. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startedScreen(Activity from) {
        Intent intent = startedIntent(from);
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a list to show, taps the row with a text and starts the screen it opens. */
    public static <T extends Activity> T startedScreenFromRow(Activity from, Class<T> screen, AdapterView<?> list, String text) {
        idleUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        clickRow(list, text);
        return startedScreen(from, screen);
    }

    /** A role's home -> Attendance -> the FOS ("") or the TL ("TL") button of the dialog. */
    public static Tab_attendance_summary attendanceTabs(Class<? extends Activity> home, String type) {
        Activity screen = Robolectric.buildActivity(home).setup().get();
        screen.findViewById(R.id.ll_attendance).performClick();
        ShadowDialog.getLatestDialog().findViewById(type.isEmpty() ? R.id.btn_fos : R.id.btn_tm).performClick();
        return startedScreen(screen, Tab_attendance_summary.class);
    }

    /** The texts of a list's rows, each row ended by "--". */
    public static String rows(AdapterView<?> list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(screen(list.getAdapter().getView(i, null, (ViewGroup) list))).append("--\n");
        }
        return out.toString();
    }

    /** The position of the list's row that shows the text. */
    public static int rowIndex(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (screen(list.getAdapter().getView(i, null, (ViewGroup) list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row with " + text + " in\n" + rows(list));
    }

    /** The list's row that shows the text. */
    public static View row(AdapterView<?> list, String text) {
        return list.getAdapter().getView(rowIndex(list, text), null, (ViewGroup) list);
    }

    /** The row of the screen's list or grid that shows the text, once the list is loaded. */
    public static View row(Activity screen, int listId, String text) {
        AdapterView<?> list = screen.findViewById(listId);
        idleUntil(() -> list.getAdapter() != null && list.isShown());
        return row(list, text);
    }

    /** Taps the row of the screen's list or grid that shows the text, once the list is loaded. */
    public static void clickRow(Activity screen, int listId, String text) {
        row(screen, listId, text);
        clickRow((AdapterView<?>) screen.findViewById(listId), text);
    }

    /** Taps the list's row that shows the text. */
    public static void clickRow(AdapterView<?> list, String text) {
        int i = rowIndex(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, (ViewGroup) list), i, i);
    }

    /** The calendar's cell of a day, after turning the calendar to the day's month. */
    public static TextView calendarCell(CalendarView calendar, Calendar day) {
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

    /** Sets a time on the picker dialog that the field opens. */
    public static void pickTime(Activity screen, int field, int hour, int minute) {
        screen.findViewById(field).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.timePicker);
        time.setHour(hour);
        time.setMinute(minute);
        picker.findViewById(R.id.date_time_set).performClick();
    }

    /** The text that a TextView of the screen shows. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text that a TextView of the dialog shows. */
    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Presses the positive button of the latest AlertDialog; gives its message. */
    public static String confirmAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Waits for the result dialog with this message (a list reload may show its spinner over it) and presses its OK. */
    public static void pressOk(String message) {
        Dialog[] found = new Dialog[1];
        idleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && screen(dialog.getWindow().getDecorView()).contains(message)) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        found[0].findViewById(R.id.tv_ok).performClick();
    }

    /** Signs the app out; then LoginActivity with the number typed asks for an OTP. */
    public static LoginActivity askForOtp(String mobile) {
        new SecureSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_mobile_number)).setText(mobile);
        login.findViewById(R.id.tv_generate_otp).performClick();
        return login;
    }

    /** The service's answer when the number asks for an OTP and is refused. */
    public static String otpRefusal(String mobile) {
        EditText field = askForOtp(mobile).findViewById(R.id.et_mobile_number);
        idleUntil(() -> field.getError() != null);
        return field.getError().toString();
    }

    /** Signs out, then in through LoginActivity and Enter_otp with the printed OTP; gives the screen Enter_otp starts. */
    public static Intent signIn(String mobile) {
        Enter_otp otp = startedScreen(askForOtp(mobile), Enter_otp.class);
        ((EditText) otp.findViewById(R.id.et_otp)).setText(printedOtp(mobile));
        otp.findViewById(R.id.tv_submit).performClick();
        return startedIntent(otp);
    }

    /** The device is at the data file's first shop, with location allowed. */
    public static void atFirstShop(Application app) {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.6315);
        here.setLongitude(77.2167);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * A signed-in Champ whose face (Alice's) this device holds, with the camera and location allowed: the
     * face engine's inner part is started behind the licence check.
     */
    public static void signedInChampWithFace(String mobile, String session, String name) {
        Application app = RuntimeEnvironment.getApplication();
        signedIn(app, mobile, "B", session, name);
        try {
            FaceImages.startEngine();
            VerID.shared.registerUserInImage(mobile, FaceImages.face(FaceImages.ALICE), false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        app.getSharedPreferences("temp_data", 0).edit().putString("mno", mobile).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA);
    }

    /** The visible texts and controls of a screen, one a line. */
    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0 || view instanceof EditText) {
                out.append(kind).append(": ").append(shown == null ? "" : shown)
                        .append(view instanceof Checkable && ((Checkable) view).isChecked() ? " [x]" : "").append('\n');
            }
        } else if (view.isClickable() && view.getContentDescription() != null) {
            out.append("button: ").append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
