/*
 * Drives the concern flow across roles by signing in as one user after another within the same
 * test. A Champ raises a concern, the TL replies in its chat, and the Champ reopens it to see the
 * reply; a shop replies with a camera photo. The helpers board, next, send and row from
 * MessagesTest sign in, open tiles, read result dialogs and find rows by text. Here listed, open
 * and chatRow wait for rows to appear in the concern list and in the chat thread. The web service
 * is started once for the class and keeps what one user sends so the next user can see it.
 */
package welberia.salaryconnect.activities.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.distributor.Home_distributor;
import welberia.salaryconnect.activities.fos.Home_fos;
import welberia.salaryconnect.activities.tm.Home_tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welberia.salaryconnect.activities.common.MessagesTest.board;
import static welberia.salaryconnect.activities.common.MessagesTest.next;
import static welberia.salaryconnect.activities.common.MessagesTest.row;
import static welberia.salaryconnect.activities.common.MessagesTest.send;

/** Queries and concerns: raise one, the thread, text and image replies with their status, through the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConcernsTest {

    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    // raise (type "Others", typed), the TL answers (text reply "Resolved"), the Champ sees the reply
    @Test
    public void champConcernIsAnsweredByHisTl() {
        // fosBoard signs in as the first field user and opens the board; the concerns tile leads
        // to the list, and its add button opens the form.
        Activity concerns = next(fosBoard(), R.id.ll_concerns);
        Activity raise = next(concerns, R.id.fb_addquery);
        Spinner types = raise.findViewById(R.id.sp_subject);
        // The subject spinner gets its adapter later, and selecting before that would have nothing
        // to select.
        AppHost.idleUntil(() -> types.getAdapter() != null);
        types.setSelection(5);
        ((EditText) raise.findViewById(R.id.et_type)).setText("Leave record");
        ((EditText) raise.findViewById(R.id.et_message)).setText("My leave on the 5th is not shown.");
        assertTrue(send(raise.findViewById(R.id.tv_submit)).contains("Your concern has been submitted"));

        // Signs in as the TL in the same test, so the concern raised above has to come back from
        // the web service to appear in his list.
        Activity chat = open(next(board(Home_tm.class, "9000000021", "D", "seed-session-tm", "Vikram Singh"), R.id.ll_concerns),
                "My leave on the 5th is not shown.");
        assertEquals("Concern:- Leave record", ((TextView) chat.findViewById(R.id.tv_head)).getText().toString());
        // The row shows the raiser's name, the one fosBoard signs in with.
        assertTrue(AppHost.screen(chatRow(chat, "My leave on the 5th is not shown.")).contains("Ravi Kumar"));
        ((EditText) chat.findViewById(R.id.et_message)).setText("Fixed, please check again.");
        chat.findViewById(R.id.iv_send).performClick();
        // Sending asks for confirmation; the positive button confirms it, and chatRow then waits
        // until the new text shows in the thread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        chatRow(chat, "Fixed, please check again.");

        // Back as the Champ with a fresh board and concern list, so the reply is loaded from the
        // web service again.
        Activity mine = next(fosBoard(), R.id.ll_concerns);
        chat = open(mine, "My leave on the 5th is not shown.");
        View reply = chatRow(chat, "Fixed, please check again.");
        assertTrue(AppHost.screen(reply).contains("Vikram Singh"));
        // The TL's reply is expected with its ll_my container at width 0, while the shop's own
        // photo below has ll_image_my at width 600.
        assertEquals(0, reply.findViewById(R.id.ll_my).getLayoutParams().width);
    }

    // Queries_concern: an empty concern is refused before sending
    @Test
    public void emptyConcernIsRefused() {
        Activity raise = next(next(fosBoard(), R.id.ll_concerns), R.id.fb_addquery);
        AppHost.idleUntil(() -> ((Spinner) raise.findViewById(R.id.sp_subject)).getAdapter() != null);
        // Kept so the test can prove afterwards that the tap opened no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        raise.findViewById(R.id.tv_submit).performClick();
        AppHost.idleUntil(() -> true);
        assertEquals("Enter Message", ((EditText) raise.findViewById(R.id.et_message)).getError().toString());
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    // the shop replies with a captioned photo and sets "In Progress"
    @Test
    public void shopRepliesWithAPhotoInProgress() {
        Activity concerns = next(board(Home_distributor.class, "9000000011", "C", "seed-session-shop-1", "Sharma Mobile Store"), R.id.ll_concerns);
        Activity chat = open(concerns, "My check-out was not marked two days ago.");
        // The row count before the reply, so the wait below can tell when exactly one more row
        // arrives and can find it at that index.
        int before = ((ListView) chat.findViewById(R.id.lv_complaints)).getAdapter().getCount();
        chat.findViewById(R.id.iv_camera).performClick();
        // The camera tap starts an activity for a result; its intent is fed back with RESULT_OK
        // and a bitmap under the data extra.
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_image).getVisibility());
        ((EditText) chat.findViewById(R.id.et_title)).setText("The register page");
        chat.findViewById(R.id.iv_save).performClick();
        // The prompt after saving is answered with its negative button, and the thread is then
        // expected to grow by exactly one row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ListView thread = chat.findViewById(R.id.lv_complaints);
        AppHost.idleUntil(() -> thread.getAdapter().getCount() == before + 1);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_chat).getVisibility());
        // populateItems lays out the list's rows, so getChildAt can reach the new row at the old
        // count.
        shadowOf(thread).populateItems();
        View photo = thread.getChildAt(before);
        assertEquals(600, photo.findViewById(R.id.ll_image_my).getLayoutParams().width);
        assertTrue(AppHost.screen(photo), AppHost.screen(photo).contains("The register page"));
    }

    private static Activity fosBoard() {
        return board(Home_fos.class, "9000000001", "B", "seed-session-fos-1", "Ravi Kumar");
    }

    /** The concern's row once the list has come. */
    private static View listed(Activity concerns, String text) {
        // Waits until the row appears, then looks it up again, because the condition's result
        // cannot return the view.
        AppHost.idleUntil(() -> row(concerns, text) != null);
        return row(concerns, text);
    }

    /** Taps the concern in the list and opens its chat. */
    private static Activity open(Activity concerns, String text) {
        View concern = listed(concerns, text);
        ListView list = concerns.findViewById(R.id.lv_messages);
        // The item click gets the row and its position among the list's children, and the intent
        // it starts is used to build Concern_chat.
        list.performItemClick(concern, list.indexOfChild(concern), 0);
        Intent started = shadowOf(concerns).getNextStartedActivity();
        Activity chat = Robolectric.buildActivity(Concern_chat.class, started).setup().get();
        // Waits until the thread shows the concern's own text, so callers get a chat whose history
        // has loaded.
        chatRow(chat, text);
        return chat;
    }

    /** The chat's row with the text, once the thread shows it. */
    private static View chatRow(Activity chat, String text) {
        // row searches the thread list by lv_complaints instead of the default message list.
        AppHost.idleUntil(() -> row(chat, R.id.lv_complaints, text) != null);
        return row(chat, R.id.lv_complaints, text);
    }
}
