/*
 * Drives MyFirebaseMessagingService with pushes shaped as the push service delivers them and
 * checks how each signed-in home reacts. Each push must add one tray notification. For a closed
 * home, the test opens it as a tap on that notification would, through LoginActivity, and expects
 * the tray to be empty afterwards. It then checks the alert or request list the home shows, and
 * opening the home again with no push must start nothing. For an open home, a push must add one
 * more dialog with its text, and confirming that dialog must open the matching list. A last test
 * checks that the boot broadcast starts the service, which stops itself without posting.
 */
package welberia.salaryconnect.firebase_classes;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.LoginActivity;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.activities.distributor.Home_distributor;
import welberia.salaryconnect.activities.fos.Home_fos;
import welberia.salaryconnect.activities.rm.Holiday_management_rm;
import welberia.salaryconnect.activities.rm.Home_rm;
import welberia.salaryconnect.activities.tm.Attendance_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welberia.salaryconnect.AppHost.confirmAlert;
import static welberia.salaryconnect.AppHost.rows;
import static welberia.salaryconnect.AppHost.signedInChampWithFace;
import static welberia.salaryconnect.AppHost.startedScreen;

/**
 * Pushes as the push service delivers them, while the home is closed (the flag prompts when it is next
 * created and the tray is cleared) and while it is open (the pushNotification dialog), for each home's flags.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    @Test
    public void fosHomePromptsForImageAttendanceAndLeaveAnswers() throws Exception {
        // Home_fos loads the face users on start: the engine's inner part is started (behind the licence check).
        signedInChampWithFace("9000000001", "seed-session-fos-1", "Ravi Kumar");
        // Each pair is a push text and the alert the home must show when next opened; the alert
        // wording differs from the push text.
        String[][] prompts = {{"Your Image Approved", "Image Approved by TL ,Now you are able to mark attendance."},
                {"Your Image Declined", "Image Declined by TL ,please add your image again."},
                {"Attendance Request Approved", "Your attendance request has been approved."},
                {"Attendance Request Declined", "Your attendance request has been declined."}};
        for (String[] prompt : prompts) {
            push(prompt[0]);
            ActivityController<Home_fos> home = home(Home_fos.class);
            assertEquals(prompt[1], alert());
            // The home is destroyed after each round, so the next push again finds it closed and
            // home() builds a fresh one.
            home.pause().stop().destroy();
        }
        push("Your Leave Request is approved");
        ActivityController<Home_fos> home = home(Home_fos.class);
        String leaves = "Leave Management: <small><font color=#00afc2>Leave requests</small>";
        // The fos list shows the record only after its tv_b2 tab is clicked; the shop lists pass 0
        // and are checked as opened.
        leaves(home.get(), leaves, "Sister's wedding", R.id.tv_b2);
        home.pause().stop().destroy();
        home = home(Home_fos.class);
        // With the tray empty, home() opens through the plain intent, and the home must start no
        // screen, so the earlier leave answer is acted on only once.
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        // This push reaches the open home, so it shows a dialog at once, and confirming the dialog
        // must open the leave list again.
        push("Your Leave Request is declined");
        assertEquals("Your Leave Request is declined", confirmAlert());
        leaves(home.get(), leaves, "Sister's wedding", R.id.tv_b2);
    }

    @Test
    public void shopHomeOpensLeaveAndAttendanceRequestsAndShowsTheHolidayAnswer() {
        AppHost.signedIn(app(), "9000000011", "C", "seed-session-shop-1", "Sharma Mobile Store");
        push("Leave Request from Suresh Patel");
        ActivityController<Home_distributor> home = home(Home_distributor.class);
        leaves(home.get(), "Attendance Management: <small><font color=#00afc2>Leave requests</small>", "Personal work", 0);
        home.pause().stop().destroy();
        // The leave list cleared its flag, so the next push opens its own list.
        push("Attendance Approval Request from Suresh Patel");
        home = home(Home_distributor.class);
        leaves(home.get(), "Attendance Management: <small><font color=#00afc2>Attendance requests</small>", "18:45", 0);
        home.pause().stop().destroy();
        push("Holiday Approved for 12/05");
        home = home(Home_distributor.class);
        // A holiday answer only prompts, with wording of its own.
        assertEquals("Holiday Approved by RM .", alert());
        home.pause().stop().destroy();
        push("Holiday Declined for 12/05");
        home = home(Home_distributor.class);
        assertEquals("Holiday Declined by RM .", alert());
        // The home that showed the holiday alert must not also have started a list.
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        // paused and resumed, the open home still shows one prompt a push
        home.pause().resume();
        // Counting before and after, instead of expecting one, keeps the check right whatever
        // dialogs with this text the home showed earlier: 0 before the push must become 1 after
        // it.
        long shown = prompts(home.get(), "Attendance Approval Request from Suresh Patel");
        push("Attendance Approval Request from Suresh Patel");
        assertEquals(shown + 1, prompts(home.get(), "Attendance Approval Request from Suresh Patel"));
        assertEquals("Attendance Approval Request from Suresh Patel", confirmAlert());
        leaves(home.get(), "Attendance Management: <small><font color=#00afc2>Attendance requests</small>", "18:45", 0);
    }

    @Test
    public void rmHomeOpensHolidayApprovalsAndTheImageCountShowsOnApprovals() {
        AppHost.signedIn(app(), "9000000031", "E", "seed-session-rm", "Neha Verma");
        // The extra pair rides on the push as a string extra; the home must not react at once, and
        // the count of 2 must appear on the approvals screen.
        push("2 image requests wait for approval", "reqcount_image", "2");
        ActivityController<Home_rm> home = home(Home_rm.class);
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        home.get().findViewById(R.id.ll_attendancemanagement).performClick();
        Attendance_management approvals = startedScreen(home.get(), Attendance_management.class);
        // isShown is true only when the count view and all its ancestors are visible.
        assertTrue(approvals.findViewById(R.id.ll_count).isShown());
        assertEquals("2", ((TextView) approvals.findViewById(R.id.tv_requestcount)).getText().toString());
        home.pause().stop().destroy();

        push("Holiday Approval request from Gupta Telecom");
        home = home(Home_rm.class);
        holidays(home.get());
        home.pause().stop().destroy();
        home = home(Home_rm.class);
        // As with the other homes, the holiday request is acted on at one opening only.
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        home.pause().resume();
        long shown = prompts(home.get(), "Holiday Approval request from Gupta Telecom");
        push("Holiday Approval request from Gupta Telecom");
        assertEquals(shown + 1, prompts(home.get(), "Holiday Approval request from Gupta Telecom"));
        assertEquals("Holiday Approval request from Gupta Telecom", confirmAlert());
        holidays(home.get());
    }

    @Test
    public void bootStartsTheMessagingService() {
        // The broadcast is delivered through the main looper, so the looper is idled before the
        // started service is looked up.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MyFirebaseMessagingService.class.getName(), started.getComponent().getClassName());
        ServiceController<MyFirebaseMessagingService> service =
                Robolectric.buildService(MyFirebaseMessagingService.class, started).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, tray());
    }

    /** A push as the push service delivers it: the data become the string extras of its intent. */
    private static void push(String message, String... data) {
        // The tray is counted first because every push, whether the home is open or closed, must
        // add exactly one notification.
        int before = tray();
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message", message);
        // data holds keys and values in turn, so ("reqcount_image", "2") becomes one string extra;
        // an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // A new service instance is created for each push and handed the intent through
        // onStartCommand.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // Idling lets any work posted to the main looper finish before the tray is counted again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, tray());
    }

    /** The home as a tap on the (first) notification, or else the launcher, opens it; the tray is cleared on resume. */
    private static <T extends Activity> ActivityController<T> home(Class<T> type) {
        StatusBarNotification[] shown = manager().getActiveNotifications();
        // Only the first active notification is tapped, and getSavedIntent gives the intent its
        // PendingIntent wraps; with the tray empty, an empty intent opens LoginActivity as the
        // launcher would.
        Intent tap = shown.length == 0 ? new Intent() : shadowOf(shown[0].getNotification().contentIntent).getSavedIntent();
        // LoginActivity must forward to the home; the intent it starts is checked against type and
        // then used to build the home.
        Intent started = shadowOf(Robolectric.buildActivity(LoginActivity.class, tap).setup().get()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        ActivityController<T> home = Robolectric.buildActivity(type, started).setup();
        // Resuming the home must have cleared every notification.
        assertEquals(0, tray());
        return home;
    }

    /** How many dialogs that the screen has shown so far carry the message. */
    private static long prompts(Activity screen, String message) {
        // A dialog counts for the screen when its context wraps that activity, so dialogs of other
        // screens are skipped; the text of the dialog's whole decor view is then searched for the
        // message.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> ((ContextWrapper) dialog.getContext()).getBaseContext() == screen
                && AppHost.screen(dialog.getWindow().getDecorView()).contains(message)).count();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager manager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static int tray() {
        return manager().getActiveNotifications().length;
    }

    private static String alert() {
        // The message of the newest AlertDialog, whichever screen showed it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The request list the home opened, with its heading, showing a record of the stand-in. */
    private static void leaves(Activity home, String heading, String record, int tab) {
        Messages_list list = startedScreen(home, Messages_list.class);
        assertEquals(heading, list.getIntent().getStringExtra("heading"));
        if (tab != 0) {
            list.findViewById(tab).performClick();
        }
        ListView rows = list.findViewById(R.id.lv_messages);
        // The rows are filled after the list opens, so the check waits until the list has an
        // adapter and some row text contains record; the adapter is tested first so the rows are
        // read only once it exists.
        AppHost.idleUntil(() -> rows.getAdapter() != null && rows(rows).contains(record));
    }

    private static void holidays(Home_rm home) {
        Holiday_management_rm holidays = startedScreen(home, Holiday_management_rm.class);
        assertEquals("Holiday management", holidays.tv_head.getText().toString());
        ListView rows = holidays.findViewById(R.id.lv_messages);
        // Waits in the same way until a row contains the expected holiday record.
        AppHost.idleUntil(() -> rows.getAdapter() != null && rows(rows).contains("Shop renovation"));
    }
}
