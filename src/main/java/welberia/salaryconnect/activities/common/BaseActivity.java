/*
 * Base screen that other activities extend. onCreate builds a shared frame with a header, links to
 * profile, terms, FAQ, helpdesk and home, and a content_frame that subclasses inflate their own
 * layout into. It then warns once when there is no connection and starts a store version check.
 * Static helpers wrap SecureSharedPreferences for the string values that screens share under keys
 * such as "utype" and "session_id". The options menu adds home, logout and a cookies badge whose
 * visibility depends on the stored user type and count. ForceUpdateAsync scrapes the store listing
 * for a version string and prompts the user to update when it differs from the installed one.
 */
package welberia.salaryconnect.activities.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.fos.Cookies_history;
import welberia.salaryconnect.connection.ConnectionDetector;
import welberia.salaryconnect.constants.Open_home_page;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.dialoges.Helpdesk_dialog;
import welberia.salaryconnect.dialoges.Logout_dialog;

import com.github.rtoshiro.secure.SecureSharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BaseActivity extends AppCompatActivity {

    public FrameLayout frameLayout;
    public ImageView iv_profilee;
    public TextView tv_head;
    public TextView tv_profilee;
    public ImageView iv_faqq;
    public TextView tv_faqq;
    public ImageView iv_home;
    public LinearLayout ll_helpdesk;
    public LinearLayout ll_profile;
    public LinearLayout ll_faqs;
    public TextView tv_namehead;
    ActionBar actionBar;
    Boolean connected = false;
    public ImageView iv_terms;
    public TextView tv_terms;
    public LinearLayout ll_terms;


    /**
     * Blocking network call, so it must run off the main thread, where Android rejects network
     * access. Returns null on any IOException, or when BitmapFactory cannot decode the stream. The
     * stream and connection are closed in finally even after the return.
     */
    public static Bitmap getBitmapFromURL(String src) {

        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException ioe) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

    }


    /**
     * Returns "" when the key is absent, so callers can call equalsIgnoreCase on the result
     * without a null check. Each call builds a new SecureSharedPreferences instance.
     */
    public static String get_spdata(Context context, String key) {
        SecureSharedPreferences sp = new SecureSharedPreferences(context);
        return sp.getString(key, "");
    }

    /**
     * commit() writes synchronously, so a following get_spdata sees the new value.
     */
    public void add_spdata(Context context, String key, String data) {
        SecureSharedPreferences sp = new SecureSharedPreferences(context);
        sp.edit().putString(key, data).commit();
    }


    public Animation mAnimation;

    /**
     * Prepares a single 30 ms fade from fully visible to invisible and stores it in mAnimation for
     * subclasses to start on their views. Nothing runs until a view starts it.
     */
    public void animation_method() {
        mAnimation = new AlphaAnimation(1, 0); //to change visibility from visible to invisible
        mAnimation.setDuration(30);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(0);
        mAnimation.setRepeatMode(0);
    }

    /**
     * Reads the installed versionName and hands it to ForceUpdateAsync for comparison with the
     * store listing.
     */
    public void forceUpdate() {
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String currentVersion = packageInfo.versionName;

        new ForceUpdateAsync(currentVersion, BaseActivity.this).execute();
    }

    /**
     * The window token comes from the focused view, so nothing happens when no view has focus.
     */
    public void hide_keyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns the stored "msggg" value, or "" if none.
     */
    public String messageeeee() {
        return get_spdata(BaseActivity.this, "msggg");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before the findViewById calls below. Subclasses must call
        // super.onCreate before using frameLayout or tv_head, as Attendance_summary does.
        setContentView(R.layout.activity_base);
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        connected = cd.isConnectingToInternet();
        frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        iv_profilee = (ImageView) findViewById(R.id.iv_profilee);
        tv_profilee = (TextView) findViewById(R.id.tv_profilee);
        iv_faqq = (ImageView) findViewById(R.id.iv_faqq);
        tv_faqq = (TextView) findViewById(R.id.tv_faqq);
        ll_faqs = (LinearLayout) findViewById(R.id.ll_faqs);
        iv_home = (ImageView) findViewById(R.id.iv_home);
        tv_head = (TextView) findViewById(R.id.tv_head);
        ll_profile = (LinearLayout) findViewById(R.id.ll_profile);
        ll_helpdesk = (LinearLayout) findViewById(R.id.ll_helpdesk);
        ll_terms = (LinearLayout) findViewById(R.id.ll_terms);
        tv_namehead = (TextView) findViewById(R.id.tv_namehead);
        tv_terms = (TextView) findViewById(R.id.tv_terms);
        iv_terms = (ImageView) findViewById(R.id.iv_terms);
        // The header name comes from the stored "retailername" value.
        tv_namehead.setText(get_spdata(BaseActivity.this, "retailername"));
        ll_profile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Profile.class);
                startActivity(i);
            }
        });
        ll_terms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), T_and_c.class);
                startActivity(i);
            }
        });
        ll_faqs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Faq.class);
                startActivity(i);
            }
        });
        ll_helpdesk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Helpdesk_dialog dialogCall = new Helpdesk_dialog();
                dialogCall.show_dialog_method(BaseActivity.this);
            }
        });
        iv_home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Open_home_page openHome = new Open_home_page();
                openHome.open_home_page(BaseActivity.this);
            }
        });
        // Connectivity is checked only once, at creation. The dialog does not stop the rest of
        // setup.
        if (!connected) {
            Connection_dialog alert = new Connection_dialog();
            alert.showAlertDialog(BaseActivity.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
        }
        actionBar = getSupportActionBar();
        // Runs on every creation of any subclass screen, so each such screen opening triggers a
        // store request.
        forceUpdate();

    }

    /**
     * Declared as an inner class so it can reach BaseActivity.this for isFinishing, the dialog and
     * startActivity.
     */
    public class ForceUpdateAsync extends AsyncTask<String, String, JSONObject> {
        private String latestVersion;
        private String currentVersion;
        private Context context;

        public ForceUpdateAsync(String currentVersion, Context context) {
            this.currentVersion = currentVersion;
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                // The system property "salaryconnect.store" overrides the store base URL. The
                // package id and an English-language parameter are appended, with a 30 second
                // timeout.
                Document document = Jsoup.connect(System.getProperty("salaryconnect.store", "https://play.google.com/store/apps/details?id=") + "welberia.salaryconnect&hl=en").timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get();
                if (document != null) {
                    // Finds elements whose own text contains "Current Version" and takes the text
                    // of their siblings. Each sibling overwrites latestVersion, so the last one
                    // wins; if nothing matches, latestVersion stays null and no dialog appears.
                    Elements element = document.getElementsContainingOwnText("Current Version");
                    for (Element ele : element) {
                        if (ele.siblingElements() != null) {
                            Elements sibElemets = ele.siblingElements();
                            for (Element sibElemet : sibElemets) {
                                latestVersion = sibElemet.text();
                            }
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result travels in the latestVersion field, so the returned object is always
            // empty.
            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (latestVersion != null) {
                // This is a case-insensitive string comparison, not a version ordering. Any
                // difference, for example installed "1.2" against listed "1.1", shows the dialog.
                if (!currentVersion.equalsIgnoreCase(latestVersion)) {
                    // Skips the dialog if the activity is already finishing when the scrape
                    // completes.
                    if (!BaseActivity.this.isFinishing()) {
                        showForceUpdateDialog();
                    }
                }
            }
            super.onPostExecute(jsonObject);
        }

        public void showForceUpdateDialog() {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(BaseActivity.this, R.style.AppTheme));
            alertDialogBuilder.setTitle("Updation");
            alertDialogBuilder.setIcon(R.mipmap.ll);
            alertDialogBuilder.setMessage("Latest Version of app is " + latestVersion + " Update your app for better experience .");
            // Back and outside taps do not close it; only the two buttons do.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    // The market: URI opens the store app on this package's own listing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    dialog.cancel();
                }
            });
            alertDialogBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                }

            });
            alertDialogBuilder.show();
        }
    }

    /**
     * Returns the stored "sendtooo" value, or "" if none.
     */
    public String sendtooooo() {
        return get_spdata(BaseActivity.this, "sendtooo");
    }

    public TextView tv_cookiescount;
    public ImageView iv_cookies;
    /**
     * The badge value is re-read from storage each time setupBadge runs; "0" is only its starting
     * value.
     */
    String cookiesCount="0";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        final MenuItem notificationItem = menu.findItem(R.id.action_cookies);
        // The cookies item uses a custom action view, whose taps do not reach
        // onOptionsItemSelected on their own, so the listener below forwards them.
        View count = MenuItemCompat.getActionView(notificationItem);
        tv_cookiescount = (TextView) count.findViewById(R.id.tv_cookiescount);
        iv_cookies = (ImageView) count.findViewById(R.id.iv_cookies);
        // setupBadge is called here because the badge views exist only after inflation. Its null
        // check makes earlier calls a no-op.
        setupBadge();
        count.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOptionsItemSelected(notificationItem);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Open_home_page openHome = new Open_home_page();
            openHome.open_home_page(BaseActivity.this);
            return true;
        }
        if (id == R.id.action_logout) {
            Logout_dialog logout=new Logout_dialog();
            logout.dialog_for_logout(BaseActivity.this);
            return true;
        }
        // The click is consumed for every user type, but Cookies_history opens only for type "B".
        if (id == R.id.action_cookies) {
            if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("B")) {
                Intent intent = new Intent(getApplicationContext(), Cookies_history.class);
                startActivity(intent);
            }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void setupBadge() {
        // tv_cookiescount is null until onCreateOptionsMenu has run.
        if (tv_cookiescount != null) {
            if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("B")) {
                cookiesCount=get_spdata(getApplicationContext(), "cookies_count");
                // The values "0", "null" and "" all hide the badge and icon. A stored "3" shows
                // "3" with the icon.
                if (cookiesCount.equalsIgnoreCase("0") || cookiesCount.equalsIgnoreCase("null") || cookiesCount.equalsIgnoreCase("")) {
                    tv_cookiescount.setText("0");
                    // Visibility is changed only when it differs from the target state.
                    if (tv_cookiescount.getVisibility() != View.GONE) {
                        tv_cookiescount.setVisibility(View.GONE);
                        iv_cookies.setVisibility(View.GONE);
                    }
                } else {
                    tv_cookiescount.setText(cookiesCount);
                    if (tv_cookiescount.getVisibility() != View.VISIBLE) {
                        tv_cookiescount.setVisibility(View.VISIBLE);
                        iv_cookies.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // For every type other than "B", the badge and icon stay hidden whatever count is
                // stored.
                tv_cookiescount.setVisibility(View.GONE);
                iv_cookies.setVisibility(View.GONE);
            }
        }
    }

}
