/*
 * Shows one month of attendance records filtered by the heading passed in the launching intent,
 * and opens a map for a tapped record. onCreate reads the heading, sets the current month and
 * year, and calls get_attendane_by_month with an endpoint and action type chosen from that
 * heading. That method posts form fields on a background thread, parses the JSON reply into
 * parallel lists, then on the UI thread copies the lists into arrays and binds them to the list
 * view through Adapter_attendance. The item click listener reads those same arrays by row
 * position, so it can only act after a successful load has filled them.
 */
package welberia.salaryconnect.activities.fos;

import welberia.salaryconnect.constants.Main_url;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.MapsActivity;
import welberia.salaryconnect.adapter.Adapter_attendance;
import welberia.salaryconnect.utils.CShowProgress;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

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
 * Builds on BaseActivity, whose frameLayout receives this screen's layout and whose tv_head shows
 * the heading; get_spdata is called without a qualifier and so resolves through this class or its
 * parents.
 */
public class Fos_details extends BaseActivity {

    /**
     * Parallel arrays built from the lists below once a load succeeds; index i of every array
     * describes the same attendance record, and the adapter and click listener both rely on that
     * alignment.
     */
    String[] checkInLatitudes, checkInLongitudes, checkOutLatitudes, checkOutLongitudes, attendanceTimes,
            attendanceOutTimes, attendanceDates, checkOutDistances, distances, statuses,
            lateOrHours, distributorLatitudes, distributorLongitudes;
    /**
     * Set from the reply fields XCNF1 and XCNF2 on the background thread and read later on the UI
     * thread; if parsing fails before they are assigned, they keep whatever value they held
     * before, which is null on the first load.
     */
    String statusMessage, statusCode;
    /**
     * month is the zero-based value from Calendar.MONTH and indexes monthNames directly, so March
     * gives 2 and sends "March".
     */
    int month, year;
    String[] monthNames = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};
    TextView errorView, headingLabel;
    ListView attendanceList;
    /**
     * Lists filled while parsing, one entry per kept record in reply order; nothing in this class
     * clears them, so a second call to get_attendane_by_month would append to the first call's
     * entries.
     */
    ArrayList<String> checkInLatitudeList = new ArrayList<>(), checkInLongitudeList = new ArrayList<>(), checkOutLatitudeList = new ArrayList<>(),
            checkOutLongitudeList = new ArrayList<>(), attendanceTimeList = new ArrayList<>(), attendanceOutTimeList = new ArrayList<>(),
            attendanceDateList = new ArrayList<>(), checkOutDistanceList = new ArrayList<>(), distanceList = new ArrayList<>(),
            statusList = new ArrayList<>(), lateOrHoursList = new ArrayList<>(), distributorLatitudeList = new ArrayList<>(), distributorLongitudeList = new ArrayList<>();

    /**
     * Hold the same date, check-out distance and distance values as attendanceDateList,
     * checkOutDistanceList and distanceList for each kept record, and are converted to arrays
     * alongside them.
     */
    ArrayList<String> reportDateList = new ArrayList<>(), reportCheckOutDistanceList = new ArrayList<>(), reportDistanceList = new ArrayList<>();
    String[] reportDates, reportCheckOutDistances, reportDistances;
    /**
     * Scratch lists for the tapped row, cleared and refilled on each click and then passed to
     * MapsActivity as text.
     */
    ArrayList<String> selectedCheckInLatitudes = new ArrayList<>(), selectedCheckInLongitudes = new ArrayList<>(), selectedCheckInLabels = new ArrayList<>(),
            selectedCheckOutLatitudes = new ArrayList<>(), selectedCheckOutLongitudes = new ArrayList<>(), selectedCheckOutLabels = new ArrayList<>(),
            selectedDistributorLatitudes = new ArrayList<>(), selectedDistributorLongitudes = new ArrayList<>();

    CShowProgress progress;

    /**
     * Fetches attendance for the fields month and year with the given endpoint and action type,
     * then fills the list view or shows a message; the network call runs on a new thread and every
     * view change is posted back with runOnUiThread.
     */
    public void get_attendane_by_month(final String url, final String ActionType) {
        // The list is hidden and the old message cleared before the request, so the user sees only
        // the progress indicator until the reply is handled.
        attendanceList.setVisibility(View.INVISIBLE);
        errorView.setText("");
        progress.showProgress(Fos_details.this);
        new Thread(new Runnable() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                try {
                    HttpPost post = new HttpPost(url);
                    // The initial capacity matches the seven form fields added below.
                    List<NameValuePair> pairs = new ArrayList<>(7);

                    // MobileNo and DSTMobileNo are both filled from the value stored under
                    // "mobile".
                    pairs.add(new BasicNameValuePair("MobileNo", get_spdata(Fos_details.this, "mobile")));
                    pairs.add(new BasicNameValuePair("s_key", get_spdata(Fos_details.this, "session_id")));
                    pairs.add(new BasicNameValuePair("DSTMobileNo", get_spdata(Fos_details.this, "mobile")));
                    pairs.add(new BasicNameValuePair("CircleName", get_spdata(Fos_details.this, "circlename")));
                    pairs.add(new BasicNameValuePair("ActionType", ActionType));
                    pairs.add(new BasicNameValuePair("Month", monthNames[month]));
                    pairs.add(new BasicNameValuePair("Year", "" + year));
                    post.setEntity(new UrlEncodedFormEntity(pairs));
                    // BasicResponseHandler returns the body as a string and throws for an HTTP
                    // status of 300 or above, which reaches the outer catch and shows the
                    // connectivity message.
                    String str = client.execute(post, new BasicResponseHandler());

                    // Parse errors are swallowed here, so the UI step below still runs and decides
                    // what to show from whatever statusCode then holds.
                    try {
                        // the response is a single object; wrap it so it parses as an array
                        JSONArray jsonArray = new JSONArray("[" + str + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = (JSONObject) jsonArray.get(i);
                            statusCode = object.getString("XCNF1");
                            statusMessage = object.getString("XCNF2");
                            // Only the code "0X1", in any letter case, counts as success; any
                            // other code leaves the lists untouched and the UI step shows
                            // statusMessage.
                            if ("0X1".equalsIgnoreCase(statusCode)) {
                                // dstlists is read as text and parsed a second time into the array
                                // of daily records.
                                String MonthlyAttendnace = object.getString("dstlists");
                                // A missing key stops this loop at that record; fields already
                                // appended for it stay, so earlier lists can end up one entry
                                // longer than later ones.
                                try {
                                    JSONArray monthlyArray = new JSONArray(MonthlyAttendnace);
                                    for (int t = 0; t < monthlyArray.length(); t++) {
                                        JSONObject eachobject = (JSONObject) monthlyArray.get(t);

                                        // For "Present:" only records whose Status is Present are
                                        // kept; "Absent:" keeps only Absent records, and any other
                                        // heading keeps every record.
                                        if (getIntent().getStringExtra("heading").equalsIgnoreCase("Present:")) {
                                            if (eachobject.getString("Status").equalsIgnoreCase("Present")) {
                                                distributorLatitudeList.add(eachobject.getString("DistributorLatitude"));
                                                distributorLongitudeList.add(eachobject.getString("DistributorLongitude"));
                                                checkInLatitudeList.add(eachobject.getString("Latitude"));
                                                checkInLongitudeList.add(eachobject.getString("Longitude"));
                                                checkOutLatitudeList.add(eachobject.getString("LatitudeOut"));
                                                checkOutLongitudeList.add(eachobject.getString("LongitudeOut"));
                                                attendanceTimeList.add(eachobject.getString("Attendance_Time"));
                                                attendanceOutTimeList.add(eachobject.getString("AttendanceOut_Time"));
                                                attendanceDateList.add(eachobject.getString("Attendance_Date"));
                                                checkOutDistanceList.add(eachobject.getString("DistanceCheckOut"));
                                                distanceList.add(eachobject.getString("Distance"));
                                                statusList.add(eachobject.getString("Status"));

                                                reportDateList.add(eachobject.getString("Attendance_Date"));
                                                reportCheckOutDistanceList.add(eachobject.getString("DistanceCheckOut"));
                                                reportDistanceList.add(eachobject.getString("Distance"));

                                                // Inside this branch the heading is "Present:", so
                                                // this test is false and UserWorkingHour is always
                                                // the value stored.
                                                if (getIntent().getStringExtra("heading").equalsIgnoreCase("Late Check-In:"))
                                                    lateOrHoursList.add(eachobject.getString("LateMinunts"));
                                                else
                                                    lateOrHoursList.add(eachobject.getString("UserWorkingHour"));
                                            }

                                        } else if (getIntent().getStringExtra("heading").equalsIgnoreCase("Absent:")) {
                                            if (eachobject.getString("Status").equalsIgnoreCase("Absent")) {
                                                distributorLatitudeList.add(eachobject.getString("DistributorLatitude"));
                                                distributorLongitudeList.add(eachobject.getString("DistributorLongitude"));
                                                checkInLatitudeList.add(eachobject.getString("Latitude"));
                                                checkInLongitudeList.add(eachobject.getString("Longitude"));
                                                checkOutLatitudeList.add(eachobject.getString("LatitudeOut"));
                                                checkOutLongitudeList.add(eachobject.getString("LongitudeOut"));
                                                attendanceTimeList.add(eachobject.getString("Attendance_Time"));
                                                attendanceOutTimeList.add(eachobject.getString("AttendanceOut_Time"));
                                                attendanceDateList.add(eachobject.getString("Attendance_Date"));
                                                checkOutDistanceList.add(eachobject.getString("DistanceCheckOut"));
                                                distanceList.add(eachobject.getString("Distance"));
                                                statusList.add(eachobject.getString("Status"));

                                                reportDateList.add(eachobject.getString("Attendance_Date"));
                                                reportCheckOutDistanceList.add(eachobject.getString("DistanceCheckOut"));
                                                reportDistanceList.add(eachobject.getString("Distance"));

                                                // Inside this branch the heading is "Absent:", so
                                                // this test is false and UserWorkingHour is always
                                                // the value stored.
                                                if (getIntent().getStringExtra("heading").equalsIgnoreCase("Late Check-In:"))
                                                    lateOrHoursList.add(eachobject.getString("LateMinunts"));
                                                else
                                                    lateOrHoursList.add(eachobject.getString("UserWorkingHour"));
                                            }

                                        } else {
                                            distributorLatitudeList.add(eachobject.getString("DistributorLatitude"));
                                            distributorLongitudeList.add(eachobject.getString("DistributorLongitude"));
                                            checkInLatitudeList.add(eachobject.getString("Latitude"));
                                            checkInLongitudeList.add(eachobject.getString("Longitude"));
                                            checkOutLatitudeList.add(eachobject.getString("LatitudeOut"));
                                            checkOutLongitudeList.add(eachobject.getString("LongitudeOut"));
                                            attendanceTimeList.add(eachobject.getString("Attendance_Time"));
                                            attendanceOutTimeList.add(eachobject.getString("AttendanceOut_Time"));
                                            attendanceDateList.add(eachobject.getString("Attendance_Date"));
                                            checkOutDistanceList.add(eachobject.getString("DistanceCheckOut"));
                                            distanceList.add(eachobject.getString("Distance"));
                                            statusList.add(eachobject.getString("Status"));

                                            reportDateList.add(eachobject.getString("Attendance_Date"));
                                            reportCheckOutDistanceList.add(eachobject.getString("DistanceCheckOut"));
                                            reportDistanceList.add(eachobject.getString("Distance"));

                                            // Reached for headings other than "Present:" and
                                            // "Absent:"; for "Late Check-In:" the late minutes are
                                            // kept, and for "Far from Office:" the working hours
                                            // are kept.
                                            if (getIntent().getStringExtra("heading").equalsIgnoreCase("Late Check-In:"))
                                                lateOrHoursList.add(eachobject.getString("LateMinunts"));
                                            else
                                                lateOrHoursList.add(eachobject.getString("UserWorkingHour"));
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // Views may only be touched on the UI thread, so the results are handed back
                    // here after parsing finishes.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if ("0X1".equalsIgnoreCase(statusCode)) {
                                // A successful code with no kept records, such as an Absent view
                                // for a month with none, shows a fixed message instead of the
                                // list.
                                if (attendanceDateList.size() > 0) {

                                    // Every array is sized from attendanceDateList; toArray fills
                                    // the given array when it is large enough and otherwise
                                    // returns a new one of the list's own size.
                                    distributorLatitudes = new String[attendanceDateList.size()];
                                    distributorLongitudes = new String[attendanceDateList.size()];
                                    checkInLatitudes = new String[attendanceDateList.size()];
                                    checkInLongitudes = new String[attendanceDateList.size()];
                                    checkOutLatitudes = new String[attendanceDateList.size()];
                                    checkOutLongitudes = new String[attendanceDateList.size()];
                                    attendanceTimes = new String[attendanceDateList.size()];
                                    attendanceOutTimes = new String[attendanceDateList.size()];
                                    attendanceDates = new String[attendanceDateList.size()];
                                    checkOutDistances = new String[attendanceDateList.size()];
                                    distances = new String[attendanceDateList.size()];
                                    statuses = new String[attendanceDateList.size()];
                                    reportDates = new String[attendanceDateList.size()];
                                    reportCheckOutDistances = new String[attendanceDateList.size()];
                                    reportDistances = new String[attendanceDateList.size()];
                                    lateOrHours = new String[attendanceDateList.size()];

                                    distributorLatitudes = distributorLatitudeList.toArray(distributorLatitudes);
                                    distributorLongitudes = distributorLongitudeList.toArray(distributorLongitudes);
                                    checkInLatitudes = checkInLatitudeList.toArray(checkInLatitudes);
                                    checkInLongitudes = checkInLongitudeList.toArray(checkInLongitudes);
                                    checkOutLatitudes = checkOutLatitudeList.toArray(checkOutLatitudes);
                                    checkOutLongitudes = checkOutLongitudeList.toArray(checkOutLongitudes);
                                    attendanceTimes = attendanceTimeList.toArray(attendanceTimes);
                                    attendanceOutTimes = attendanceOutTimeList.toArray(attendanceOutTimes);
                                    attendanceDates = attendanceDateList.toArray(attendanceDates);
                                    checkOutDistances = checkOutDistanceList.toArray(checkOutDistances);
                                    distances = distanceList.toArray(distances);
                                    statuses = statusList.toArray(statuses);
                                    reportDates = reportDateList.toArray(reportDates);
                                    reportCheckOutDistances = reportCheckOutDistanceList.toArray(reportCheckOutDistances);
                                    reportDistances = reportDistanceList.toArray(reportDistances);
                                    lateOrHours = lateOrHoursList.toArray(lateOrHours);

                                    attendanceList.setVisibility(View.VISIBLE);
                                    // The adapter receives seven of the arrays plus an empty
                                    // string; lateOrHours fills the column labelled "Late By" or
                                    // the default label set in the layout.
                                    Adapter_attendance adapter = new Adapter_attendance(Fos_details.this, attendanceDates,
                                            attendanceTimes, attendanceOutTimes, lateOrHours, distances,
                                            checkOutDistances, statuses, "");
                                    attendanceList.setAdapter(adapter);
                                } else {
                                    errorView.setText("No Attendance Details Available");
                                }
                            } else
                                errorView.setText(statusMessage);
                        }
                    });
                } catch (Exception e) {
                    // Any failure while sending or receiving, including an HTTP error status or a
                    // form-encoding error, ends here and shows the same connectivity message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            errorView.setText("We can not detect any internet connectivity. Please check your internet connection and try again.");
                        }
                    });

                } finally {
                    // Runs on every path, so the client's connections are released whether the
                    // request succeeded or threw.
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Sets up the views, fixes the month to the current one and starts the single load chosen by
     * the heading extra; a launch without that extra throws at the first equalsIgnoreCase call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen layout is inflated into BaseActivity's frameLayout, so the findViewById calls
        // below work only after this line.
        getLayoutInflater().inflate(R.layout.activity_fos_details, frameLayout);

        // The heading doubles as the screen title and as the key that selects the endpoint, the
        // action type and the parsing filter.
        tv_head.setText(getIntent().getStringExtra("heading"));
        progress = new CShowProgress();
        errorView = (TextView) findViewById(R.id.tv_error);
        headingLabel = (TextView) findViewById(R.id.h4);

        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, matching the monthNames index used in the request.
        month = c.get(Calendar.MONTH);

        attendanceList = (ListView) findViewById(R.id.lv_attendance);

        // "Late Check-In:" and "Far from Office:" call FosMonthlyAttendanceCount, "Present:" and
        // "Absent:" call MonthWiseAttendance; any other heading sends no request and leaves the
        // list empty.
        if (getIntent().getStringExtra("heading").equalsIgnoreCase("Late Check-In:")) {
            // Only the late view relabels the value column, since only that view stores late
            // minutes in lateOrHours.
            headingLabel.setText("Late By");
            get_attendane_by_month(Main_url.urll+"FosMonthlyAttendanceCount", "LateCheckIn");
        } else if (getIntent().getStringExtra("heading").equalsIgnoreCase("Far from Office:")) {
            get_attendane_by_month(Main_url.urll+"FosMonthlyAttendanceCount", "FarFromLocation");
        } else if (getIntent().getStringExtra("heading").equalsIgnoreCase("Present:")) {
            get_attendane_by_month(Main_url.urll+"MonthWiseAttendance", "Present");
        } else if (getIntent().getStringExtra("heading").equalsIgnoreCase("Absent:")) {
            get_attendane_by_month(Main_url.urll+"MonthWiseAttendance", "Absent");
        }

        // Opens a map of the tapped record's points; position indexes the parallel arrays built in
        // the last successful load.
        attendanceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with status Absent, Leave or an empty string have no visit to map, so a tap
                // on them does nothing.
                if (!statuses[position].equalsIgnoreCase("Absent")
                        && !statuses[position].equalsIgnoreCase("Leave") && !statuses[position].equalsIgnoreCase("")) {

                    // Each selection list is emptied before the tapped row's points are added, so
                    // each map shows at most one check-in, one check-out and one distributor
                    // point.
                    selectedCheckOutLatitudes.clear();
                    selectedCheckOutLongitudes.clear();

                    selectedCheckInLatitudes.clear();
                    selectedCheckInLongitudes.clear();

                    selectedCheckOutLatitudes.clear();
                    selectedCheckOutLongitudes.clear();

                    selectedDistributorLatitudes.clear();
                    selectedDistributorLongitudes.clear();

                    selectedCheckInLabels.clear();
                    selectedCheckOutLabels.clear();

                    // Any exception while reading the row, such as a null coordinate, is caught
                    // below and shown as a toast instead of opening the map.
                    try {
                        // A coordinate is kept only if its text is longer than three characters
                        // and is not the word null, so "0" or "null" is skipped while "12.97" is
                        // kept.
                        if (checkInLatitudes[position].length() > 3 && !checkInLatitudes[position].equalsIgnoreCase("null")) {
                            selectedCheckInLatitudes.add(checkInLatitudes[position]);
                            selectedCheckInLongitudes.add(checkInLongitudes[position]);
                            selectedCheckInLabels.add("Check-In");
                        }

                        if (checkOutLatitudes[position].length() > 3 && !checkOutLatitudes[position].equalsIgnoreCase("null")) {
                            selectedCheckOutLatitudes.add(checkOutLatitudes[position]);
                            selectedCheckOutLongitudes.add(checkOutLongitudes[position]);
                            selectedCheckOutLabels.add("Check-Out");
                        }

                        // The distributor point gets no label list, unlike the check-in and
                        // check-out points.
                        if (distributorLatitudes[position].length() > 3 && !distributorLatitudes[position].equalsIgnoreCase("null")) {
                            selectedDistributorLatitudes.add(distributorLatitudes[position]);
                            selectedDistributorLongitudes.add(distributorLongitudes[position]);
                        }

                        Intent i = new Intent(Fos_details.this, MapsActivity.class);
                        // Each list is sent as its toString text, for example "[12.97]", or "[]"
                        // when that point was skipped above.
                        i.putExtra("send_cilat", "" + selectedCheckInLatitudes);
                        i.putExtra("send_cilng", "" + selectedCheckInLongitudes);
                        i.putExtra("send_colat", "" + selectedCheckOutLatitudes);
                        i.putExtra("send_colng", "" + selectedCheckOutLongitudes);
                        i.putExtra("send_distlat", "" + selectedDistributorLatitudes);
                        i.putExtra("send_distlng", "" + selectedDistributorLongitudes);
                        i.putExtra("ciname", "" + selectedCheckInLabels);
                        i.putExtra("coname", "" + selectedCheckOutLabels);
                        // The "Multiple" type is sent with every map launch from this screen.
                        i.putExtra("type", "Multiple");
                        startActivity(i);
                    } catch (Exception e) {
                        // The exception message is shown as given, with the empty-string prefix
                        // turning a null message into the text "null".
                        Toast.makeText(Fos_details.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
