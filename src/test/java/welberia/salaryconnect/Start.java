package welberia.salaryconnect;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the program as Android does, in Robolectric. It starts the web-service
 * stand-in, resolves the launcher activity from the manifest, launches it and prints what the
 * screen shows.
 */
public class Start {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Launch.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            System.out.println("web service stand-in: " + AppHost.startWebService());
            Activity activity = Robolectric.buildActivity(AppHost.launcherActivity()).setup().get();
            System.out.println("== " + activity.getClass().getSimpleName() + " ==");
            System.out.print(AppHost.screen(activity.getWindow().getDecorView()));
        }
    }
}
