/*
 * Exercises the screens' shared frame from a shop home built after a seeded sign-in: FAQ, terms,
 * helpdesk dialog, logout, the home icon, the store update prompt, the offline notice and an
 * expired session. Each test gets its home through home(), which calls AppHost.signedIn with one
 * fixed mobile number, user type and name plus the given session, then builds Home_distributor.
 * Robolectric only records the activities a tap starts, so tests take the started intent with
 * startedIntentWithClock and build the target activity from it. They then wait with
 * idleWithClockUntil until the content that arrives later is on screen.
 */
package welberia.salaryconnect.activities.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.distributor.Home_distributor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welberia.salaryconnect.AppHost.idleWithClockUntil;
import static welberia.salaryconnect.AppHost.startedIntentWithClock;

/** Jobs 5-12 through the screens' common frame (BaseActivity), on the shop's home. */
@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

    @BeforeClass
    public static void webService() {
        // Runs once per class, before any home is built.
        AppHost.startWebService();
    }

    @Test
    public void faqListsTheQuestionsForTheRole() {
        home("seed-session-shop-1").findViewById(R.id.ll_faqs).performClick();
        // The FAQ screen is built from the intent the home tile started, so it gets whatever
        // extras the home put in it.
        Faq faq = Robolectric.buildActivity(Faq.class, startedIntentWithClock()).setup().get();
        ExpandableListView list = faq.findViewById(R.id.faq_list);
        // Waits until an adapter is attached, since the groups cannot be read before that.
        idleWithClockUntil(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter questions = list.getExpandableListAdapter();
        assertEquals(3, questions.getGroupCount()); // two for everyone and one for shops; none for FOS/TM only
        assertTrue(((String) questions.getGroup(2)).endsWith("How do I activate a team member?"));
        // getChildView with a null convertView builds a fresh row for the first answer of the
        // first question.
        TextView answer = (TextView) questions.getChildView(0, 0, true, null, list);
        assertEquals("Ans. Enter your registered mobile number and the OTP sent to it.", answer.getText().toString());
    }

    @Test
    public void termsShowTheWholeText() {
        home("seed-session-shop-1").findViewById(R.id.ll_terms).performClick();
        T_and_c terms = Robolectric.buildActivity(T_and_c.class, startedIntentWithClock()).setup().get();
        TextView text = terms.findViewById(R.id.tv_tc);
        // The terms text comes in later, so the test waits until the view is no longer empty.
        idleWithClockUntil(() -> text.length() > 0);
        assertTrue(text.getText().toString().startsWith("SalaryConnect records attendance"));
        assertTrue(text.getText().toString().contains("Do not share your OTP with anyone."));
    }

    @Test
    public void helpdeskDialsAndMails() {
        home("seed-session-shop-1").findViewById(R.id.ll_helpdesk).performClick();
        Dialog helpdesk = ShadowDialog.getLatestDialog();
        helpdesk.findViewById(R.id.tv_number1).performClick();
        // The intent started by the number tap must be a dial intent whose data is a tel: URI
        // holding the number as shown.
        Intent dial = startedIntentWithClock();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+91 5550100000", dial.getData().toString());
        helpdesk.findViewById(R.id.tv_email1).performClick();
        // The mail tap's intent carries the SEND intent as its EXTRA_INTENT extra, as a chooser
        // intent does, so the inner one is read.
        Intent mail = startedIntentWithClock().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@helpdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        helpdesk.findViewById(R.id.cross).performClick();
        assertFalse(helpdesk.isShowing());
    }

    @Test
    public void logoutClearsTheSessionAndTheNextStartAsksToSignIn() {
        Home_distributor home = home("seed-session-shop-1");
        shadowOf(home).clickMenuItem(R.id.action_logout);
        // Logout asks first, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), startedIntentWithClock().getComponent().getClassName());
        // Logout must blank the stored session id; get_spdata reads it back through the home
        // activity.
        assertEquals("", BaseActivity.get_spdata(home, "session_id"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idles the main looper so that any start the login screen queued would be recorded; with
        // the session blank, none is expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void homeButtonGoesBackToTheRoleHome() {
        home("seed-session-shop-1").findViewById(R.id.ll_terms).performClick();
        T_and_c terms = Robolectric.buildActivity(T_and_c.class, startedIntentWithClock()).setup().get();
        terms.findViewById(R.id.iv_home).performClick();
        assertEquals(Home_distributor.class.getName(), startedIntentWithClock().getComponent().getClassName());
    }

    @Test
    public void updatePromptWhenTheStoreShowsAnotherVersion() {
        // Gives the installed package a version name that differs from the one the update message
        // below reports as 1.0.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
        home("seed-session-shop-1");
        // The prompt appears only after the version check answers, so the test waits for it.
        idleWithClockUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Latest Version of app is 1.0 Update your app for better experience .", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=welberia.salaryconnect", startedIntentWithClock().getData().toString());
    }

    @Test
    public void offlineWarning() {
        // A null active network makes the device look offline; the login screen is then expected
        // to show an alert with this title, and the home a dialog with the tv_message text.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        home("seed-session-shop-1");
        assertEquals("We can not detect any internet connectivity. Please check your internet connection and try again.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void expiredSessionLogsOut() {
        // With the session named expired-session, the home is expected to send the user to sign in
        // and to blank the stored mobile number.
        Home_distributor home = home("expired-session");
        assertEquals(LoginActivity.class.getName(), startedIntentWithClock().getComponent().getClassName());
        assertEquals("", BaseActivity.get_spdata(home, "mobile"));
    }

    /**
     * Seeds the stored sign-in with the given session and builds the shop home fully, since setup
     * runs create, start and resume.
     */
    private static Home_distributor home(String session) {
        AppHost.signedIn(RuntimeEnvironment.getApplication(), "9000000011", "C", session, "Sharma Mobile Store");
        return Robolectric.buildActivity(Home_distributor.class).setup().get();
    }
}
