/*
 * Drives a TL's shop management from Home_tm's team tile. It covers adding a shop from the phone
 * book, setting its time and place, adding, activating, renaming and deactivating Champs,
 * deactivating and reactivating a shop, and who can then sign in. Contacts is a content provider
 * that answers every contacts query with one contact and one number. Before each test the TL
 * session is stored and a GPS fix is simulated, and the timing screen's map centres on that fix.
 * The local signIn helper checks a sign-in outcome and then writes the TL session back, so later
 * steps act as the TL again.
 */
package welberia.salaryconnect.activities.tm;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import welberia.salaryconnect.AppHost;
import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.Distributor_profile;
import welberia.salaryconnect.activities.common.Profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static welberia.salaryconnect.AppHost.clickRow;
import static welberia.salaryconnect.AppHost.confirmAlert;
import static welberia.salaryconnect.AppHost.otpRefusal;
import static welberia.salaryconnect.AppHost.pickTime;
import static welberia.salaryconnect.AppHost.pressOk;
import static welberia.salaryconnect.AppHost.row;
import static welberia.salaryconnect.AppHost.startedIntent;
import static welberia.salaryconnect.AppHost.startedScreen;
import static welberia.salaryconnect.AppHost.text;

/** A TL's shops and Champs, from the "Shop" tile of Home_tm, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Distributor_listTest {

    /** The phone book: one contact, Verma Electronics, +91 90000 00071. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The phone-number query goes to a URI whose path contains "phones". Any other query
            // is treated as the contact lookup and gets the same single contact.
            if (uri.getPath().contains("phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                phones.addRow(new Object[]{"+91 90000 00071"});
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            // The id "7" matches the contact URI the test hands back as the picker's result.
            contact.addRow(new Object[]{"7", "Verma Electronics", "1"});
            return contact;
        }

        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as created; the write operations below do
            // nothing and return null or 0.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @BeforeClass
    public static void webService() {
        AppHost.startWebService();
    }

    /** The TL is signed in and the device has a GPS fix near Connaught Place. */
    @Before
    public void signedInTl() {
        Context app = RuntimeEnvironment.getApplication();
        AppHost.signedIn(app, "9000000021", "D", "seed-session-tm", "Vikram Singh");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled, then a fix with 5 m accuracy stamped with the current time
        // is delivered to LocationManager.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.6448);
        here.setLongitude(77.2167);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
    }

    /** A shop from the phone book, its time and place, two Champs (an empty name and a short number refused); the approved one signs in. */
    @Test
    public void newShopGetsTimePlaceAndTwoChampsOneApprovedSignsIn() {
        // Registers Contacts under the contacts authority, so the phone-book lookup after the pick
        // is answered by it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        Distributor_list shops = shopTile();
        shops.findViewById(R.id.fb_add_distributor).performClick();
        // The target type of startedScreen comes from the variable it is assigned to, here the
        // add-shop form.
        Add_distributor add = startedScreen(shops);
        add.findViewById(R.id.iv_phonebook).performClick();
        // The picker result is delivered by hand: RESULT_OK with the contact URI ending in 7.
        shadowOf(add).receiveResult(startedIntent(add), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The form keeps only the last ten digits: "+91 90000 00071" becomes "9000000071".
        assertEquals("9000000071", text(add, R.id.et_mobile));
        type(add, R.id.et_name, "Verma Electronics");
        add.findViewById(R.id.tv_submit).performClick();
        // The OK of the added dialog starts the timing screen, which is built next.
        pressOk("Verma Electronics has been added and is pending activation");

        Add_distributor_timing timing = startedScreen(add);
        // Waits until the map is centred on the simulated fix.
        AppHost.idleUntil(() -> AppHost.screen(timing.getWindow().getDecorView()).contains("Map centre 28.64480, 77.21670"));
        setTimes(timing, 9, 18);
        pressOk("Verma Electronics has been activated");
        // The result extra joins open and close time as "HH : MM/HH : MM"; hours 9 and 18 give "09
        // : 00/18 : 00".
        assertEquals("09 : 00/18 : 00", shadowOf(timing).getResultIntent().getStringExtra("time"));

        shops = shopTile();
        clickRow(shops, R.id.gv_bakery, "Verma Electronics");
        Intent shop = startedIntent(shops);
        // The shop's saved latitude is that of the device fix, passed on as a string.
        assertEquals("28.6448", shop.getStringExtra("Latitude"));
        Distributor_withfos page = Robolectric.buildActivity(Distributor_withfos.class, shop).setup().get();
        // The new shop has no Champs yet, so its page shows "No record found".
        AppHost.idleUntil(() -> text(page, R.id.tv_error).equals("No record found"));
        // Times loaded with the shop appear without spaces, unlike the "09 : 00" form of the
        // timing result.
        assertEquals("09:00 18:00", text(page, R.id.tv_opentime) + " " + text(page, R.id.tv_closetime));
        page.findViewById(R.id.fb_addfos).performClick();
        Add_fos champ = startedScreen(page);
        // A nine-digit mobile and no name: one submit sets both field errors.
        type(champ, R.id.et_mobile, "900000007");
        type(champ, R.id.et_basicsalary, "10000");
        champ.findViewById(R.id.tv_submit).performClick();
        assertEquals("Add Champ name", ((EditText) champ.findViewById(R.id.et_name)).getError().toString());
        assertEquals("Invalid mobile number", ((EditText) champ.findViewById(R.id.et_mobile)).getError().toString());
        // Each addChamp overwrites the whole form and waits for the pending-activation dialog of
        // that name.
        addChamp(champ, "Mohan Lal", "9000000072");
        addChamp(champ, "Sohan Lal", "9000000073");

        // The Champ cannot sign in before activation.
        signIn("9000000072", "Your account is not activated yet");
        Distributor_withfos champs = Robolectric.buildActivity(Distributor_withfos.class, shop).setup().get();
        // Both Champs are listed; only the first is then activated.
        row(champs, R.id.lv_fos, "Sohan Lal");
        clickRow(champs, R.id.lv_fos, "Mohan Lal");
        assertEquals("This Champ is not activated yet. Do you want to activate now ?", confirmAlert());
        pressOk("Mohan Lal has been activated");
        // null means the sign-in must succeed, ending on Profile.
        signIn("9000000072", null);
    }

    /** The shop long-pressed or tapped after a search is the one acted on. */
    @Test
    public void shopFoundBySearchIsDeactivatedAndActivatedAgain() {
        Distributor_list shops = shopTile();
        type(shops, R.id.et_search, "gupta");
        View gupta = row(shops, R.id.gv_bakery, "Gupta Telecom");
        AdapterView<?> grid = shops.findViewById(R.id.gv_bakery);
        // The row's view is passed with position 0; with the "gupta" search, the grid shows that
        // one shop.
        grid.getOnItemLongClickListener().onItemLongClick(grid, gupta, 0, 0);
        assertEquals("Do you want to deactivate this shop now ?", confirmAlert());
        pressOk("Gupta Telecom has been deactivated");
        // the reloaded list is the whole list again, so a click opens the shop clicked
        clickRow(shops, R.id.gv_bakery, "Sharma Mobile Store");
        // The first shop's mobile shows that the click opened the shop clicked, not the one at
        // that position of the earlier filtered list.
        assertEquals("9000000011", startedIntent(shops).getStringExtra("mobile"));
        // Clearing the search and typing it again makes the filter run over the reloaded list.
        type(shops, R.id.et_search, "");
        type(shops, R.id.et_search, "gupta");
        clickRow(shops, R.id.gv_bakery, "Gupta Telecom");
        // A deactivated shop asks to activate. Yes starts the timing screen with that shop's
        // mobile, which is checked next.
        assertEquals("This shop is deactivated . Do you want to activate now ?", confirmAlert());
        Add_distributor_timing timing = startedScreen(shops);
        assertEquals("9000000012", timing.getIntent().getStringExtra("mobile"));
        setTimes(timing, 10, 19);
        pressOk("Gupta Telecom has been activated");
    }

    /** The shop page's buttons; a shop without working time takes it from the timing screen. */
    @Test
    public void shopPageLeadsToProfileHolidaysAndMapAndTakesTheTimeItLacked() {
        Distributor_list shops = shopTile();
        clickRow(shops, R.id.gv_bakery, "Sharma Mobile Store");
        Intent shop = startedIntent(shops);
        Distributor_withfos page = Robolectric.buildActivity(Distributor_withfos.class, shop).setup().get();
        // Waits until a Champ of the shop is listed before the buttons are used.
        row(page, R.id.lv_fos, "Ravi Kumar");
        page.findViewById(R.id.fb_profile).performClick();
        assertEquals(Distributor_profile.class.getName(), startedIntent(page).getComponent().getClassName());
        page.findViewById(R.id.fb_holidays).performClick();
        assertEquals("Holidays", startedIntent(page).getStringExtra("heading"));
        page.findViewById(R.id.fb_showlocation).performClick();
        Activity map = startedScreen(page);
        // The map screen shows each Champ's name with coordinates, so the wait is for the Champ's
        // label.
        AppHost.idleUntil(() -> AppHost.screen(map.getWindow().getDecorView()).contains("Ravi Kumar (28.6316"));

        // The same page for a shop whose working time is not set yet asks for it first.
        Distributor_withfos unset = Robolectric.buildActivity(Distributor_withfos.class, new Intent(shop)
                .putExtra("workinghour", "").putExtra("OfficeOpenTime", "").putExtra("OfficeCloseTime", "")).setup().get();
        assertEquals(View.INVISIBLE, unset.findViewById(R.id.fb_addfos).getVisibility());
        // OK on that alert starts the timing screen, whose intent is read next.
        pressOk("Shop's open time , close time and location not available");
        Intent asked = startedIntent(unset);
        Add_distributor_timing timing = Robolectric.buildActivity(Add_distributor_timing.class, asked).setup().get();
        setTimes(timing, 10, 19);
        pressOk("Sharma Mobile Store has been activated");
        // Feeds the timing result back to the page by hand, which fills the times and shows the
        // add-Champ button.
        shadowOf(unset).receiveResult(asked, Activity.RESULT_OK, shadowOf(timing).getResultIntent());
        // The page shows the times as they came in the result, "10 : 00", with the spaces kept.
        assertEquals("10 : 00 19 : 00", text(unset, R.id.tv_opentime) + " " + text(unset, R.id.tv_closetime));
        assertEquals(View.VISIBLE, unset.findViewById(R.id.fb_addfos).getVisibility());
    }

    /** Working time from noon to six is six hours, on the shop page and on the Champ form. */
    @Test
    public void workingHoursFromNoonAreCountedFromTwelve() {
        Distributor_list shops = shopTile();
        clickRow(shops, R.id.gv_bakery, "Sharma Mobile Store");
        // A shop page with no working time, so the first result received sets its hours.
        Distributor_withfos page = Robolectric.buildActivity(Distributor_withfos.class, new Intent(startedIntent(shops))
                .putExtra("workinghour", "").putExtra("OfficeOpenTime", "").putExtra("OfficeCloseTime", "")).setup().get();
        pressOk("Shop's open time , close time and location not available");
        Intent noonToSix = new Intent().putExtra("time", "12 : 00/18 : 00");
        shadowOf(page).receiveResult(startedIntent(page), Activity.RESULT_OK, noonToSix);
        // Noon to six gives 18 − 12 = 6 hours and 0 minutes, shown as "6:0 Hrs." with the minutes
        // not padded.
        assertEquals("6:0 Hrs.", text(page, R.id.tv_workinghour));
        page.findViewById(R.id.fb_addfos).performClick();
        Add_fos champ = startedScreen(page);
        // The edit icon of the Champ form asks for time the same way; the same result gives the
        // same hours there.
        champ.findViewById(R.id.iv_edit).performClick();
        shadowOf(champ).receiveResult(startedIntent(champ), Activity.RESULT_OK, noonToSix);
        assertEquals("6:0 Hrs.", text(champ, R.id.tv_workinghour));
    }

    /** A pending Champ without salary needs one to be approved; deactivated, he cannot sign in. */
    @Test
    public void pendingChampGetsABasicSalaryThenIsDeactivatedAndCannotSignIn() {
        Distributor_list shops = shopTile();
        clickRow(shops, R.id.gv_bakery, "Gupta Telecom");
        Distributor_withfos page = startedScreen(shops);
        clickRow(page, R.id.lv_fos, "Anil Sharma");
        assertEquals("This Champ is not activated yet. Do you want to activate now ?", confirmAlert());
        Dialog salary = ShadowDialog.getLatestDialog();
        // Submitting without an amount sets the amount field's error and keeps the dialog open for
        // the second try.
        salary.findViewById(R.id.tv_submit).performClick();
        assertEquals("Fill amount", ((EditText) salary.findViewById(R.id.et_amount)).getError().toString());
        ((EditText) salary.findViewById(R.id.et_amount)).setText("9000");
        salary.findViewById(R.id.tv_submit).performClick();
        pressOk("Anil Sharma has been activated");
        View anil = row(page, R.id.lv_fos, "Anil Sharma");
        AdapterView<?> champs = page.findViewById(R.id.lv_fos);
        // The Champ's row view is passed with position 0 to the long-press listener.
        champs.getOnItemLongClickListener().onItemLongClick(champs, anil, 0, 0);
        assertEquals("Do you want to deactivate this Champ now ?", confirmAlert());
        pressOk("Anil Sharma has been deactivated");
        // After deactivation the Champ's sign-in is refused with the deactivated message.
        signIn("9000000003", "Your account has been deactivated");
    }

    /** An empty name is refused; the new name shows in the list. */
    @Test
    public void champRenamedFromTheShopPage() {
        Distributor_list shops = shopTile();
        clickRow(shops, R.id.gv_bakery, "Sharma Mobile Store");
        Distributor_withfos page = startedScreen(shops);
        row(page, R.id.lv_fos, "Suresh Patel").findViewById(R.id.iv_edit).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.et_changename);
        name.setText("");
        // An empty name sets the field error and keeps the rename dialog open.
        rename.findViewById(R.id.tv_submit).performClick();
        assertEquals("Fill Name", name.getError().toString());
        name.setText("Suresh Kumar Patel");
        rename.findViewById(R.id.tv_submit).performClick();
        pressOk("Details updated");
        // row finds the renamed Champ in the reloaded list.
        row(page, R.id.lv_fos, "Suresh Kumar Patel");
    }

    private static void addChamp(Add_fos screen, String name, String mobile) {
        // The basic salary is fixed at 10000 for every Champ added.
        type(screen, R.id.et_name, name);
        type(screen, R.id.et_mobile, mobile);
        type(screen, R.id.et_basicsalary, "10000");
        screen.findViewById(R.id.tv_submit).performClick();
        pressOk(name + " has been added and is pending activation");
    }

    /** Signs in from the login screen: refused with the message, or (null) through the OTP to the profile wizard. */
    private static void signIn(String mobile, String refusal) {
        Context app = RuntimeEnvironment.getApplication();
        if (refusal != null) {
            // otpRefusal asserts the login refuses the OTP with this message.
            assertEquals(refusal, otpRefusal(mobile));
        } else {
            assertEquals(Profile.class.getName(), AppHost.signIn(mobile).getComponent().getClassName());
            // After the sign-in the stored user type is "B", the same type the RM tests store for
            // a FOS.
            assertEquals("B", BaseActivity.get_spdata(app, "utype"));
        }
        // The TL session is written back whatever the outcome, so the steps that follow act as the
        // TL again.
        AppHost.signedIn(app, "9000000021", "D", "seed-session-tm", "Vikram Singh");
    }

    // ---- driving the screens ------------------------------------------------------------

    private static Distributor_list shopTile() {
        Home_tm home = Robolectric.buildActivity(Home_tm.class).setup().get();
        // On Home_tm the ll_myteam tile opens Distributor_list.
        home.findViewById(R.id.ll_myteam).performClick();
        Distributor_list shops = startedScreen(home);
        // Waits only for the grid's adapter, which is set once the shop list has loaded.
        AppHost.idleUntil(() -> ((AdapterView<?>) shops.findViewById(R.id.gv_bakery)).getAdapter() != null);
        return shops;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Fills the timing screen (open and close hours, 10 minutes late allowed, 250 m) and submits it. */
    private static void setTimes(Add_distributor_timing screen, int open, int close) {
        // Whole hours only: the minutes are always 0, so 10 and 19 give 10:00 to 19:00.
        pickTime(screen, R.id.tv_opentime, open, 0);
        pickTime(screen, R.id.tv_closetime, close, 0);
        // Late allowance of 10 minutes and 250 m distance, then submit. The caller presses OK on
        // the activated dialog that follows.
        type(screen, R.id.tv_lateallow, "10");
        type(screen, R.id.tv_maxdistallow, "250");
        screen.findViewById(R.id.tv_submit).performClick();
    }
}
