/*
 * Tests the message board for several roles; each test signs in as one user after another through
 * AppHost.signedIn and reaches screens by tapping tiles. Robolectric only records the activities a
 * tap starts, so next() reads the started intent and builds that activity itself. list() and row()
 * then wait for the message list and search it by text. Sending goes through send(), which waits
 * for a new dialog that has a tv_heading view and returns that dialog's screen text. The static
 * helpers board, next, row and send are also used by ConcernsTest.
 */
package welberia.salaryconnect.activities.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.distributor.Home_distributor;
import welberia.salaryconnect.activities.fos.Home_fos;
import welberia.salaryconnect.activities.rm.Home_rm;
import welberia.salaryconnect.activities.tm.Home_tm;
import welberia.salaryconnect.activities.zm.Home_zm;
import welberia.salaryconnect.utils.KeyPairBoolData;
import welberia.salaryconnect.utils.MultiSpinnerSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welberia.salaryconnect.AppHost.text;

/** Message board, "Message for me", alerts and created messages, role by role, through the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @BeforeClass
    public static void webService() {
        // Runs once per class, before any board is built.
        AppHost.startWebService();
    }

    @Test
    public void boardTilesFollowTheRole() {
        Activity board = board(Home_fos.class, "9000000001", "B", "seed-session-fos-1", "Ravi Kumar");
        // For the field user the create tile is hidden, while the concerns and attendance-alert
        // tiles show and tv6 and tv5 carry this role's labels.
        assertFalse(shown(board, R.id.ll_createmessage));
        assertTrue(shown(board, R.id.ll_concerns) && shown(board, R.id.ll_attendancealert));
        assertEquals("Appreciations", text(board, R.id.tv6));
        assertEquals("Cautions", text(board, R.id.tv5));

        // The shop's board reuses the tv5 label for birthday alerts, and the attendance and leave
        // tiles count as hidden.
        board = board(Home_distributor.class, "9000000011", "C", "seed-session-shop-1", "Sharma Mobile Store");
        assertTrue(shown(board, R.id.ll_createmessage) && shown(board, R.id.ll_concerns) && shown(board, R.id.ll_birthdayalert));
        assertFalse(shown(board, R.id.ll_attendancealert) || shown(board, R.id.ll_leaverequest));
        assertEquals("Birthday alerts", text(board, R.id.tv5));

        board = board(Home_rm.class, "9000000031", "E", "seed-session-rm", "Neha Verma");
        assertTrue(shown(board, R.id.ll_createmessage) && shown(board, R.id.ll_messageforme));
        assertFalse(shown(board, R.id.ll_concerns));
    }

    // create message to chosen Champs (MultiSpinnerSearch); the Champ reads it
    @Test
    public void shopMessageToAChosenChampTurnsReadWhenOpened() {
        Activity board = board(Home_distributor.class, "9000000011", "C", "seed-session-shop-1", "Sharma Mobile Store");
        Activity create = next(board, R.id.ll_createmessage);
        MultiSpinnerSearch champs = create.findViewById(R.id.searchMultiSpinnerUnlimited);
        // The picker becomes visible once the Champ list has loaded, and choosing before that
        // would find no items.
        AppHost.idleUntil(() -> champs.getVisibility() == View.VISIBLE);
        // Names in this picker take the form name:mobile, unlike the name/- mobile form in the RM
        // picker below.
        choose(champs, "Ravi Kumar:9000000001");
        ((EditText) create.findViewById(R.id.et_message)).setText("Stock count tomorrow at 9.");
        assertTrue(send(create.findViewById(R.id.tv_send)).contains("Message sent to 1 member(s)"));

        Messages_list inbox = inbox(Home_fos.class, "9000000001", "B", "seed-session-fos-1", "Ravi Kumar");
        View row = row(inbox, "Stock count tomorrow at 9.");
        // Before the row is opened, its ll_view marker is shown.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_view).getVisibility());
        assertTrue(AppHost.screen(row).contains("Initiated by:- Sharma Mobile Store"));
        ListView list = inbox.findViewById(R.id.lv_messages);
        // Opening the row shows ll_viewed at once; the wait on the activity's statusMessage field
        // then holds off until it is set, before the inbox is built again.
        list.performItemClick(row, list.indexOfChild(row), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_viewed).getVisibility());
        AppHost.idleUntil(() -> inbox.statusMessage != null);

        // A freshly built inbox loads again, and it must show the viewed marker with ll_view
        // invisible.
        row = row(inbox(Home_fos.class, "9000000001", "B", "seed-session-fos-1", "Ravi Kumar"), "Stock count tomorrow at 9.");
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_viewed).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ll_view).getVisibility());
        // Suresh was not chosen
        assertNull(row(inbox(Home_fos.class, "9000000002", "B", "seed-session-fos-2", "Suresh Patel"), "Stock count tomorrow at 9."));
    }

    @Test
    public void champSeesAppreciationsAndCautionsApart() {
        Activity board = board(Home_fos.class, "9000000001", "B", "seed-session-fos-1", "Ravi Kumar");
        // For this role the ll_attendancealert tile opens appreciations and ll_birthdayalert opens
        // cautions, matching the labels checked above, and each list must hold only its own kind.
        Messages_list appreciations = list(next(board, R.id.ll_attendancealert));
        assertNotNull(row(appreciations, "Great sales last week, keep it up!"));
        assertNull(row(appreciations, "You were late more than once this month."));
        Messages_list cautions = list(next(board, R.id.ll_birthdayalert));
        assertNotNull(row(cautions, "You were late more than once this month."));
        assertNull(row(cautions, "Great sales last week, keep it up!"));
    }

    // birthday alert -> wishes reach the Champ
    @Test
    public void tlWishesAChampWhoseBirthdayIsNear() {
        Activity board = board(Home_tm.class, "9000000021", "D", "seed-session-tm", "Vikram Singh");
        // The TL's birthday-alert list shows Champs by name and mobile number, and tapping a row
        // opens a wish dialog.
        Messages_list alerts = list(next(board, R.id.ll_birthdayalert));
        View suresh = row(alerts, "Suresh Patel");
        assertTrue(AppHost.screen(suresh).contains("9000000002"));
        ListView list = alerts.findViewById(R.id.lv_messages);
        list.performItemClick(suresh, list.indexOfChild(suresh), 0);
        Dialog wish = ShadowDialog.getLatestDialog();
        EditText message = wish.findViewById(R.id.et_message);
        assertEquals("Happy Birthday", message.getHint().toString());
        ((Spinner) wish.findViewById(R.id.sp_type)).setSelection(1);
        message.setText("Many happy returns, Suresh!");
        // A successful wish shows a result dialog reading Success!! and closes the wish dialog;
        // the wish is then expected in Suresh's appreciations, initiated by the TL.
        assertTrue(send(wish.findViewById(R.id.ll_submit)).contains("Success!!"));
        assertFalse(wish.isShowing());

        Messages_list appreciations = list(next(board(Home_fos.class, "9000000002", "B", "seed-session-fos-2", "Suresh Patel"), R.id.ll_attendancealert));
        assertTrue(AppHost.screen(row(appreciations, "Many happy returns, Suresh!")).contains("Initiated by:- Vikram Singh"));
    }

    // create message (Create_message_tm) to all Champs
    @Test
    public void zmMessageToAllChampsReachesEach() {
        Activity board = board(Home_zm.class, "9000000041", "F", "seed-session-zm", "Arjun Mehta");
        Activity create = next(board, R.id.ll_createmessage);
        ((Spinner) create.findViewById(R.id.sp_sendtype)).setSelection(1);
        ((EditText) create.findViewById(R.id.et_message)).setText("Zone review on Monday.");
        // The result counts three receivers; Suresh's inbox is checked as one of them.
        assertTrue(send(create.findViewById(R.id.tv_send)).contains("Message sent to 3 member(s)"));
        assertNotNull(row(inbox(Home_fos.class, "9000000002", "B", "seed-session-fos-2", "Suresh Patel"), "Zone review on Monday."));
    }

    // create message (Create_message_rm) to one chosen Champ of a TL's shop
    @Test
    public void rmMessageToAChosenChampReachesHimOnly() {
        Activity create = next(board(Home_rm.class, "9000000031", "E", "seed-session-rm", "Neha Verma"), R.id.ll_createmessage);
        ((Spinner) create.findViewById(R.id.sp_sendtype)).setSelection(3, false);
        MultiSpinnerSearch people = create.findViewById(R.id.searchMultiSpinnerUnlimited);
        // items() opens and then dismisses the picker dialog on each poll, so this wait keeps
        // going until Ravi is offered.
        AppHost.idleUntil(() -> people.getVisibility() == View.VISIBLE && items(people).contains("Ravi Kumar/- 9000000001"));
        choose(people, "Ravi Kumar/- 9000000001");
        ((EditText) create.findViewById(R.id.et_message)).setText("Well done on the audit.");
        assertTrue(send(create.findViewById(R.id.tv_send)).contains("Message sent to 1 member(s)"));
        assertNotNull(row(inbox(Home_fos.class, "9000000001", "B", "seed-session-fos-1", "Ravi Kumar"), "Well done on the audit."));
        assertNull(row(inbox(Home_fos.class, "9000000002", "B", "seed-session-fos-2", "Suresh Patel"), "Well done on the audit."));
    }

    // Create_message_rm: "Individual" with no one chosen is refused before sending
    @Test
    public void rmIndividualMessageWithNoReceiverIsRefused() {
        Activity create = next(board(Home_rm.class, "9000000031", "E", "seed-session-rm", "Neha Verma"), R.id.ll_createmessage);
        ((Spinner) create.findViewById(R.id.sp_sendtype)).setSelection(3, false);
        MultiSpinnerSearch people = create.findViewById(R.id.searchMultiSpinnerUnlimited);
        // Waits only until anyone is offered, then sends with nobody ticked.
        AppHost.idleUntil(() -> people.getVisibility() == View.VISIBLE && !items(people).isEmpty());
        EditText message = create.findViewById(R.id.et_message);
        message.setText("Nobody gets this.");
        Dialog before = ShadowDialog.getLatestDialog();
        create.findViewById(R.id.tv_send).performClick();
        AppHost.idleUntil(() -> true);
        // The refusal shows a toast, opens no new dialog and keeps the typed text.
        assertEquals("Select Receiver", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertEquals("Nobody gets this.", message.getText().toString());
    }

    // Create_message_distributor and Send_message: an empty message is refused
    @Test
    public void emptyMessageIsRefused() {
        Activity create = next(board(Home_distributor.class, "9000000011", "C", "seed-session-shop-1", "Sharma Mobile Store"), R.id.ll_createmessage);
        MultiSpinnerSearch champs = create.findViewById(R.id.searchMultiSpinnerUnlimited);
        AppHost.idleUntil(() -> champs.getVisibility() == View.VISIBLE);
        choose(champs, "Suresh Patel:9000000002");
        Dialog before = ShadowDialog.getLatestDialog();
        create.findViewById(R.id.tv_send).performClick();
        AppHost.idleUntil(() -> true);
        // Empty text is refused with an error on the message field even though a receiver is
        // ticked.
        assertEquals("Fill Message", ((EditText) create.findViewById(R.id.et_message)).getError().toString());
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    // ---- helpers ------------------------------------------------------------------------

    /** Signs in as the user, opens the role's home and its message board tile. */
    static Activity board(Class<? extends Activity> home, String mobile, String utype, String session, String name) {
        AppHost.signedIn(RuntimeEnvironment.getApplication(), mobile, utype, session, name);
        // created only: Home_fos starts the face engine's user loader in onStart
        return next(Robolectric.buildActivity(home).create().get(), R.id.ll_messageboard);
    }

    private static Messages_list inbox(Class<? extends Activity> home, String mobile, String utype, String session, String name) {
        // Opens the message-for-me tile of the user's board and waits for its list to load or
        // fail.
        return list(next(board(home, mobile, utype, session, name), R.id.ll_messageforme));
    }

    /** Clicks a view of the screen and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, int id) {
        // Each call to getNextStartedActivity removes one recorded intent, so this loop drains
        // what the screen started on its own; the intent read after the click is then the click's
        // own.
        while (shadowOf(from).getNextStartedActivity() != null) {
            // what the screen opened by itself
        }
        from.findViewById(id).performClick();
        // Null here means the click started nothing, and the lookup below then fails with a
        // NullPointerException.
        Intent started = shadowOf(from).getNextStartedActivity();
        try {
            // The class is looked up by the component name so the caller gets the concrete
            // activity type, and setup runs create through resume with the intent attached.
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(started.getComponent().getClassName()), started).setup().get();
        } catch (ClassNotFoundException e) {
            // A class name that cannot be found fails the test as an assertion error.
            throw new AssertionError(e);
        }
    }

    /** Waits until the list has its rows or its error. */
    private static Messages_list list(Activity screen) {
        // The cast fails if the screen that was opened is not a Messages_list.
        Messages_list list = (Messages_list) screen;
        // Either an adapter or a non-empty error text ends the wait, so an empty or failed load
        // also returns, and row() then gives null.
        AppHost.idleUntil(() -> ((ListView) list.findViewById(R.id.lv_messages)).getAdapter() != null
                || ((TextView) list.findViewById(R.id.tv_error)).length() > 0);
        return list;
    }

    static View row(Activity screen, String text) {
        return row(screen, R.id.lv_messages, text);
    }

    /** The row of the list that shows the text, or null. */
    static View row(Activity screen, int listId, String text) {
        ListView list = screen.findViewById(listId);
        // No adapter means nothing has loaded yet; returning null lets callers use this inside
        // idleUntil polls.
        if (list.getAdapter() == null) {
            return null;
        }
        // populateItems makes the list create its child rows, which a ListView lacks before
        // layout.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first match wins, and the match is by substring, so a short text also finds a
            // row that contains it within a longer line.
            if (holds(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean holds(View view, String text) {
        // Depth-first: a TextView matches by substring, and a group matches if any of its
        // descendants does.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Shown: visible and not collapsed to no size. */
    private static boolean shown(Activity screen, int id) {
        View view = screen.findViewById(id);
        // A tile collapsed to a zero layout height counts as hidden even when its visibility is
        // VISIBLE.
        return view.getVisibility() == View.VISIBLE && view.getLayoutParams().height != 0;
    }

    /** The names the people picker offers. */
    private static String items(MultiSpinnerSearch picker) {
        // Each call opens a new picker dialog and dismisses it at the end, so this can be polled
        // inside idleUntil without leaving dialogs open.
        picker.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StringBuilder names = new StringBuilder();
        // find walks the dialog's view tree down to its first ListView.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Names are joined one per line, so callers' contains() checks match a whole name or
            // any part of one.
            names.append(((KeyPairBoolData) list.getAdapter().getItem(i)).getName()).append('\n');
        }
        dialog.dismiss();
        return names.toString();
    }

    /** Opens the people picker, ticks the one named and closes it with OK. */
    private static void choose(MultiSpinnerSearch picker, String name) {
        picker.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((KeyPairBoolData) list.getAdapter().getItem(i)).getName().equals(name)) {
                // Every item whose name equals the given one exactly is clicked, which ticks it;
                // if no name matches, nothing is ticked and the wait below is not met.
                list.performItemClick(null, i, i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the spinner's shown text equals the chosen name, which shows that OK has
        // applied the choice.
        AppHost.idleUntil(() -> ((TextView) picker.getSelectedView().findViewById(R.id.listTextViewSpinner)).getText().toString().equals(name));
    }

    private static <V extends View> V find(View view, Class<V> type) {
        // Depth-first search that returns the first view of the type, or null if there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks send and gives the text of the result dialog that the answer brings. */
    static String send(View button) {
        // The dialog shown before the click is kept so that the wait accepts only a newer one.
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        String[] shown = new String[1];
        AppHost.idleUntil(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // The assignment inside the condition captures the dialog's text while the check runs;
            // shown is an array because a lambda can only change an element of a variable it
            // captures, not the variable itself.
            return latest != before && latest != null && latest.findViewById(R.id.tv_heading) != null
                    && (shown[0] = AppHost.screen(latest.getWindow().getDecorView())) != null;
        });
        // Returns the captured text; callers check it with contains().
        return shown[0];
    }
}
