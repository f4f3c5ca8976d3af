package welberia.salaryconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

import webservice.SalaryConnectServer;
import welberia.salaryconnect.activities.common.BaseActivity;

import static org.robolectric.Shadows.shadowOf;

/** What the app needs from its host in Robolectric: the web-service stand-in, the launcher, the screen. */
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
