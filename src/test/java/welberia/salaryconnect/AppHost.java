package welberia.salaryconnect;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

import webservice.SalaryConnectServer;

import static org.robolectric.Shadows.shadowOf;

/** What the app needs from its host in Robolectric: the web-service stand-in, the launcher, the screen. */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the web-service stand-in on a free port of this machine and points the app at it (once a JVM). */
    public static synchronized String startWebService() {
        if (System.getProperty("salaryconnect.url") == null) {
            String url = SalaryConnectServer.start(0);
            System.setProperty("salaryconnect.url", url);
            System.setProperty("salaryconnect.store", url + "StorePage?id=");
        }
        return System.getProperty("salaryconnect.url");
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
