/*
 * Lets a user set an office's open and close times, late allowance, maximum distance and, for a
 * TL, a basic salary, and pick a location on a map, then posts them to one of three server
 * endpoints. onCreate wires the views and starts the map. onMapReady seeds coordinates from the
 * device's last known fix through get_loaction. A camera-idle listener then keeps flLatitude and
 * flLongitude equal to the map centre. The submit handler validates the form and calls
 * add_distributor_timing, which posts from a worker thread and reports back on the UI thread
 * through a dialog.
 */
package welberia.salaryconnect.activities.tm;

import welberia.salaryconnect.constants.Main_url;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.connection.GPSTracker;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Add Location and Timing By TM
 */
public class Add_distributor_timing extends BaseActivity implements OnMapReadyCallback {
    /**
     * Assigned only in onMapReady; get_loaction animates it, so get_loaction must run after the
     * map is ready.
     */
    private GoogleMap mMap;
    TextView openTimeView, closeTimeView, submitView;
    EditText lateAllowInput, maxDistanceInput, basicSalaryInput;
    LinearLayout salaryLayout;
    /**
     * Two-digit strings built by the picker's set button; each is overwritten on every pick.
     */
    String selectedHour = "";
    String selectedMinute = "";
    Calendar calendar;
    /**
     * Requested together on API 23+ when fine location is not granted; only the ones still denied
     * are asked for.
     */
    String[] locationPermissions = new String[]{
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    boolean isGpsEnabled = false;
    boolean isNetworkEnabled = false;
    /**
     * Shared between get_loaction, the camera-idle listener and the posting thread; the pair 0,0
     * is treated everywhere as no location yet.
     */
    public float flLongitude = 0, flLatitude = 0;
    CShowProgress progress;
    /**
     * Set to "open" or "close" by the time view clicked just before Time_dialog opens; any value
     * other than "open" makes the picker write the close view.
     */
    String timeMode = "";
    /**
     * Written on the worker thread in add_distributor_timing and read inside the runnable it posts
     * to the UI thread.
     */
    String responseCode, responseMessage;
    /**
     * Matched in onRequestPermissionsResult to recognise the location request started by
     * checkPermissions.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;


    /**
     * Get input Time Picker
     */
    private void Time_dialog() {
        System.out.println("Inside Dialog Box");
        final android.app.Dialog dialog = new android.app.Dialog(Add_distributor_timing.this);
        dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_time_picker);
        dialog.show();

        final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
        Button btn_set = (Button) dialog.findViewById(R.id.date_time_set);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        // Shows a 24-hour picker starting at the current hour, so selections are always 0 to 23
        // and need no AM/PM handling.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));


        btn_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Integer hour = timePicker.getCurrentHour();
                Integer minute = timePicker.getCurrentMinute();

                // Pads to two digits so the text matches the "HH : mm" pattern parsed on submit;
                // hour 7 and minute 5 become "07 : 05".
                if (("" + hour).length() < 2) {
                    selectedHour = "0" + hour;
                } else {
                    selectedHour = "" + hour;
                }

                if (("" + minute).length() < 2) {
                    selectedMinute = "0" + minute;
                } else {
                    selectedMinute = "" + minute;
                }

                // Routes the result to whichever view opened the dialog; comparison ignores case.
                if (timeMode.equalsIgnoreCase("open")) {
                    openTimeView.setText(selectedHour + " : " + selectedMinute);
                } else {
                    closeTimeView.setText(selectedHour + " : " + selectedMinute);
                }

            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling leaves the previously chosen time in the view.
                dialog.cancel();
            }
        });
    }

    /**
     * Collects only the permissions not yet granted and requests them in one call; returns false
     * when a request was started, true when all are already granted or the check threw. The user's
     * answer arrives later in onRequestPermissionsResult.
     */
    private boolean checkPermissions(String[] permissions) {
        try {
            List<String> permissionsNeeded = new ArrayList<String>();

            for (String p : permissions) {
                int result = ContextCompat.checkSelfPermission(Add_distributor_timing.this, p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(p);
                }
            }
            if (!permissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), PERMISSION_REQUEST_CODE);
                return false;
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Add selected distributor location and Timing
     */
    public void add_distributor_timing (final String url) {
        // Shown on the UI thread before the worker starts; both UI runnables below hide it, so
        // every path dismisses it.
        progress.showProgress(Add_distributor_timing.this);
        new Thread(new Runnable() {
            public void run() {
                // A fresh client per submission, released in the finally block.
                HttpClient httpclient = new DefaultHttpClient();
                try {

                    HttpPost httppost = new HttpPost(url);

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Add_distributor_timing.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Add_distributor_timing.this, "session_id")));
                    // The intent's "mobile" extra is sent both as DistributorMobileNo and, below,
                    // as EmployeeId.
                    nameValuePairs.add(new BasicNameValuePair("DistributorMobileNo", getIntent().getStringExtra("mobile")));
                    // Strips the spaces the picker adds, so "09 : 30" is sent as "09:30".
                    nameValuePairs.add(new BasicNameValuePair("OfficeOpenTime", openTimeView.getText().toString().replaceAll(" ", "")));
                    nameValuePairs.add(new BasicNameValuePair("OfficeCloseTime", closeTimeView.getText().toString().replaceAll(" ", "")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName",get_spdata(Add_distributor_timing.this, "circlename")));
                    // Coordinates go out as float text, which carries about seven significant
                    // digits.
                    nameValuePairs.add(new BasicNameValuePair("Latitude",flLatitude+""));
                    nameValuePairs.add(new BasicNameValuePair("Longitude", flLongitude+""));
                    nameValuePairs.add(new BasicNameValuePair("LateTime", lateAllowInput.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("MaxDistance", maxDistanceInput.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("ActionType","Approve"));
                    nameValuePairs.add(new BasicNameValuePair("EmployeeId", getIntent().getStringExtra("mobile")));
                    // Always posted; for non-TL types the hidden field is normally empty.
                    nameValuePairs.add(new BasicNameValuePair("BasicSalary", basicSalaryInput.getText().toString()));


                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    // BasicResponseHandler returns the body as text and throws for HTTP status 300
                    // or above, which lands in the outer catch and its connectivity message.
                    final String response = httpclient.execute(httppost, responseHandler);
                    System.out.println("Response : " + response);

                    // parcing json object
                    try {

                        // Wrapping the body in brackets lets a single JSON object parse as a
                        // one-element array. If parsing fails, responseCode is cleared and the UI
                        // branch below shows the error dialog with a generic message.
                        responseCode = null;
                        responseMessage = "Unexpected response from server. Please try again.";
                        JSONArray jsonarra = new JSONArray("[" + response + "]");
                        // Normally a single object; if the body were an array of objects, the last
                        // one's values would win. A missing XCNF1 or XCNF2 key throws into the
                        // catch below.
                        for (int i = 0; i < jsonarra.length(); i++) {
                            JSONObject explrObject = (JSONObject) jsonarra.get(i);
                            responseCode  = explrObject.getString("XCNF1");
                            responseMessage = explrObject.getString("XCNF2");

                        }

                    } catch (Exception e) {
                        responseCode = null;
                        responseMessage = "Unexpected response from server. Please try again.";
                    }

                    // Views may only be touched on the main thread, so the outcome is handed back
                    // with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progress.hideProgress();
                            // Only code 0X1, ignoring case, counts as success; a null code from a
                            // parse failure compares false and takes the error branch.
                            if ("0X1".equalsIgnoreCase(responseCode)) {
                                openTimeView.setText(openTimeView.getText().toString());
                                closeTimeView.setText(closeTimeView.getText().toString());
                                // Success uses this class's dialog, whose OK button returns the
                                // times to the caller and finishes; errors use Connection_dialog
                                // instead.
                                showAlertDialog(Add_distributor_timing.this, "Success!!", responseMessage, true);

                            } else {
                                Connection_dialog alert = new Connection_dialog();
                                alert.showAlertDialog(Add_distributor_timing.this, "Oops!!", responseMessage, false);
                            }
                        }
                    });

                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progress.hideProgress();
                            Connection_dialog alert = new Connection_dialog();
                            alert.showAlertDialog(Add_distributor_timing.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);

                        }
                    });
                } finally {
                    // Runs once the UI runnable has been posted, not after it has run; it does not
                    // touch the views.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Get Current location of TM
     */
    public void get_loaction(final String flowtype) {

        // Checks only fine location; on API 23+ a missing grant falls to the runtime request
        // below.
        if (getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED) {

            GPSTracker gps = new GPSTracker(Add_distributor_timing.this);

            // With tracking off, the user gets the tracker's settings alert and coordinates stay
            // as they were.
            if (gps.getIsGPSTrackingEnabled()) {
                try {
                    LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                    // Last known locations are read only from enabled providers; a disabled
                    // provider leaves its fix null.
                    isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    Location gps_loc = null, network_loc = null, final_loc = null;
                    if (isGpsEnabled)
                        gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    if (isNetworkEnabled)
                        network_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    // getAccuracy is a radius in metres, so the smaller wins: gps 20 and network
                    // 50 keeps gps, gps 80 and network 30 takes network, and a tie keeps gps.
                    if (gps_loc != null && network_loc != null) {
                        if (gps_loc.getAccuracy() > network_loc.getAccuracy()) {
                            final_loc = network_loc;
                        } else {
                            final_loc = gps_loc;
                        }
                    } else {
                        if (gps_loc != null) {
                            final_loc = gps_loc;
                        } else if (network_loc != null) {
                            final_loc = network_loc;
                        }

                    }
                    // If neither provider has a last known fix, final_loc is null, the call throws
                    // into the catch, a toast shows and the coordinates keep their old values.
                    flLatitude = Float.parseFloat(String.valueOf(final_loc.getLatitude()));
                    flLongitude = Float.parseFloat(String.valueOf(final_loc.getLongitude()));
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "fdf" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

            } else {
                gps.showSettingsAlert();
            }
        } else {

            // The runtime request is asynchronous; a grant calls get_loaction again from
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissions(locationPermissions);
            } else {
                Connection_dialog alert = new Connection_dialog();
                alert.showAlertDialog(Add_distributor_timing.this, "Oops!!", "Location Not Found , Try Again or Check Location Settings. If your location is on, please wait and retry or cancel and reopen app", false);
            }

        }
        // Runs after every branch above, so while a permission request is pending the not-found
        // alert also appears. Otherwise the camera zooms to level 15 on the fix, and its idle
        // event then sets the coordinates to the map centre.
        if (flLatitude == 0 && flLongitude == 0) {
            Connection_dialog alert = new Connection_dialog();
            alert.showAlertDialog(Add_distributor_timing.this, "Oops!!", "Location Not Found , Try Again or Check Location Settings. If your location is on, please wait and retry or cancel and reopen app", false);

        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(flLatitude, flLongitude), 15));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates into the frame supplied by BaseActivity, which also provides tv_head.
        getLayoutInflater().inflate(R.layout.activity_add_distributor_timing, frameLayout);

        // The heading is the intent's "name" extra followed by a red suffix rendered through
        // Html.fromHtml.
        tv_head.setText(Html.fromHtml(getIntent().getStringExtra("name") + "<font color='red'>  (Add Timing and Location)</font>"));
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        calendar = Calendar.getInstance();
        progress = new CShowProgress();
        // onMapReady is called later on the main thread, after the views below have been bound.
        mapFragment.getMapAsync(this);
        openTimeView = (TextView) findViewById(R.id.tv_opentime);
        closeTimeView = (TextView) findViewById(R.id.tv_closetime);
        submitView = (TextView) findViewById(R.id.tv_submit);
        lateAllowInput = (EditText) findViewById(R.id.tv_lateallow);
        salaryLayout = (LinearLayout) findViewById(R.id.ll_bs);
        basicSalaryInput = (EditText) findViewById(R.id.et_bs);

        // Basic salary is only asked for TL
        if (!getIntent().getStringExtra("type").equalsIgnoreCase("TL")) {
            // Collapsed by zeroing its layout size; the field still exists and its text is still
            // posted.
            salaryLayout.getLayoutParams().height = 0;
            salaryLayout.getLayoutParams().width = 0;

        }
        maxDistanceInput = (EditText) findViewById(R.id.tv_maxdistallow);

        // Each time view records its mode before opening the shared picker, so the set button
        // knows which view to fill.
        openTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeMode = "open";
                Time_dialog();

            }
        });

        closeTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeMode = "close";
                Time_dialog();

            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Open time, close time, maximum distance and late allowance are required here;
                // basic salary is checked later and only for TL.
                if (openTimeView.length() > 0 && closeTimeView.length() > 0 && maxDistanceInput.length() > 0 && lateAllowInput.length() > 0) {


                    // Zero for both coordinates means neither a device fix nor a map move has set
                    // a location.
                    if (flLatitude == 0 && flLongitude == 0) {
                        Connection_dialog alert = new Connection_dialog();
                        alert.showAlertDialog(Add_distributor_timing.this, "Oops!!", "Location Not Found , Try Again or Check Location Settings. If your location is on, please wait and retry or cancel and reopen app", false);

                    } else {
                        try {
                            String start = openTimeView.getText().toString();
                            // Both times parse onto the same base date, so the comparison is by
                            // time of day only. "09 : 30" to "18 : 00" passes, while "18 : 00" to
                            // "09 : 30" or equal times fail because after() is strict.
                            Date startTime = new SimpleDateFormat("HH : mm").parse(start);
                            Calendar startTimeCalendar = Calendar.getInstance();
                            startTimeCalendar.setTime(startTime);


                            String end = closeTimeView.getText().toString();
                            Date endTime = new SimpleDateFormat("HH : mm").parse(end);
                            Calendar endTimeCalendar = Calendar.getInstance();
                            endTimeCalendar.setTime(endTime);


                            if (endTimeCalendar.getTime().after(startTimeCalendar.getTime())) {

                                // Endpoint choice: type TL posts to ApproveTMByRM and needs a
                                // basic salary. Otherwise a stored utype of "E" posts to
                                // UpdateWorkingTimeByRM, and any other utype posts to
                                // UpdateWorkingTimeByTM.
                                if (getIntent().getStringExtra("type").equalsIgnoreCase("TL")) {
                                    if(basicSalaryInput.length()>0) {
                                        add_distributor_timing(Main_url.urll+"ApproveTMByRM");
                                    }else{
                                        basicSalaryInput.setError("Fill basic salary");
                                    }
                                } else {
                                    if (get_spdata(Add_distributor_timing.this, "utype").equalsIgnoreCase("E")) {
                                        add_distributor_timing(Main_url.urll+"UpdateWorkingTimeByRM");
                                    } else {
                                        add_distributor_timing(Main_url.urll+"UpdateWorkingTimeByTM");
                                    }


                                }
                            } else {
                                Toast.makeText(Add_distributor_timing.this, "Open time always before close time", Toast.LENGTH_SHORT).show();

                            }


                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    // Flags every empty required field at once, not just the first.
                    if (openTimeView.length() == 0) {
                        openTimeView.setError("Add Open Time");
                    }
                    if (closeTimeView.length() == 0) {
                        closeTimeView.setError("Add Close Time");
                    }
                    if (lateAllowInput.length() == 0) {
                        lateAllowInput.setError("");
                    }
                    if (maxDistanceInput.length() == 0) {
                        maxDistanceInput.setError("");
                    }
                }
            }
        });
    }

    /**
     * Google Map method on Map Loaded
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before get_loaction runs, because that method animates the map.
        mMap = googleMap;
        get_loaction("timing");
        // After every pan, zoom or animation settles, the map centre becomes the location to
        // submit, so the user sets it by moving the map. This replaces any earlier device fix.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {
                CameraPosition cameraPosition = mMap.getCameraPosition();
                LatLng dsd = cameraPosition.target;
                // Narrows the centre's double coordinates to float through their text form.
                flLatitude = Float.parseFloat("" + dsd.latitude);
                flLongitude = Float.parseFloat("" + dsd.longitude);
            }
        });
    }


    /**
     * Logs the result of a permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:

                // Only the first result is checked; a grant retries get_loaction, and a denial is
                // only logged, leaving the coordinates at zero.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.e("value", "Permission Granted, Now you can save image .");
                    get_loaction("timing");

                } else {

                    Log.e("value", "Permission Denied, You cannot save image.");

                }
                break;
        }
    }

    /**
     * Alert dialog box to show success or error
     */
    public void showAlertDialog(Context context, String heading, String message, Boolean status) {
        try {
            // A custom title-less dialog with a transparent window, so only the layout's own
            // background shows.
            final android.app.Dialog dialog = new android.app.Dialog(context);
            dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            final ImageView icon = (ImageView) dialog.findViewById(R.id.iv_alert);
            final TextView headingTextview = (TextView) dialog.findViewById(R.id.tv_heading);
            final TextView textarea = (TextView) dialog.findViewById(R.id.tv_message);
            headingTextview.setText(heading);
            textarea.setText(message);

            TextView ok = (TextView) dialog.findViewById(R.id.tv_ok);

            // status picks the icon only; heading and message come from the caller.
            if (status) {
                icon.setImageResource(R.drawable.icon_successful);
            } else {
                icon.setImageResource(R.drawable.icon_error);

            }
            // OK returns the two time texts joined by "/", for example "09 : 30/18 : 00", with
            // RESULT_OK, then finishes. This happens whatever status was passed.
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent result = new Intent();
                    result.putExtra("time",openTimeView.getText().toString()+"/"+closeTimeView.getText().toString());
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
            dialog.show();
            // Not cancelable, so back presses cannot close it and OK is the only way out; any
            // exception while building it is swallowed and nothing is shown.
            dialog.setCancelable(false);
        } catch (Exception e) {
        }

    }

}
