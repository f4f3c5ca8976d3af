/*
 * Runs a home dashboard screen. Its flow starts in onStart, where a face-recognition users loader
 * reports to onLoadFinished. If no enrolled user exists, or the saved mobile number differs, the
 * screen hands over to an intro activity. Otherwise get_count posts a request on a worker thread,
 * stores the parsed counts in shared fields and shows them through a UI-thread runnable. Tiles
 * open other screens. The mark-attendance tile checks location permission and GPS before starting
 * recognition for a result, which onActivityResult shows in a dialog. A Timer drives a rotating
 * banner, and a push receiver is registered only while the screen is resumed.
 */
package welberia.salaryconnect.activities.fos;

import welberia.salaryconnect.constants.Main_url;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.Advance_salary_history;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.LoginActivity;
import welberia.salaryconnect.activities.common.Message_board;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.activities.common.Salary_details;
import welberia.salaryconnect.adapter.Adapter_home_banner;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.face_recognition.IntroActivity;
import welberia.salaryconnect.face_recognition.LoadingActivity;
import welberia.salaryconnect.firebase_classes.NotificationUtils;
import welberia.salaryconnect.utils.CShowProgress;

import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.loaders.VerIDLoaderResponse;
import com.dalvinex.ver_id.loaders.VerIDUsersLoader;
import com.dalvinex.ver_id.model.VerIDUser;
import com.github.rtoshiro.secure.SecureSharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the loader callbacks so that the support LoaderManager, started in onStart, delivers
 * the users result to onLoadFinished on the main thread.
 */
public class Home_fos extends BaseActivity implements LoaderManager.LoaderCallbacks<VerIDLoaderResponse>{

    /**
     * Count labels, filled only by the UI runnable in get_count when the response status matches.
     */
    TextView tv_present, tv_absent, tv_late, tv_remain, tv_far;
    /**
     * Clickable tiles. Most get listeners in onCreate and open detail screens.
     */
    LinearLayout ll_present, ll_absent, ll_late, ll_far, ll_remain, ll_attendancesummary,ll_salarydetails,ll_advance;

    LinearLayout ll_messageboard,ll_markattendance,ll_viewattendance,ll_queryconcern;

    /**
     * Builds a users loader only for USER_LOADER_ID; any other id returns null.
     */
    @Override
    public Loader onCreateLoader(int loaderId, Bundle args)
    {
        // Create a LoaderManager loader for loading VerID users
        Loader loader = null;
        if (loaderId == USER_LOADER_ID)
        {
            loader = new VerIDUsersLoader(this);
        }
        return loader;
    }

    /**
     * The first check runs before the loader id is looked at. It turns an IllegalStateException,
     * either direct or as the cause, into a fatal RuntimeException. For the users loader, it then
     * routes on the result: an error or a null result throws, an empty array opens the intro, and
     * a non-empty array checks the mobile number.
     */
    @Override
    public void onLoadFinished(Loader<VerIDLoaderResponse> loader, VerIDLoaderResponse response)
    {
        if (response != null && response.getException() != null && (response.getException() instanceof IllegalStateException || (response.getException().getCause() != null && response.getException().getCause() instanceof IllegalStateException)))
        {
            // Verification is not initialized
            throw new RuntimeException(getString(R.string.verid_failed_to_load), response.getException());
        }
        try
        {
            if (loader.getId() == USER_LOADER_ID)
            {
                if (response.getException() != null)
                {
                    throw new RuntimeException(getString(R.string.failed_to_load_users), response.getException());
                } else if (response.getResult() != null)
                {
                    // The security level's ordinal is stored as a decimal string, so ordinal 2 is
                    // saved as "2" under the pref_key_security_level key.
                    int securityLevelOrdinal = VerID.shared.getSecurityLevel().ordinal();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    prefs.edit().putString(getResources().getString(R.string.pref_key_security_level), Integer.toString(securityLevelOrdinal)).apply();
                    // The cast can throw ClassCastException, which the catch below handles after
                    // hiding the progress.
                    VerIDUser[] u = (VerIDUser[]) response.getResult();
                    if (u != null && u.length > 0) {
                        // Progress is hidden on both the non-empty and empty paths before the app
                        // moves on, so the spinner shown in onCreate does not outlive the load.
                        progressHelper.hideProgress();
                        SharedPreferences data = getSharedPreferences("temp_data", 0);
                        // An unset "mno" reads as an empty string, so it matches only if
                        // get_spdata also returns an empty mobile value; any mismatch sends the
                        // user to the intro instead of loading counts.
                        String mnoo=data.getString("mno", "");
                        if(!mnoo.equalsIgnoreCase(get_spdata(Home_fos.this,"mobile")))
                        {
                            showIntro();
                        }else {
                            get_count();
                        }

                    }else
                    {
                        progressHelper.hideProgress();
                        showIntro();
                    }

                } else
                {
                    throw new RuntimeException(getString(R.string.unexpected_error));
                }
            }
        } catch (ClassCastException e)
        {
            progressHelper.hideProgress();
            throw new RuntimeException(e);
        }

    }

    /**
     * Nothing keeps a reference to the loader's data, because onLoadFinished consumes the result
     * at once, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader loader)
    {

    }

    /**
     * Shared by initLoader in onStart, destroyLoader in onStop, onCreateLoader and the id check in
     * onLoadFinished.
     */
    private static final int USER_LOADER_ID = 0;

    /**
     * Has the same value, 100, as the literal passed by both permission helpers, so their replies
     * reach the single case in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Created in onCreate, registered in onResume, and unregistered in both onPause and onDestroy.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Collects every permission that is not yet granted and asks for all of them in one request
     * with code 100. It returns false when a request was made, and the answer arrives later in
     * onRequestPermissionsResult. It returns true when nothing is missing, when the array is
     * empty, or when an exception is swallowed.
     */
    private boolean checkPermissions(String[] permissions) {

        try {
            List
                    <String> permissionsToRequest = new ArrayList
                    <String>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission);
                }
            }

            if (!permissionsToRequest.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                        100);
                return false;
            }
        } catch (Exception e) {

        }

        return true;
    }

    /**
     * Uses the same logic as checkPermissions. This is the variant the mark-attendance tile calls
     * with locationPermissions.
     */
    private boolean checkPermissions_location(String[] permissions) {

        try {
            List
                    <String> permissionsToRequest = new ArrayList
                    <String>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission);
                }
            }

            if (!permissionsToRequest.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                        100);
                return false;
            }
        } catch (Exception e) {

        }

        return true;
    }

    /**
     * Camera is grouped with the two location permissions, so a single system request covers all
     * three.
     */
    String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
    };

    ProgressDialog progressDialog;

    /**
     * Passes the same "attendance" type and empty lid, date and reason extras that the
     * mark-attendance tile uses. It then finishes this screen, so Back does not return here.
     */
    private void showIntro()
    {
        Context context = this;
        Intent intent = new Intent(context, IntroActivity.class); // start IntroActivity
        intent.putExtra("type","attendance");
        intent.putExtra("lid","");
        intent.putExtra("StartDate","");
        intent.putExtra("EndDate","");
        intent.putExtra("Reason","");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * Shown at the end of onCreate and hidden by the result branches of onLoadFinished.
     */
    CShowProgress progressHelper;

    /**
     * Starts one worker thread per call. The thread posts a form with four fields and reads the
     * body through BasicResponseHandler, which throws for HTTP status 300 or higher. It writes the
     * parsed values into the fields below, then hands display work to the UI thread. Any failure,
     * whether network, HTTP status or parsing, ends in the same connectivity dialog.
     */
    public void get_count() {

        final Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpPost httpPost = new HttpPost(
                            Main_url.urll+"FosMonthlyAttendanceCount");
                    // The capacity of 4 matches the four form pairs added next.
                    List
                            <BasicNameValuePair> nameValuePair = new ArrayList
                            <BasicNameValuePair>(4);
                    // The mobile number, session id and circle name come from stored data through
                    // get_spdata; ActionType is fixed at "ALL".
                    nameValuePair.add(new BasicNameValuePair("MobileNo", get_spdata(Home_fos.this, "mobile")));
                    nameValuePair.add(new BasicNameValuePair("s_key", get_spdata(Home_fos.this, "session_id")));
                    nameValuePair.add(new BasicNameValuePair("CircleName",get_spdata(Home_fos.this,"circlename")));
                    nameValuePair.add(new BasicNameValuePair("ActionType","ALL"));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
                    // Making HTTP Request

                    BasicResponseHandler bs = new BasicResponseHandler();
                    String response = httpClient.execute(httpPost, bs);
                    // writing response to log
                    System.out.println("Response : " + response);
                    try {
                        // The body is wrapped in brackets so that a single JSON object parses as a
                        // one-element array. For example, {"XCNF1":"0X1",...} becomes [{...}] and
                        // the loop runs once.
                        JSONArray jsonArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject c = (JSONObject) jsonArray.get(i);
                            // XCNF1 and XCNF2 are read into fields because the UI runnable uses
                            // them again after this thread finishes parsing.
                            statusCode = c.getString("XCNF1");
                            statusMessage = c.getString("XCNF2");

                            if (statusCode.equalsIgnoreCase("0X1")) {

                                // dstlists is fetched as a string and parsed again as an array.
                                // With several entries, each pass overwrites the counts, so the
                                // last entry wins.
                                String countsJson = c.getString("dstlists");

                                // Parse errors inside dstlists are swallowed, leaving the counts
                                // at their earlier values, which are null before the first
                                // successful call.
                                try {
                                    JSONArray jsonArray1 = new JSONArray(countsJson);

                                    for (int j = 0; j < jsonArray1.length(); j++) {
                                        JSONObject c1 = (JSONObject) jsonArray1.get(j);
                                        presentCount = c1.getString("TotalPresent");
                                        absentCount = c1.getString("TotalAbsent");
                                        lateCount = c1.getString("Late");
                                        remainingCount = c1.getString("Remaining");
                                        farFromLocationLateCount = c1.getString("FarFromLocationLate");
                                        cookiesCount2=c1.getString("Cookies");
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Rethrows the outer parse error so that the catch at the end of run shows
                        // the error dialog.
                        throw e;
                    }

                    // Views may only be touched on the main thread. The fields were already
                    // written by this worker before the runnable was posted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The status is checked again here because this runnable reads the
                            // shared fields, not local copies.
                            if (statusCode.equalsIgnoreCase("0X1")) {

                                tv_present.setText(presentCount);
                                tv_absent.setText(absentCount);
                                tv_late.setText(lateCount);
                                tv_remain.setText(remainingCount);
                                tv_far.setText(farFromLocationLateCount);

                                // The cookies count is saved through add_spdata before setupBadge
                                // is called.
                                add_spdata(getApplicationContext(),"cookies_count",cookiesCount2);
                                setupBadge();

                            } else {
                                // The check is case-sensitive. When the message mentions
                                // "Session", the secure preferences are cleared and login starts
                                // with clear-task and new-task flags. The error dialog below is
                                // still shown afterwards.
                                if (statusMessage.contains("Session")) {
                                    new SecureSharedPreferences(Home_fos.this)
                                            .edit()
                                            .clear()
                                            .commit();
                                    Intent loginData = new Intent(Home_fos.this,
                                            LoginActivity.class);
                                    loginData.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    loginData.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(loginData);
                                }
                                new Connection_dialog().showAlertDialog(Home_fos.this, "Oops!!", statusMessage, false);
                            }

                        }
                    });
                } catch (Exception e) {
                    // Reached for any exception in the request or the parsing, so an HTTP error
                    // status or malformed JSON also produces the no-connectivity message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Connection_dialog().showAlertDialog(Home_fos.this, "Error", "We can not detect any " +
                                    "internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    // Runs on every path, so the client's connections are released whether the
                    // call succeeds or fails.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        t.start();

    }

    /**
     * These fields are written by the get_count worker thread and read by its UI runnable. The
     * order within get_count makes the writes happen before the post.
     */
    String statusCode;
    String statusMessage;
    String presentCount, absentCount, lateCount, remainingCount, farFromLocationLateCount,cookiesCount2;


    /**
     * Handles only RECOGNITION. A heading equal to "Success!!", ignoring case, passes true to the
     * dialog, and any other heading passes false. If data or the heading extra is null, the
     * exception is caught and printed, and no dialog appears.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RECOGNITION) {
            try {
                Connection_dialog connection_dialog = new Connection_dialog();
                if (data.getStringExtra("heading").equalsIgnoreCase("Success!!")) {
                    connection_dialog.showAlertDialog(Home_fos.this, data.getStringExtra("heading"), data.getStringExtra("message"), true);
                } else {
                    connection_dialog.showAlertDialog(Home_fos.this, data.getStringExtra("heading"), data.getStringExtra("message"), false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code for the LoadingActivity started by the mark-attendance tile, matched in
     * onActivityResult.
     */
    public static final int RECOGNITION = 2222;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the base activity's frameLayout rather than set as the
        // content view, so the base screen's surrounding layout stays in place.
        getLayoutInflater().inflate(R.layout.activity_home_fos, frameLayout);

        progressHelper=new CShowProgress();

        tv_present = (TextView) findViewById(R.id.tv_present);
        tv_absent = (TextView) findViewById(R.id.tv_absent);
        tv_late = (TextView) findViewById(R.id.tv_late);
        tv_remain = (TextView) findViewById(R.id.tv_remain);

        ll_present = (LinearLayout) findViewById(R.id.ll_present);
        ll_absent = (LinearLayout) findViewById(R.id.ll_absent);
        ll_late = (LinearLayout) findViewById(R.id.ll_late);
        ll_far = (LinearLayout) findViewById(R.id.ll_far);
        ll_remain = (LinearLayout) findViewById(R.id.ll_remain);
        tv_far = (TextView) findViewById(R.id.tv_far);

        ll_attendancesummary = (LinearLayout) findViewById(R.id.ll_attendancesummary);

        // The summary tile and the view-attendance tile open the same screen with identical
        // extras.
        ll_attendancesummary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Attendance_summary_fos.class);
                intent.putExtra("name", "Attendance Summary");
                intent.putExtra("mobile", "");
                startActivity(intent);
            }
        });

        ll_present.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Each count tile opens the same details screen and differs only in the heading
                // extra, such as "Present:" or "Absent:".
                Intent intent = new Intent(getApplicationContext(), Fos_details.class);
                intent.putExtra("heading", "Present:");
                startActivity(intent);

            }
        });

        ll_absent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Fos_details.class);
                intent.putExtra("heading", "Absent:");
                startActivity(intent);

            }
        });

        ll_late.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Fos_details.class);
                intent.putExtra("heading", "Late Check-In:");
                startActivity(intent);

            }
        });

        ll_far.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Fos_details.class);
                intent.putExtra("heading", "Far from Office:");
                startActivity(intent);

            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        // Sets the inherited header's size to zero so it takes no space on this screen.
        tv_head.getLayoutParams().height=0;
        tv_head.getLayoutParams().width=0;

        ll_messageboard=(LinearLayout)findViewById(R.id.ll_messageboard);

        ll_messageboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getApplicationContext(),Message_board.class);
                startActivity(intent);
            }
        });

        // The tile checks several things in order. First it checks fine-location permission. If
        // that is granted, it checks the GPS provider, then starts recognition for a result. A
        // granted permission with GPS off shows a settings prompt instead. A missing permission
        // triggers a runtime request on API 23 or later, or an alert on older versions.
        ll_markattendance=(LinearLayout)findViewById(R.id.ll_markattendance);
        ll_markattendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getPackageName())
                        == PackageManager.PERMISSION_GRANTED) {
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;

                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    if (!gps_enabled) {
                        // notify user
                        try {
                            new AlertDialog.Builder(Home_fos.this).setTitle("Location not found")
                                    .setMessage("For mark your attendance you should on your location, without your current location you will not able to mark location. Do you want to enable location now ?")
                                    .setPositiveButton("YES",
                                            new DialogInterface
                                                    .OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface paramDialogInterface,
                                                        int paramInt) {
                                                    // Opens the system location settings without waiting
                                                    // for a result, so the user must tap the tile again
                                                    // after returning.
                                                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                    startActivity(myIntent);
                                                }
                                            })
                                    .setNegativeButton("NO", null)
                                    .show();
                        } catch (Exception e) {

                        }
                    }else {
                        // Uses the same extras as showIntro. The result comes back to
                        // onActivityResult under RECOGNITION.
                        Intent intent=new Intent(getApplicationContext(), LoadingActivity.class);
                        intent.putExtra("type", "attendance");
                        intent.putExtra("StartDate", "");
                        intent.putExtra("lid", "");
                        intent.putExtra("EndDate", "");
                        intent.putExtra("Reason", "");
                        startActivityForResult(intent, RECOGNITION);
                    }
                }
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The permission reply only logs in onRequestPermissionsResult, so
                        // attendance is not started automatically after a grant.
                        checkPermissions_location(locationPermissions);
                    } else {
                        new Connection_dialog().showAlertDialog(Home_fos.this, "Oops!!", "Location Not Found , Try Again or Check Location Settings. If your location is on, please wait and retry or cancel and reopen app", false);
                    }
                }
            }
        });

        ll_advance=(LinearLayout)findViewById(R.id.ll_advance);

        ll_advance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), Advance_salary_history.class);
                intent.putExtra("heading","Advance Request");
                startActivity(intent);

            }
        });

        ll_salarydetails=(LinearLayout)findViewById(R.id.ll_salarydetails);
        ll_salarydetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Salary_details.class);
                // The mobile number is passed under the key "mnoooo", which must match what the
                // salary screen reads.
                intent.putExtra("mnoooo",get_spdata(getApplicationContext(),"mobile"));
                startActivity(intent);
            }
        });

        ll_viewattendance=(LinearLayout)findViewById(R.id.ll_viewattendance);
        ll_viewattendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Attendance_summary_fos.class);
                intent.putExtra("name", "Attendance Summary");
                intent.putExtra("mobile", "");
                startActivity(intent);
            }
        });

        ll_queryconcern=(LinearLayout)findViewById(R.id.ll_queryconcern);
        ll_queryconcern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Messages_list.class);
                // The heading carries inline HTML markup. The same string is used here, in the
                // leave-request branch of onCreate, and in showsuccessDialog.
                intent.putExtra("heading","Leave Management: <small><font color=#00afc2>Leave requests</small>");
                startActivity(intent);
            }
        });

        // Registered for both "registrationComplete" and "pushNotification". Only the latter is
        // acted on, showing the "message" extra in a dialog that parses it as HTML.
        mRegistrationBroadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("pushNotification")) {

                    String status=intent.getStringExtra("message");

                    showsuccessDialog(Home_fos.this, "Alert", status, false);

                }
            }
        };

        // The flags are checked in order, and only the first matching branch runs. The approval
        // and attendance flags are reset to an empty string so that their dialog appears once.
        if(get_spdata(getApplication(),"fosimageapproved").contains("Image Approved"))
        {
            add_spdata(this,"fosimageapproved","");
            showsuccessDialog(this,"Alert","Image Approved by TL ,Now you are able to mark attendance.",false);
        }else if(get_spdata(getApplication(),"fosimageapproved").contains("Image Declined"))
        {
            add_spdata(this,"fosimageapproved","");
            showsuccessDialog(this,"Alert","Image Declined by TL ,please add your image again.",false);
        }else if(get_spdata(getApplication(),"fosleaverequest").contains("Leave Request"))
        {
            Intent intent = new Intent(getApplicationContext(), Messages_list.class);
            intent.putExtra("heading","Leave Management: <small><font color=#00afc2>Leave requests</small>");
            startActivity(intent);
        }else if(get_spdata(getApplication(),"fosattendancerequest").contains("Attendance Request Approve"))
        {
            add_spdata(this,"fosattendancerequest","");
            showsuccessDialog(this,"Alert","Your attendance request has been approved.",false);
        }else if(get_spdata(getApplication(),"fosattendancerequest").contains("Attendance Request Decline"))
        {
            add_spdata(this,"fosattendancerequest","");
            showsuccessDialog(this,"Alert","Your attendance request has been declined.",false);
        }

        // The banner starts before the progress is shown. Its Timer keeps running until onDestroy.
        show_banner();

        // The progress stays visible until onLoadFinished hides it after the loader started in
        // onStart returns. With readAgain set to false, the preference defaults are written only
        // on the first run.
        progressHelper.showProgress(this);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    /**
     * Looks only at the first entry of grantResults. When all three permissions were requested,
     * that entry is the first permission that was missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted, Now you can save image .");
                } else {
                    Log.e("value", "Permission Denied, You cannot save image.");
                }
                break;
        }
    }

    /**
     * Cancelling the Timer stops further banner posts to the handler after the screen is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The inherited home icon is made clickable again when another screen takes focus, and
        // disabled in onResume while this home screen is showing.
        iv_home.setClickable(true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        iv_home.setClickable(false);
        // One receiver instance is registered under two filters and unregistered in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // forceLoad reloads the users on every start. Because onStop destroys the loader, each
        // later start creates a fresh one through onCreateLoader.
        getSupportLoaderManager().initLoader(USER_LOADER_ID, null, this).forceLoad();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getSupportLoaderManager().destroyLoader(USER_LOADER_ID);
    }


    /**
     * The first banner switch comes 500 ms after scheduling, then one follows every 3000 ms.
     */
    final long delay = 500;
    final long period = 3000;
    private Timer timer;
    /**
     * The index of the next page to show. It is advanced by the Update runnable.
     */
    int index = 0;
    int[] IMAGES = {R.drawable.img_banner,R.drawable.img_bannerr};
    ViewPager viewPager;

    /**
     * The Timer fires on its own thread and only posts Update to a Handler created on the main
     * thread, so setCurrentItem runs on the UI thread. With two images, the index goes 0 then 1,
     * reaches 2, is reset to 0, and the pages cycle 0, 1, 0, 1.
     */
    public void show_banner() {

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabLayout indicator = (TabLayout) findViewById(R.id.tabDots);
        indicator.setupWithViewPager(viewPager, true);
        Adapter_home_banner adapterHomeBanner =
                new Adapter_home_banner(Home_fos.this, IMAGES);
        viewPager.setAdapter(adapterHomeBanner);
        final Handler handler = new Handler();

        final Runnable Update = new Runnable() {
            public void run() {

                if (index == IMAGES.length) {
                    index = 0;
                }


                // The post-increment shows the current index and then advances it, which is why
                // the reset check above runs first.
                viewPager.setCurrentItem(index++, true);
            }
        };


        // Stored in a field so that onDestroy can cancel it.
        timer = new Timer(); // This will create a new Thread

        timer.schedule(new TimerTask() { // task to be scheduled
            @Override
            public void run() {
                handler.post(Update);

            }
        }, delay, period);


    }

    /**
     * Builds a platform AlertDialog whose message is parsed as HTML. When OK is pressed, messages
     * about image approval or attendance requests just close. For any other message, the stored
     * leave-request flag decides whether the leave list opens before the dialog is cancelled. Any
     * exception during setup is swallowed.
     */
    public void showsuccessDialog(Context context, String headerString, final String message, final Boolean fostatus) {
        try {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(context).create();
            alertDialog.setTitle(headerString);
            alertDialog.setMessage(Html.fromHtml(message));
            if (fostatus) {
            }
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if(message.contains("Image Approved") || message.contains("Attendance Request"))
                    {

                    }else if(get_spdata(getApplication(),"fosleaverequest").contains("Leave Request"))
                    {
                        Intent intent = new Intent(getApplicationContext(), Messages_list.class);
                        intent.putExtra("heading","Leave Management: <small><font color=#00afc2>Leave requests</small>");
                        startActivity(intent);
                    }

                    dialog.cancel();

                }
            });

            alertDialog.show();

            alertDialog.getWindow().getAttributes();

            // The message TextView exists only after show() has built the dialog's views, so the
            // text size is set after showing.
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            textView.setTextSize(12);

        } catch (Exception e) {

        }

    }

}
