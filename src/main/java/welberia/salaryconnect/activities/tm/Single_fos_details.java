/*
 * Shows one person's attendance, either as today's check-in and check-out markers on a map or as a
 * month or date-range list, with the records fetched from server endpoints on background threads.
 * onCreate binds the views, wires the floating profile and salary buttons, hides the header for
 * some users and requests the map. onMapReady then picks the first view, either today's map or a
 * month list, and registers the tab, date-picker and list-row listeners. Four fetch methods share
 * one set of parallel per-day String arrays and the statusCode and statusMessage fields; each
 * fills them on a worker thread and then, on the UI thread, either draws markers and status texts
 * or builds a list adapter. The TM variants run when the "name" extra contains "My Attendance" and
 * the stored utype is "D", and they also fill the retailer-name arrays. Month_dialog feeds a
 * chosen month or a from/to range back into these fetches.
 */
package welberia.salaryconnect.activities.tm;

import welberia.salaryconnect.constants.Main_url;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.Individual_profile;
import welberia.salaryconnect.activities.common.Salary_details;
import welberia.salaryconnect.adapter.Adapter_attendance;
import welberia.salaryconnect.adapter.Adapter_attendance_tm;
import welberia.salaryconnect.utils.CShowProgress;
import welberia.salaryconnect.utils.MovableFloatingActionButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Java class to load the locations of FOS/TM.
 */

public class Single_fos_details extends BaseActivity implements OnMapReadyCallback {


    /**
     * Assigned only in onMapReady and read by add_marker and the fetch callbacks. Every fetch is
     * started from onMapReady or from a listener registered there, so the map exists by the time
     * any result arrives.
     */
    private GoogleMap mMap;
    TextView checkInText, checkOutText, monthText, tabOne, tabTwo, tabThree, fromText, toText, errorText;
    RelativeLayout detailsLayout;
    LinearLayout tabLayout, rangeLayout;
    Calendar calendar;
    /**
     * Boxed values written by the picker's Set button: year, month stored 1-based (picker month
     * plus one), and day of month.
     */
    Integer selectedYear, selectedMonth, selectedDay;
    /**
     * fromDate and toDate are built in Month_dialog as year-month-day with no zero padding, so
     * month 3, day 5 gives "<year>-3-5". today is set in onMapReady in zero-padded yyyy-MM-dd
     * form.
     */
    String fromDate, toDate, today;
    ListView listAttendance;
    CShowProgress progress;
    /**
     * Written by the worker thread of whichever fetch ran last and read inside its runOnUiThread
     * block. When a response holds more than one object, the last object's values win.
     */
    String statusCode, statusMessage;
    /**
     * Parallel arrays that share one index per attendance record, in server order. Each successful
     * parse reallocates all of them to the dstlists length, and the list click listener uses a row
     * position directly as an index into them. The display arrays receive the same values as
     * attendanceDates and the two distance arrays. Only the TM fetches allocate and fill the two
     * retailer-name arrays.
     */
    String[] distributorLatitudes, distributorLongitudes, checkInLatitudes, checkInLongitudes, checkOutLatitudes, checkOutLongitudes,
            checkInTimes, checkOutTimes, attendanceDates, checkOutDistances, checkInDistances, attendanceStatuses, displayDates, displayCheckOutDistances, displayCheckInDistances, workingHours,
            checkInRetailerNames, checkOutRetailerNames;
    /**
     * Indexed by month number minus one. monthText holds text such as "March/<year>", and the
     * month fetches split it on "/" and send the month name itself as the Month parameter.
     */
    String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    //Floating buttons
    MovableFloatingActionButton profileButton, salaryButton;
    /**
     * "1" means the tab layout is showing and "2" means a list row was opened into the map details
     * view. onBackPressed uses it to return from "2" to "1" instead of leaving the activity.
     */
    String viewState = "1";

    /**
     * Opens a custom date-picker dialog whose mode comes from type. "month" hides the day field,
     * sets a fixed earliest date and fetches the chosen month. "from" and "to" each fill one end
     * of a range and fetch only once both ends have a label.
     */
    private void Month_dialog(final String type) {
        System.out.println("Inside Dialog Box");

        // The dialog is shown before the picker and buttons are looked up, because their views
        // come from the content set on the dialog just above.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_date_picker);
        dialog.show();

        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
        Button setButton = (Button) dialog.findViewById(R.id.date_time_set);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);


        // Starts at the Calendar captured once in onCreate, so the picker always opens at the
        // activity's creation date, not at the last pick. The change listener is null because
        // values are read only when Set is pressed.
        datePicker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);

        // Month mode: the layout children are fetched, then the framework's own "day" view id is
        // looked up through Resources.getSystem() and hidden, so only the month and year fields
        // remain visible.
        if (type.equalsIgnoreCase("month")) {
            LinearLayout llFirst = (LinearLayout) datePicker.getChildAt(0);
            LinearLayout llSecond = (LinearLayout) llFirst.getChildAt(0);
            datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
        }
        // The earliest selectable date applies only in month mode. From and to picks are limited
        // only by the maximum date below.
        if (type.equalsIgnoreCase("month")) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
            // Stays 0, the epoch, if parsing fails, so the picker then allows any past date.
            long min = 0;
            try {
                // Parsed with Locale.ENGLISH so the month abbreviation in the pattern and the
                // constant match on any device language.
                Date mdate = sdf.parse("Mar 01 2019");
                min = mdate.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            datePicker.setMinDate(min);
        }
        // The maximum is the current instant in every mode, so no future month or range end can be
        // picked.
        datePicker.setMaxDate(System.currentTimeMillis());

        // All work happens on Set: the dialog closes, the picked values go into the fields, and
        // the label and fetch for the current mode follow.
        setButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // DatePicker months are 0-based, so January comes back as 0 and is stored as 1.
                selectedMonth = datePicker.getMonth() + 1;
                selectedYear = datePicker.getYear();
                selectedDay = datePicker.getDayOfMonth();
                String month, year;
                // Pads a single-digit month to two characters, so 3 becomes "03". The padded
                // string is only passed through Integer.parseInt, so monthNames[parseInt("03") -
                // 1] gives "March".
                if (selectedMonth.toString().length() == 1) {
                    month = "0" + selectedMonth.toString();
                } else {
                    month = selectedMonth.toString();
                }
                year = selectedYear.toString();
                if (type.equalsIgnoreCase("month")) {
                    // Writes "MonthName/year", the exact form the month fetches split on "/".
                    // Changing this format changes the Month and Year parameters they send.
                    monthText.setText(monthNames[Integer.parseInt(month) - 1] + "/" + year);
                    // This test, a name extra containing "My Attendance" and a stored utype of
                    // "D", picks the TM endpoints here and everywhere else in this class.
                    if (getIntent().getStringExtra("name").contains("My Attendance") && get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                        get_attendane_by_month_tm();
                    } else {
                        get_attendane_by_month();
                    }
                } else if (type.equalsIgnoreCase("from")) {
                    // The unpadded month and day are used here, so the range sent to the server
                    // differs in form from the zero-padded today value.
                    fromDate = selectedYear + "-" + selectedMonth + "-" + selectedDay;
                    // The label reads day/MonthName/year, for example "5/March/<year>". The "/" it
                    // contains is what the to branch checks for.
                    fromText.setText(selectedDay.toString() + "/" + monthNames[Integer.parseInt(month) - 1] + "/" + year);

                    // Fetches only when the other end also has a label containing "/", the
                    // separator this dialog writes. Picking just one end changes only its label.
                    if (toText.getText().toString().contains("/")) {
                        if (getIntent().getStringExtra("name").contains("My Attendance") && get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                            // Filter "" makes the callback build the list adapter rather than
                            // drawing today's map view.
                            get_currentdate_location_tm(Main_url.urll+"GetAttendanceByDateRangeTM", fromDate, toDate, "");
                        } else {
                            get_currentdate_location(Main_url.urll+"GetAttendanceByDateRange", fromDate, toDate, "");
                        }
                    }

                } else {
                    // Reached for any type other than "month" and "from". In this class only "to"
                    // is passed here.
                    toDate = selectedYear + "-" + selectedMonth + "-" + selectedDay;
                    toText.setText(selectedDay.toString() + "/" + monthNames[Integer.parseInt(month) - 1] + "/" + year);
                    // Same rule as the from branch: a fetch starts only once the from label holds
                    // a picked date.
                    if (fromText.getText().toString().contains("/")) {
                        if (getIntent().getStringExtra("name").contains("My Attendance") && get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                            get_currentdate_location_tm(Main_url.urll+"GetAttendanceByDateRangeTM", fromDate, toDate, "");
                        } else {
                            get_currentdate_location(Main_url.urll+"GetAttendanceByDateRange", fromDate, toDate, "");
                        }
                    }
                }
            }
        });
        // Cancel closes the dialog and leaves every field and label unchanged.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }


    /**
     * Java method to add markers.
     *
     * @param title
     * @param lat
     * @param lon
     */
    public void add_marker(String title, String lat, String lon) {
        // The icon is chosen by the first matching substring of the title, tested in order. "Shop"
        // and "Attendance not marked" share the distributor icon, "Check-In" gets its own icon,
        // and any other title, in practice the check-out marker, gets the check-out icon.
        // Coordinates are parsed as floats. A parse failure, or a map that is not yet set, is
        // caught and swallowed, so no marker is added and the camera stays where it was.
        try {
            if (title.contains("Shop")) {
                // showInfoWindow is called on each new marker. Google Maps keeps one info window
                // open at a time, so after several calls only the last marker's title stays
                // visible.
                mMap.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(lat), Float.parseFloat(lon))).title(title)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_dist))).showInfoWindow();
            } else if (title.contains("Attendance not marked")) {
                mMap.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(lat), Float.parseFloat(lon))).title(title)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_dist))).showInfoWindow();
            } else if (title.contains("Check-In")) {
                mMap.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(lat), Float.parseFloat(lon))).title(title)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_ci))).showInfoWindow();
            } else {
                mMap.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(lat), Float.parseFloat(lon))).title(title)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_co))).showInfoWindow();
            }
            // The camera moves to every marker in turn at zoom level 12, so when shop, check-in
            // and check-out are added in that order it ends centred on the last one added.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Float.parseFloat(lat), Float.parseFloat(lon)), 12));
        } catch (Exception e) {

        }
    }

    /**
     * Java method to get the location array of FOS.
     */
    public void get_attendane_by_month() {
        // Hides the list and clears any old error before the request, so stale rows and messages
        // don't show while the new month loads.
        listAttendance.setVisibility(View.INVISIBLE);
        errorText.setText("");
        // Split on the UI thread before the worker starts. For "March/<year>", element 0 is
        // "March" and element 1 is the year. A label without "/" would make element 1 missing and
        // throw inside the worker, which the outer catch reports as a connectivity message.
        final String[] monthyear = monthText.getText().toString().split("/");
        progress.showProgress(Single_fos_details.this);
        // A new raw thread is started for each call. Overlapping calls all write to the same
        // shared arrays and status fields.
        new Thread(new Runnable() {


            @Override
            public void run() {

                // A fresh client is created for each request and shut down in the finally block
                // below, whether the request succeeds or fails.
                HttpClient httpclient = new DefaultHttpClient();
                try {

                    HttpPost httppost = new HttpPost(Main_url.urll+"MonthWiseAttendance");
                    // Add data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                    // The caller's mobile number, session key and circle name come from stored
                    // preferences through get_spdata. DSTMobileNo is the viewed person's mobile
                    // number taken from the launching intent.
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Single_fos_details.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Single_fos_details.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("DSTMobileNo", getIntent().getStringExtra("mobile")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Single_fos_details.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("Month", monthyear[0]));
                    nameValuePairs.add(new BasicNameValuePair("Year", monthyear[1]));


                    // The pairs are sent as a form-urlencoded POST body.
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());

                    try {

                        // The body is wrapped in brackets so that a single JSON object parses as a
                        // one-element array, and the loop then runs exactly once for it.
                        JSONArray jsonArray = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject objs = (JSONObject) jsonArray.get(i);
                            statusCode = objs.getString("XCNF1");
                            statusMessage = objs.getString("XCNF2");

                            // dstlists is parsed only when XCNF1 equals "0X1", ignoring case. For
                            // any other code, statusMessage keeps XCNF2 for the UI thread to
                            // display.
                            if ("0X1".equalsIgnoreCase(statusCode)) {

                                // dstlists arrives as a string that holds a JSON array, so it is
                                // read with getString and then parsed a second time below.
                                String dstListString = objs.getString("dstlists");

                                try {

                                    JSONArray dstListArray = new JSONArray(dstListString);
                                    // Every array is reallocated to the same length before
                                    // filling, which keeps them parallel. An empty dstlists gives
                                    // zero-length arrays.
                                    distributorLatitudes = new String[dstListArray.length()];
                                    distributorLongitudes = new String[dstListArray.length()];
                                    checkInLatitudes = new String[dstListArray.length()];
                                    checkInLongitudes = new String[dstListArray.length()];
                                    checkOutLatitudes = new String[dstListArray.length()];
                                    checkOutLongitudes = new String[dstListArray.length()];
                                    checkInTimes = new String[dstListArray.length()];
                                    checkOutTimes = new String[dstListArray.length()];
                                    attendanceDates = new String[dstListArray.length()];
                                    checkOutDistances = new String[dstListArray.length()];
                                    checkInDistances = new String[dstListArray.length()];
                                    attendanceStatuses = new String[dstListArray.length()];
                                    displayDates = new String[dstListArray.length()];
                                    displayCheckOutDistances = new String[dstListArray.length()];
                                    displayCheckInDistances = new String[dstListArray.length()];
                                    workingHours = new String[dstListArray.length()];
                                    // getString throws if a key is missing. The empty catch then
                                    // stops filling, leaving the remaining slots null while
                                    // statusCode still reports success.
                                    for (int j = 0; j < dstListArray.length(); j++) {

                                        JSONObject dstObj = (JSONObject) dstListArray.get(j);

                                        // For this endpoint, the distributor coordinates become
                                        // the "Shop" marker position.
                                        distributorLatitudes[j] = dstObj.getString("DistributorLatitude");
                                        distributorLongitudes[j] = dstObj.getString("DistributorLongitude");
                                        // Latitude and Longitude hold the check-in point, and the
                                        // keys ending in "Out" hold the check-out point.
                                        checkInLatitudes[j] = dstObj.getString("Latitude");
                                        checkInLongitudes[j] = dstObj.getString("Longitude");
                                        checkOutLatitudes[j] = dstObj.getString("LatitudeOut");
                                        checkOutLongitudes[j] = dstObj.getString("LongitudeOut");
                                        checkInTimes[j] = dstObj.getString("Attendance_Time");
                                        checkOutTimes[j] = dstObj.getString("AttendanceOut_Time");
                                        attendanceDates[j] = dstObj.getString("Attendance_Date");
                                        checkOutDistances[j] = dstObj.getString("DistanceCheckOut");
                                        checkInDistances[j] = dstObj.getString("Distance");
                                        attendanceStatuses[j] = dstObj.getString("Status");
                                        // The display arrays receive the same values as
                                        // attendanceDates and the two distance arrays.
                                        displayDates[j] = dstObj.getString("Attendance_Date");
                                        displayCheckOutDistances[j] = dstObj.getString("DistanceCheckOut");
                                        displayCheckInDistances[j] = dstObj.getString("Distance");
                                        workingHours[j] = dstObj.getString("UserWorkingHour");


                                    }
                                } catch (Exception e) {
                                }

                            }
                        }
                    } catch (Exception e) {
                        // Reached when the body or its fields don't parse as expected. The empty
                        // code sends the UI thread to its error branch, which shows this retry
                        // text.
                        statusCode = "";
                        statusMessage = "Unable to load attendance. Please try again.";
                    }
                    // Views may only be touched on the main thread, so all results are shown from
                    // here. The progress indicator is hidden first on every path.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progress.hideProgress();


                            if ("0X1".equalsIgnoreCase(statusCode)) {

                                listAttendance.setVisibility(View.VISIBLE);
                                // The adapter gets the arrays in server order, and that order is
                                // what ties a tapped row's position to the coordinates read by the
                                // list click listener.
                                Adapter_attendance adapter = new Adapter_attendance(Single_fos_details.this, attendanceDates, checkInTimes, checkOutTimes, workingHours, checkInDistances, checkOutDistances, attendanceStatuses, "");
                                listAttendance.setAdapter(adapter);
                            } else {
                                // A failure code shows the server's XCNF2 text, or the retry text
                                // set by the parse catch.
                                errorText.setText(statusMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure in the request, including an HTTP error status, shows this one
                    // connectivity message whatever the real cause.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            errorText.setText("We can not detect any internet connectivity. Please check your internet connection and try again.");
                        }
                    });
                } finally {
                    // Runs after the success and the error paths alike, releasing the client's
                    // connections.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }


    /**
     * Java method to get the location array of TM.
     */
    public void get_attendane_by_month_tm() {
        // The same flow as get_attendane_by_month, but it calls the TM endpoint, identifies the
        // person as TMMobileNo, reads nearest-store fields in place of distributor ones, and also
        // fills the two retailer-name arrays for the TM adapter.
        listAttendance.setVisibility(View.INVISIBLE);
        errorText.setText("");
        // Expects monthText in "MonthName/year" form, as written by Month_dialog, the second tab
        // and the "month" extra.
        final String[] monthyear = monthText.getText().toString().split("/");
        progress.showProgress(Single_fos_details.this);
        new Thread(new Runnable() {


            @Override
            public void run() {

                HttpClient httpclient = new DefaultHttpClient();
                try {

                    // The endpoint name is appended to the shared base URL held in Main_url.urll.
                    HttpPost httppost = new HttpPost(Main_url.urll+"MonthWiseAttendanceTM");// Add data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Single_fos_details.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Single_fos_details.this, "session_id")));
                    // TMMobileNo replaces DSTMobileNo; the value is still the launching intent's
                    // mobile extra.
                    nameValuePairs.add(new BasicNameValuePair("TMMobileNo", getIntent().getStringExtra("mobile")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Single_fos_details.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("Month", monthyear[0]));
                    nameValuePairs.add(new BasicNameValuePair("Year", monthyear[1]));


                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());

                    try {

                        // The same bracket wrapping as the FOS fetch, so one JSON object becomes a
                        // one-element array.
                        JSONArray jsonArray = new JSONArray("[" + responseBody + "]");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject objs = (JSONObject) jsonArray.get(i);
                            statusCode = objs.getString("XCNF1");
                            statusMessage = objs.getString("XCNF2");

                            // Records are parsed only when the status code equals "0X1", ignoring
                            // case.
                            if ("0X1".equalsIgnoreCase(statusCode)) {

                                String dstListString = objs.getString("dstlists");

                                try {

                                    JSONArray dstListArray = new JSONArray(dstListString);
                                    distributorLatitudes = new String[dstListArray.length()];
                                    distributorLongitudes = new String[dstListArray.length()];
                                    checkInLatitudes = new String[dstListArray.length()];
                                    checkInLongitudes = new String[dstListArray.length()];
                                    checkOutLatitudes = new String[dstListArray.length()];
                                    checkOutLongitudes = new String[dstListArray.length()];
                                    checkInTimes = new String[dstListArray.length()];
                                    checkOutTimes = new String[dstListArray.length()];
                                    attendanceDates = new String[dstListArray.length()];
                                    checkOutDistances = new String[dstListArray.length()];
                                    checkInDistances = new String[dstListArray.length()];
                                    attendanceStatuses = new String[dstListArray.length()];
                                    displayDates = new String[dstListArray.length()];
                                    displayCheckOutDistances = new String[dstListArray.length()];
                                    displayCheckInDistances = new String[dstListArray.length()];
                                    workingHours = new String[dstListArray.length()];
                                    // Only the TM fetches allocate these two arrays. The map and
                                    // list code reads them only behind the same "My Attendance"
                                    // and utype "D" test that selects these fetches.
                                    checkInRetailerNames = new String[dstListArray.length()];
                                    checkOutRetailerNames = new String[dstListArray.length()];
                                    for (int j = 0; j < dstListArray.length(); j++) {

                                        JSONObject dstObj = (JSONObject) dstListArray.get(j);

                                        // The nearest store at check-in is stored in the
                                        // distributor arrays, so for TM records the "Shop" marker
                                        // shows that store.
                                        distributorLatitudes[j] = dstObj.getString("NearestStoreLatitudeCheckIn");//TM specific
                                        distributorLongitudes[j] = dstObj.getString("NearestStoreLongitudeCheckIn");//TM specific
                                        checkInLatitudes[j] = dstObj.getString("Latitude");
                                        checkInLongitudes[j] = dstObj.getString("Longitude");
                                        checkOutLatitudes[j] = dstObj.getString("LatitudeOut");
                                        checkOutLongitudes[j] = dstObj.getString("LongitudeOut");
                                        checkInTimes[j] = dstObj.getString("Attendance_Time");
                                        checkOutTimes[j] = dstObj.getString("AttendanceOut_Time");
                                        attendanceDates[j] = dstObj.getString("Attendance_Date");
                                        // Distances are taken from the nearest-store fields, so
                                        // the shown "Mtr. away" values refer to that store.
                                        checkOutDistances[j] = dstObj.getString("NearestStoreDistanceCheckOut");//TM specific
                                        checkInDistances[j] = dstObj.getString("NearestStoreDistanceCheckIn");//TM specific
                                        attendanceStatuses[j] = dstObj.getString("Status");
                                        displayDates[j] = dstObj.getString("Attendance_Date");
                                        displayCheckOutDistances[j] = dstObj.getString("NearestStoreDistanceCheckOut");//TM specific
                                        displayCheckInDistances[j] = dstObj.getString("NearestStoreDistanceCheckIn");//TM specific
                                        workingHours[j] = dstObj.getString("UserWorkingHour");
                                        // These names are later appended as "from <name>" to the
                                        // check-in and check-out texts.
                                        checkInRetailerNames[j] = dstObj.getString("NearestStoreRetailerNameCheckIn");//TM specific
                                        checkOutRetailerNames[j] = dstObj.getString("NearestStoreRetailerNameCheckOut");//TM specific
                                    }
                                } catch (Exception e) {
                                }

                            }
                        }
                    } catch (Exception e) {
                    }
                    // Results are shown on the UI thread, and the progress indicator is hidden
                    // first.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progress.hideProgress();


                            if ("0X1".equalsIgnoreCase(statusCode)) {

                                listAttendance.setVisibility(View.VISIBLE);
                                // The TM adapter takes the same arrays as Adapter_attendance plus
                                // the two retailer-name arrays, in the same row order.
                                Adapter_attendance_tm adapter = new Adapter_attendance_tm(Single_fos_details.this, attendanceDates, checkInTimes, checkOutTimes, workingHours, checkInDistances, checkOutDistances, attendanceStatuses, "", checkInRetailerNames, checkOutRetailerNames);
                                listAttendance.setAdapter(adapter);
                            } else {
                                errorText.setText(statusMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Request failures of any kind show the same connectivity message as the other
                    // fetches.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            errorText.setText("We can not detect any internet connectivity. Please check your internet connection and try again.");
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }


    /**
     * Java method to get the location array for FOS Selected for given date range.
     */
    public void get_currentdate_location(final String url, final String fromDate, final String toDate, final String filter) {
        // Fetches records for an explicit date range from the given URL. With filter "today" it
        // draws only the first record on the map and in the check-in and check-out texts. Any
        // other filter shows all records in the list.
        listAttendance.setVisibility(View.INVISIBLE);
        errorText.setText("");
        progress.showProgress(Single_fos_details.this);
        new Thread(new Runnable() {


            @Override
            public void run() {

                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    // Add data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Single_fos_details.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Single_fos_details.this, "session_id")));
                    // This endpoint takes the viewed person's mobile extra under the EmployeeId
                    // key.
                    nameValuePairs.add(new BasicNameValuePair("EmployeeId", getIntent().getStringExtra("mobile")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Single_fos_details.this, "circlename")));
                    // The dates are sent as given: zero-padded yyyy-MM-dd for today, or the
                    // unpadded year-month-day strings built by Month_dialog.
                    nameValuePairs.add(new BasicNameValuePair("AttendanceFrom", fromDate));
                    nameValuePairs.add(new BasicNameValuePair("AttendanceTo", toDate));


                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());

                    try {

                        // The body is wrapped so that one object parses as a one-element array.
                        JSONArray jsonArray = new JSONArray("[" + responseBody + "]");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject objs = (JSONObject) jsonArray.get(i);
                            statusCode = objs.getString("XCNF1");
                            statusMessage = objs.getString("XCNF2");

                            if ("0X1".equalsIgnoreCase(statusCode)) {

                                String dstListString = objs.getString("dstlists");

                                try {

                                    // The same allocate-then-fill parse as the month fetch, with
                                    // the same keys.
                                    JSONArray dstListArray = new JSONArray(dstListString);
                                    distributorLatitudes = new String[dstListArray.length()];
                                    distributorLongitudes = new String[dstListArray.length()];
                                    checkInLatitudes = new String[dstListArray.length()];
                                    checkInLongitudes = new String[dstListArray.length()];
                                    checkOutLatitudes = new String[dstListArray.length()];
                                    checkOutLongitudes = new String[dstListArray.length()];
                                    checkInTimes = new String[dstListArray.length()];
                                    checkOutTimes = new String[dstListArray.length()];
                                    attendanceDates = new String[dstListArray.length()];
                                    checkOutDistances = new String[dstListArray.length()];
                                    checkInDistances = new String[dstListArray.length()];
                                    attendanceStatuses = new String[dstListArray.length()];
                                    displayDates = new String[dstListArray.length()];
                                    displayCheckOutDistances = new String[dstListArray.length()];
                                    displayCheckInDistances = new String[dstListArray.length()];
                                    workingHours = new String[dstListArray.length()];
                                    for (int j = 0; j < dstListArray.length(); j++) {

                                        JSONObject dstObj = (JSONObject) dstListArray.get(j);

                                        distributorLatitudes[j] = dstObj.getString("DistributorLatitude");
                                        distributorLongitudes[j] = dstObj.getString("DistributorLongitude");
                                        checkInLatitudes[j] = dstObj.getString("Latitude");
                                        checkInLongitudes[j] = dstObj.getString("Longitude");
                                        checkOutLatitudes[j] = dstObj.getString("LatitudeOut");
                                        checkOutLongitudes[j] = dstObj.getString("LongitudeOut");
                                        checkInTimes[j] = dstObj.getString("Attendance_Time");
                                        checkOutTimes[j] = dstObj.getString("AttendanceOut_Time");
                                        attendanceDates[j] = dstObj.getString("Attendance_Date");
                                        checkOutDistances[j] = dstObj.getString("DistanceCheckOut");
                                        checkInDistances[j] = dstObj.getString("Distance");
                                        attendanceStatuses[j] = dstObj.getString("Status");
                                        displayDates[j] = dstObj.getString("Attendance_Date");
                                        displayCheckOutDistances[j] = dstObj.getString("DistanceCheckOut");
                                        displayCheckInDistances[j] = dstObj.getString("Distance");
                                        workingHours[j] = dstObj.getString("UserWorkingHour");
                                    }
                                } catch (Exception e) {
                                }

                            }
                        }
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progress.hideProgress();

                            // Success path. The map is cleared whatever the filter, so a range
                            // fetch also removes earlier markers.
                            if ("0X1".equalsIgnoreCase(statusCode)) {
                                //Map Settings
                                mMap.clear();
                                // The today view reads only index 0, the first record the server
                                // returned for the one-day range.
                                if (filter.equalsIgnoreCase("today")) {
                                    //Add markers
                                    mMap.clear();
                                    // A coordinate is used only if it is longer than 3 characters
                                    // and is not the text "null", which getString returns for a
                                    // JSON null. So "0.0" with 3 characters is skipped, while a
                                    // value such as "28.61" is drawn.
                                    if (distributorLatitudes[0].length() > 3 && !distributorLatitudes[0].equalsIgnoreCase("null")) {
                                        add_marker("Shop", distributorLatitudes[0], distributorLongitudes[0]);
                                    }
                                    // Markers are added in the order shop, check-in, check-out,
                                    // and the camera ends on the last one added.
                                    if (checkInLatitudes[0].length() > 3 && !checkInLatitudes[0].equalsIgnoreCase("null")) {
                                        add_marker("Check-In (" + checkInTimes[0] + ")", checkInLatitudes[0], checkInLongitudes[0]);
                                    }
                                    if (checkOutLatitudes[0].length() > 3 && !checkOutLatitudes[0].equalsIgnoreCase("null")) {
                                        add_marker("Check-Out (" + checkOutTimes[0] + ")", checkOutLatitudes[0], checkOutLongitudes[0]);
                                    }
                                    //Change View to attendance status
                                    if (!checkInTimes[0].equalsIgnoreCase("null") && !checkInTimes[0].equalsIgnoreCase("")) {
                                        // Gives text such as "09:30  (120 Mtr. away)", with the
                                        // distance inserted as the server sent it.
                                        checkInText.setText(checkInTimes[0] + "  (" + checkInDistances[0] + " Mtr. away)");
                                    } else {
                                        checkInText.setText(attendanceStatuses[0]);
                                    }
                                    if (!checkOutTimes[0].equalsIgnoreCase("null") && !checkOutTimes[0].equalsIgnoreCase("")) {
                                        checkOutText.setText(checkOutTimes[0] + "  (" + checkOutDistances[0] + " Mtr. away)");
                                    } else {
                                        checkOutText.setText(attendanceStatuses[0]);
                                    }
                                    // An empty status overrides the check-in text and adds one
                                    // more marker at the shop position titled "Attendance not
                                    // marked". It uses the same distributor icon, so it sits on
                                    // top of any "Shop" marker added above.
                                    if (attendanceStatuses[0].equalsIgnoreCase("")) {
                                        checkInText.setText("Attendance not marked");
                                        //Add Shop location
                                        if (distributorLatitudes[0].length() > 3 && !distributorLatitudes[0].equalsIgnoreCase("null")) {
                                            add_marker("Attendance not marked", distributorLatitudes[0], distributorLongitudes[0]);
                                        }
                                    }
                                } else {
                                    // Any filter other than "today" shows the list with the FOS
                                    // adapter, in the same row order as the arrays.
                                    listAttendance.setVisibility(View.VISIBLE);
                                    Adapter_attendance adapter = new Adapter_attendance(Single_fos_details.this, attendanceDates, checkInTimes, checkOutTimes, workingHours, checkInDistances, checkOutDistances, attendanceStatuses, "");
                                    listAttendance.setAdapter(adapter);
                                }


                            } else {
                                // A failure code shows the server's message.
                                errorText.setText(statusMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Request failures show the generic connectivity message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            errorText.setText("We can not detect any internet connectivity. Please check your internet connection and try again.");
                        }
                    });
                } finally {
                    // The client is shut down on every path.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }


    /**
     * Java method to get the location array for TM Selected for given date range.
     */
    public void get_currentdate_location_tm(final String url, final String fromDate, final String toDate, final String filter) {
        // The TM version of get_currentdate_location. It uses TMMobileNo, reads nearest-store
        // fields and retailer names, and adds "from <retailer>" to the today texts and uses the TM
        // adapter for lists.
        listAttendance.setVisibility(View.INVISIBLE);
        errorText.setText("");
        progress.showProgress(Single_fos_details.this);
        new Thread(new Runnable() {


            @Override
            public void run() {

                HttpClient httpclient = new DefaultHttpClient();
                try {

                    HttpPost httppost = new HttpPost(url);
                    // Add data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Single_fos_details.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Single_fos_details.this, "session_id")));
                    // TMMobileNo carries the launching intent's mobile extra.
                    nameValuePairs.add(new BasicNameValuePair("TMMobileNo", getIntent().getStringExtra("mobile")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Single_fos_details.this, "circlename")));
                    // The same date strings as the FOS version, passed through unchanged.
                    nameValuePairs.add(new BasicNameValuePair("AttendanceFrom", fromDate));
                    nameValuePairs.add(new BasicNameValuePair("AttendanceTo", toDate));


                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());

                    try {

                        // The same one-object-to-array wrapping as the other fetches.
                        JSONArray jsonArray = new JSONArray("[" + responseBody + "]");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject objs = (JSONObject) jsonArray.get(i);
                            statusCode = objs.getString("XCNF1");
                            statusMessage = objs.getString("XCNF2");

                            if ("0X1".equalsIgnoreCase(statusCode)) {

                                String dstListString = objs.getString("dstlists");

                                try {

                                    JSONArray dstListArray = new JSONArray(dstListString);
                                    distributorLatitudes = new String[dstListArray.length()];
                                    distributorLongitudes = new String[dstListArray.length()];
                                    checkInLatitudes = new String[dstListArray.length()];
                                    checkInLongitudes = new String[dstListArray.length()];
                                    checkOutLatitudes = new String[dstListArray.length()];
                                    checkOutLongitudes = new String[dstListArray.length()];
                                    checkInTimes = new String[dstListArray.length()];
                                    checkOutTimes = new String[dstListArray.length()];
                                    attendanceDates = new String[dstListArray.length()];
                                    checkOutDistances = new String[dstListArray.length()];
                                    checkInDistances = new String[dstListArray.length()];
                                    attendanceStatuses = new String[dstListArray.length()];
                                    displayDates = new String[dstListArray.length()];
                                    displayCheckOutDistances = new String[dstListArray.length()];
                                    displayCheckInDistances = new String[dstListArray.length()];
                                    workingHours = new String[dstListArray.length()];
                                    // The retailer names are allocated alongside the other arrays
                                    // so they share the same index.
                                    checkInRetailerNames = new String[dstListArray.length()];
                                    checkOutRetailerNames = new String[dstListArray.length()];
                                    for (int j = 0; j < dstListArray.length(); j++) {

                                        JSONObject dstObj = (JSONObject) dstListArray.get(j);

                                        // The nearest check-in store drives the "Shop" marker for
                                        // TM.
                                        distributorLatitudes[j] = dstObj.getString("NearestStoreLatitudeCheckIn");//TM specific
                                        distributorLongitudes[j] = dstObj.getString("NearestStoreLongitudeCheckIn");//TM specific
                                        checkInLatitudes[j] = dstObj.getString("Latitude");
                                        checkInLongitudes[j] = dstObj.getString("Longitude");
                                        checkOutLatitudes[j] = dstObj.getString("LatitudeOut");
                                        checkOutLongitudes[j] = dstObj.getString("LongitudeOut");
                                        checkInTimes[j] = dstObj.getString("Attendance_Time");
                                        checkOutTimes[j] = dstObj.getString("AttendanceOut_Time");
                                        attendanceDates[j] = dstObj.getString("Attendance_Date");
                                        checkOutDistances[j] = dstObj.getString("NearestStoreDistanceCheckOut");//TM specific
                                        checkInDistances[j] = dstObj.getString("NearestStoreDistanceCheckIn");//TM specific
                                        attendanceStatuses[j] = dstObj.getString("Status");
                                        displayDates[j] = dstObj.getString("Attendance_Date");
                                        displayCheckOutDistances[j] = dstObj.getString("NearestStoreDistanceCheckOut");//TM specific
                                        displayCheckInDistances[j] = dstObj.getString("NearestStoreDistanceCheckIn");//TM specific
                                        workingHours[j] = dstObj.getString("UserWorkingHour");
                                        checkInRetailerNames[j] = dstObj.getString("NearestStoreRetailerNameCheckIn");//TM specific
                                        checkOutRetailerNames[j] = dstObj.getString("NearestStoreRetailerNameCheckOut");//TM specific
                                    }
                                } catch (Exception e) {
                                }

                            }
                        }
                    } catch (Exception e) {
                    }
                    // Results are shown on the UI thread after the progress indicator is hidden.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progress.hideProgress();


                            if ("0X1".equalsIgnoreCase(statusCode)) {
                                //Map Settings
                                mMap.clear();
                                // Today view: only record 0 is drawn and described.
                                if (filter.equalsIgnoreCase("today")) {
                                    //Add markers
                                    mMap.clear();
                                    // The same coordinate rule: longer than 3 characters and not
                                    // the text "null".
                                    if (distributorLatitudes[0].length() > 3 && !distributorLatitudes[0].equalsIgnoreCase("null")) {
                                        add_marker("Shop", distributorLatitudes[0], distributorLongitudes[0]);
                                    }
                                    if (checkInLatitudes[0].length() > 3 && !checkInLatitudes[0].equalsIgnoreCase("null")) {
                                        add_marker("Check-In (" + checkInTimes[0] + ")", checkInLatitudes[0], checkInLongitudes[0]);
                                    }
                                    if (checkOutLatitudes[0].length() > 3 && !checkOutLatitudes[0].equalsIgnoreCase("null")) {
                                        add_marker("Check-Out (" + checkOutTimes[0] + ")", checkOutLatitudes[0], checkOutLongitudes[0]);
                                    }
                                    //Change View to attendance status
                                    if (!checkInTimes[0].equalsIgnoreCase("null") && !checkInTimes[0].equalsIgnoreCase("")) {
                                        // The TM text adds the retailer name, for example "09:30
                                        // (120 Mtr. away) from <name>".
                                        checkInText.setText(checkInTimes[0] + "  (" + checkInDistances[0] + " Mtr. away) from " + checkInRetailerNames[0]);
                                    } else {
                                        checkInText.setText(attendanceStatuses[0]);
                                    }
                                    if (!checkOutTimes[0].equalsIgnoreCase("null") && !checkOutTimes[0].equalsIgnoreCase("")) {
                                        checkOutText.setText(checkOutTimes[0] + "  (" + checkOutDistances[0] + " Mtr. away) from " + checkOutRetailerNames[0]);
                                    } else {
                                        checkOutText.setText(attendanceStatuses[0]);
                                    }
                                    // An empty status replaces the check-in text and marks the
                                    // store position as not marked.
                                    if (attendanceStatuses[0].equalsIgnoreCase("")) {
                                        checkInText.setText("Attendance not marked");
                                        //Add Shop location
                                        if (distributorLatitudes[0].length() > 3 && !distributorLatitudes[0].equalsIgnoreCase("null")) {
                                            add_marker("Attendance not marked", distributorLatitudes[0], distributorLongitudes[0]);
                                        }
                                    }
                                } else {
                                    // Any other filter builds the TM list, which includes the
                                    // retailer names.
                                    listAttendance.setVisibility(View.VISIBLE);
                                    Adapter_attendance_tm adapter = new Adapter_attendance_tm(Single_fos_details.this, attendanceDates, checkInTimes, checkOutTimes, workingHours, checkInDistances, checkOutDistances, attendanceStatuses, "", checkInRetailerNames, checkOutRetailerNames);
                                    listAttendance.setAdapter(adapter);
                                }
                            } else {
                                // A failure code shows the server's message.
                                errorText.setText(statusMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Request failures show the generic connectivity message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            errorText.setText("We can not detect any internet connectivity. Please check your internet connection and try again.");
                        }
                    });
                } finally {
                    // Connections are released on every path.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    //Java method to set button press action.
    @Override
    public void onBackPressed() {

        // From the details view opened by a list row, Back returns to the tab and list layout
        // without leaving. Markers stay on the map until the next clear.
        if (viewState.equalsIgnoreCase("2")) {
            detailsLayout.setVisibility(View.INVISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            viewState = "1";
        } else {
            // In any other state, normal back handling closes the activity.
            super.onBackPressed();
        }
    }

    /**
     * Views must be bound here before getMapAsync, because onMapReady uses them straight away to
     * pick the first view and register listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated into frameLayout, a container this activity inherits from
        // BaseActivity rather than setting its own content view.
        super.onCreate(savedInstanceState);
        // ACTIVITY
        getLayoutInflater().inflate(R.layout.activity_single_fos_details, frameLayout);
        // Captured once, this Calendar is the picker's starting date for the whole life of the
        // activity.
        calendar = Calendar.getInstance();
        // One progress helper is shared by all four fetches, which show it before starting and
        // hide it on the UI thread.
        progress = new CShowProgress();

        tabOne = (TextView) findViewById(R.id.tv_b1);
        tabTwo = (TextView) findViewById(R.id.tv_b2);
        tabThree = (TextView) findViewById(R.id.tv_b3);
        checkInText = (TextView) findViewById(R.id.tv_ci);
        checkOutText = (TextView) findViewById(R.id.tv_co);
        detailsLayout = (RelativeLayout) findViewById(R.id.rl_1);
        tabLayout = (LinearLayout) findViewById(R.id.ll_2);
        monthText = (TextView) findViewById(R.id.tv_month);
        listAttendance = (ListView) findViewById(R.id.lv_attendance);
        errorText = (TextView) findViewById(R.id.tv_error);
        rangeLayout = (LinearLayout) findViewById(R.id.ll_d3);
        fromText = (TextView) findViewById(R.id.tv_from);
        profileButton = (MovableFloatingActionButton) findViewById(R.id.fb_individual_profile);
        salaryButton = (MovableFloatingActionButton) findViewById(R.id.fb_individual_salary);

        //OnClick Actions for Floating buttons
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile screen receives the raw name and mobile extras. The name is passed
                // unchanged, including any "***'''***" marker it contains.
                Intent i = new Intent(getApplicationContext(), Individual_profile.class);
                i.putExtra("name", getIntent().getStringExtra("name"));
                i.putExtra("mobile", getIntent().getStringExtra("mobile"));
                startActivity(i);
            }
        });

        salaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The salary screen receives the mobile number under the key "mnoooo".
                Intent i = new Intent(getApplicationContext(), Salary_details.class);
                i.putExtra("mnoooo", getIntent().getStringExtra("mobile"));
                startActivity(i);
            }
        });


        // toText is bound after the listeners above, but still before onMapReady registers its
        // click listener.
        toText = (TextView) findViewById(R.id.tv_to);
        //Perfomance area dashboard different for FOS/TM
        if (get_spdata(this, "utype").equalsIgnoreCase("B")) {
            tv_head.getLayoutParams().height = 0;
            tv_head.getLayoutParams().width = 0;
            salaryButton.setVisibility(View.INVISIBLE);
            profileButton.setVisibility(View.INVISIBLE);
        } else {
            //Attendance layout different for FOS/TM
            if (getIntent().getStringExtra("name").contains("My Attendance")) {
                tv_head.getLayoutParams().height = 0;
                tv_head.getLayoutParams().width = 0;
                profileButton.setVisibility(View.INVISIBLE);
                salaryButton.setVisibility(View.INVISIBLE);
            } else {
                //Tm map
                tv_head.setText(getIntent().getStringExtra("name").replace("***'''***", "") + " (" + getIntent().getStringExtra("mobile") + ")");
            }
        }

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

    }

    /**
     * Java method to set on Button click actions for given Activity.
     *
     * @param mMap
     */
    @Override
    public void onMapReady(GoogleMap mMap) {
        // Stores the map, computes today's date, opens either the month tab or today's map, and
        // only then registers the tab, picker and list listeners. Taps on those views before the
        // map is ready therefore do nothing.
        this.mMap = mMap;
        // now is captured once and reused by the second tab, so that tab shows the month current
        // when the map became ready.
        final Date now = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
        // today is zero-padded yyyy-MM-dd and serves as both ends of the today range.
        today = simpleDateformat.format(now).toString();
        // A name containing the "***'''***" marker opens on the second tab with the "month" extra
        // as monthText. That extra must be in "MonthName/year" form, because the month fetch
        // splits it on "/" and reads element 1.
        if (getIntent().getStringExtra("name").contains("***'''***")) {
            listAttendance.setVisibility(View.INVISIBLE);
            tabTwo.setBackground(getResources().getDrawable(R.drawable.tab_selected));
            tabOne.setBackgroundColor(getResources().getColor(R.color.transparent));
            tabOne.setTextColor(getResources().getColor(R.color.gray));
            tabTwo.setTextColor(getResources().getColor(R.color.black));
            tabThree.setBackgroundColor(getResources().getColor(R.color.transparent));
            tabThree.setTextColor(getResources().getColor(R.color.gray));
            detailsLayout.setVisibility(View.INVISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            rangeLayout.setVisibility(View.INVISIBLE);
            monthText.setVisibility(View.VISIBLE);
            monthText.setText(getIntent().getStringExtra("month"));
            // The same TM test chooses between the two month fetches.
            if (getIntent().getStringExtra("name").contains("My Attendance") && get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                get_attendane_by_month_tm();
            } else {
                get_attendane_by_month();
            }
        } else {
            // Without the marker, the activity opens on today's map view, fetching the single day
            // with filter "today".
            if (getIntent().getStringExtra("name").contains("My Attendance") && get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                get_currentdate_location_tm(Main_url.urll+"GetAttendanceByDateRangeTM", today, today, "today");
            } else {
                get_currentdate_location(Main_url.urll+"GetAttendanceByDateRange", today, today, "today");
            }
            detailsLayout.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.INVISIBLE);
        }
        // Tab one re-highlights itself and fetches today's record again each time it is tapped.
        // viewState is left as it was.
        tabOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabOne.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                tabTwo.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabOne.setTextColor(getResources().getColor(R.color.black));
                tabTwo.setTextColor(getResources().getColor(R.color.gray));
                tabThree.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabThree.setTextColor(getResources().getColor(R.color.gray));
                if (getIntent().getStringExtra("name").contains("My Attendance") && get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                    get_currentdate_location_tm(Main_url.urll+"GetAttendanceByDateRangeTM", today, today, "today");
                } else {
                    get_currentdate_location(Main_url.urll+"GetAttendanceByDateRange", today, today, "today");
                }
                detailsLayout.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Tab two shows the month list and always resets monthText to the current month,
        // discarding any month picked earlier, before fetching.
        tabTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listAttendance.setVisibility(View.INVISIBLE);
                tabTwo.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                tabOne.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabOne.setTextColor(getResources().getColor(R.color.gray));
                tabTwo.setTextColor(getResources().getColor(R.color.black));
                tabThree.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabThree.setTextColor(getResources().getColor(R.color.gray));
                detailsLayout.setVisibility(View.INVISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
                rangeLayout.setVisibility(View.INVISIBLE);
                monthText.setVisibility(View.VISIBLE);
                // For example, "03/<year>" gives months[0] "03", parseInt gives 3, and
                // monthNames[2] gives "March".
                SimpleDateFormat simpleDateformatMonth = new SimpleDateFormat("MM/yyyy");
                String[] months = simpleDateformatMonth.format(now).toString().split("/");
                monthText.setText(monthNames[Integer.parseInt(months[0]) - 1] + "/" + months[1]);


                if (getIntent().getStringExtra("name").contains("My Attendance") && get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                    get_attendane_by_month_tm();
                } else {
                    get_attendane_by_month();
                }

            }
        });

        // Tab three only reveals the from/to range row. Nothing is fetched until both ends are
        // picked through Month_dialog.
        tabThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listAttendance.setVisibility(View.INVISIBLE);
                tabThree.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                tabOne.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabOne.setTextColor(getResources().getColor(R.color.gray));
                tabThree.setTextColor(getResources().getColor(R.color.black));
                tabTwo.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabTwo.setTextColor(getResources().getColor(R.color.gray));
                detailsLayout.setVisibility(View.INVISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
                rangeLayout.setVisibility(View.VISIBLE);
                monthText.setVisibility(View.INVISIBLE);
            }
        });

        // Tapping the month label opens the picker in month mode.
        monthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Month_dialog("month");
            }
        });

        // The to label opens the picker in "to" mode, which fetches only if the from label already
        // holds a picked date.
        toText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Month_dialog("to");
            }
        });

        // The from label opens the picker in "from" mode, with the same both-ends rule.
        fromText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Month_dialog("from");
            }
        });


        // position indexes the parallel arrays left by the last fetch, which match the adapter's
        // rows. Rows with status "Leave", "Absent" or an empty status are ignored.
        listAttendance.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                if (!attendanceStatuses[position].equalsIgnoreCase("Leave") && !attendanceStatuses[position].equalsIgnoreCase("Absent") && !attendanceStatuses[position].equalsIgnoreCase("")) {
                    // Markers from the previous view are cleared before the selected record is
                    // drawn.
                    Single_fos_details.this.mMap.clear();
                    detailsLayout.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.INVISIBLE);
                    // State "2" makes Back return to the list instead of closing the activity.
                    viewState = "2";
                    // The same coordinate rule as the today view: longer than 3 characters and not
                    // the text "null".
                    if (distributorLatitudes[position].length() > 3 && !distributorLatitudes[position].equalsIgnoreCase("null")) {
                        add_marker("Shop", distributorLatitudes[position], distributorLongitudes[position]);
                    }
                    if (checkInLatitudes[position].length() > 3 && !checkInLatitudes[position].equalsIgnoreCase("null")) {
                        add_marker("Check-In (" + checkInTimes[position] + ")", checkInLatitudes[position], checkInLongitudes[position]);
                    }
                    if (checkOutLatitudes[position].length() > 3 && !checkOutLatitudes[position].equalsIgnoreCase("null")) {
                        add_marker("Check-Out (" + checkOutTimes[position] + ")", checkOutLatitudes[position], checkOutLongitudes[position]);
                    }
                    // An empty or "null" check-in time shows the status text instead.
                    if (!checkInTimes[position].equalsIgnoreCase("null") && !checkInTimes[position].equalsIgnoreCase("")) {

                        // Repeats the TM test so the text includes the retailer name only when a
                        // TM fetch has filled the retailer arrays.
                        if (getIntent().getStringExtra("name").contains("My Attendance") && get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                            checkInText.setText(checkInTimes[position] + "  (" + checkInDistances[position] + " Mtr. away) from " + checkInRetailerNames[position]);
                        } else {
                            checkInText.setText(checkInTimes[position] + "  (" + checkInDistances[position] + " Mtr. away)");
                        }

                    } else {
                        checkInText.setText(attendanceStatuses[position]);
                    }
                    // The check-out text follows the same rules as the check-in text above.
                    if (!checkOutTimes[position].equalsIgnoreCase("null") && !checkOutTimes[position].equalsIgnoreCase("")) {

                        if (getIntent().getStringExtra("name").contains("My Attendance") && get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                            checkOutText.setText(checkOutTimes[position] + "  (" + checkOutDistances[position] + " Mtr. away) from " + checkOutRetailerNames[position]);
                        } else {
                            checkOutText.setText(checkOutTimes[position] + "  (" + checkOutDistances[position] + " Mtr. away)");
                        }
                    } else {
                        // Without a usable check-out time, the row's status text is shown instead.
                        checkOutText.setText(attendanceStatuses[position]);
                    }
                }
            }
        });
    }
}
