/*
 * Shows one person's attendance counts for a chosen month, fetched from a server endpoint and laid
 * out in fifteen labelled text views. On start the activity picks today's month and requests a
 * summary at once. Tapping the month label opens a picker, and a new choice triggers another
 * request. get_count posts form fields on a worker thread, parses the JSON reply into the shared
 * fields summaryValues, responseCode, responseMessage and empId, then hands back to the UI thread
 * to fill the views or report an error. The details link opens Single_fos_details for the same
 * person and month, using empId from the last successful reply in one branch.
 */
package welberia.salaryconnect.activities.rm;

import welberia.salaryconnect.constants.Main_url;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.tm.Single_fos_details;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;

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

public class Attendance_summary_tm extends BaseActivity {

    /**
     * Created in onCreate before the first get_count call, which shows it at once; it is hidden on
     * the UI thread after every request, whether it succeeded or failed.
     */
    CShowProgress progressDialog;

    TextView monthView, showDetailsView;
    /**
     * Bound in onCreate to tv1 through tv15 in this order, so the view at position n (counting
     * from zero) shows summaryValues[n].
     */
    TextView totalMonthDaysView, activeDaysView, weeklyOffCountView, totalAbsentView, totalPresentView, onLocationView, farFromLocationView, notOnTimeLateView, onTimeView, presentNotOnLocationNotOnTimeView, presentOnLocationOnTimeView, fullDayPresentView, zeroCountView, halfDayMarkedView, onLeaveView;
    /**
     * Written by the worker thread in get_count and read later on the UI thread. monthDate is the
     * date string sent as MonthDate, and empId is the EmpId of the last parsed summary row.
     */
    String responseCode, responseMessage, empId, monthDate;
    /**
     * One slot per summary view, indexed 0 to 14; the array is reused across requests, so each new
     * reply overwrites the slots.
     */
    String summaryValues[] = new String[15];
    /**
     * Indexed by zero-based month, so the picker's one-based month must be reduced by one before
     * lookup.
     */
    String monthNames[] = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

    //Month Dialog
    private void Month_dialog(final String type) {
        // Gives the picker's starting year, month and day, so the picker opens on today.
        Calendar c = Calendar.getInstance();
        System.out.println("Inside Dialog Box");
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_date_picker);
        d.show();


        final DatePicker datePicker = (DatePicker) d.findViewById(R.id.date_picker);
        final Button set = (Button) d.findViewById(R.id.date_time_set);
        final Button cancel = (Button) d.findViewById(R.id.btn_cancel);


        // set current date into datepicker
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), null);
        // In month mode the day spinner is hidden so only month and year can be chosen. The lookup
        // uses the platform's internal "day" id inside the DatePicker.
        if (type.equalsIgnoreCase("month")) {
            LinearLayout datePickerLayout = (LinearLayout) datePicker.getChildAt(0);
            LinearLayout daydatePickerLayout = (LinearLayout) datePickerLayout.getChildAt(0);
            View viewDay = datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
            viewDay.setVisibility(View.GONE);
        }

        if (type.equalsIgnoreCase("month")) {
            // Sets the earliest month that can be picked. getTime returns milliseconds, which
            // setMinDate expects. If parsing failed, the value stays 0 and the minimum becomes the
            // epoch.
            String min_date = "Mar 01 2019";
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
            Date date = null;
            long secondsSinceEpoch = 0L;
            try {
                date = sdf.parse(min_date);
                secondsSinceEpoch = date.getTime();

            } catch (ParseException e) {
                e.printStackTrace();
            }

            datePicker.setMinDate(secondsSinceEpoch);
        }
        // Stops the user from picking any month after the current one.
        datePicker.setMaxDate(System.currentTimeMillis() /* current time in mills */);



        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                // DatePicker months run from 0 to 11, hence the plus one. For example, March gives
                // getMonth 2, so mm is 3, month is "03", and the label uses monthNames[2],
                // "March".
                Integer mm = datePicker.getMonth() + 1;
                Integer yyyy = datePicker.getYear();
                Integer dd = datePicker.getDayOfMonth();
                String month = mm.toString();
                if (month.length() == 1) {
                    month = "0" + month;
                }
                String year = yyyy.toString();
                if (type.equalsIgnoreCase("month")) {
                    monthView.setText(monthNames[Integer.parseInt(month) - 1] + "/" + year);
                    // Built from the Integer values without padding, so March 15 of year Y becomes
                    // "Y-3-15". The onCreate path instead sends a zero-padded yyyy-MM-dd string.
                    monthDate = yyyy + "-" + mm + "-" + dd;
                    // Picks the endpoint by role. Stored utype "B" always uses
                    // FosAttendanceSummary. "My Attendance" with utype "D" uses
                    // TMAttendanceSummary. Any other "My Attendance" uses FosAttendanceSummary.
                    // Every other title uses RMWiseTMAttendanceSummary.
                    if (BaseActivity.get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("B")) {
                        get_count(Main_url.urll+"FosAttendanceSummary");
                    } else if (getIntent().getStringExtra("name").equalsIgnoreCase("My Attendance") && BaseActivity.get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                        get_count(Main_url.urll+"TMAttendanceSummary");
                    } else if (getIntent().getStringExtra("name").equalsIgnoreCase("My Attendance")) {
                        get_count(Main_url.urll+"FosAttendanceSummary");
                    } else {
                        get_count(Main_url.urll+"RMWiseTMAttendanceSummary");
                    }
                }

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.cancel();
            }
        });


    }


    /**
     * Must be called on the UI thread, because it touches views and the progress dialog before
     * starting its worker thread. url picks the endpoint, and the posted fields are the same for
     * every endpoint.
     */
    public void get_count(final String url) {
        progressDialog.showProgress(this);

        // Blanks the old figures so stale numbers from an earlier month are not shown while the
        // new request runs or after it fails.
        totalMonthDaysView.setText("");
        activeDaysView.setText("");
        weeklyOffCountView.setText("");
        totalAbsentView.setText("");
        totalPresentView.setText("");
        onLocationView.setText("");
        farFromLocationView.setText("");
        notOnTimeLateView.setText("");
        onTimeView.setText("");
        presentNotOnLocationNotOnTimeView.setText("");
        presentOnLocationOnTimeView.setText("");
        fullDayPresentView.setText("");
        zeroCountView.setText("");
        halfDayMarkedView.setText("");
        onLeaveView.setText("");

        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
                    // The caller's stored mobile, session key and circle come from preferences.
                    // MonthDate is read from the shared field at send time. TMMobileNo is the
                    // mobile extra this activity was started with.
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Attendance_summary_tm.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Attendance_summary_tm.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Attendance_summary_tm.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("MonthDate", monthDate));
                    nameValuePairs.add(new BasicNameValuePair("TMMobileNo", getIntent().getStringExtra("mobile")));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    final String response;
                    // BasicResponseHandler returns the body as a string and throws for any status
                    // of 300 or above, which sends control to the outer catch.
                    try {
                        response = httpclient.execute(httppost,
                                new BasicResponseHandler());
                    } finally {
                        // In finally, so the client's connections are released even when execute
                        // throws.
                        httpclient.getConnectionManager().shutdown();
                    }

                    System.out.println("Response : " + response);


                    try {

                        // Wrapping the reply in brackets lets a single JSON object parse as a
                        // one-element array, so the loop below runs once for a plain object reply.
                        JSONArray jsonArray = new JSONArray("[" + response + "]");

                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(j);
                            responseCode = jsonObject.getString("XCNF1");
                            responseMessage = jsonObject.getString("XCNF2");


                            // Summary rows are read only when XCNF1 equals "0X1". Any other code
                            // leaves summaryValues as they were, and XCNF2 is shown later as a
                            // toast.
                            if (responseCode.equalsIgnoreCase("0X1")) {

                                String dst_list = jsonObject.getString("dstlists");
                                try {
                                    JSONArray jsonArray2 = new JSONArray(dst_list);
                                    // Each row overwrites the same fifteen slots and empId, so
                                    // when dstlists has several rows the last one wins. An empty
                                    // list leaves the previous values in place.
                                    for (int c = 0; c < jsonArray2.length(); c++) {

                                        JSONObject jsonObject2 = (JSONObject) jsonArray2.get(c);
                                        summaryValues[0] = jsonObject2.getString("TotalMonthDays");
                                        summaryValues[1] = jsonObject2.getString("ActiveDays");
                                        summaryValues[2] = jsonObject2.getString("WeeklyOfCount");
                                        summaryValues[3] = jsonObject2.getString("TotalAbsent");
                                        summaryValues[4] = jsonObject2.getString("TotalPresent");
                                        summaryValues[5] = jsonObject2.getString("OnLocation");
                                        summaryValues[6] = jsonObject2.getString("FarFromLocation");
                                        summaryValues[7] = jsonObject2.getString("NotOnTimeLate");
                                        summaryValues[8] = jsonObject2.getString("OnTime");
                                        summaryValues[9] = jsonObject2.getString("TotalPresentNotOnLocationAndNotOnTime");
                                        summaryValues[10] = jsonObject2.getString("TotalPresentOnLocationAndOnTime");
                                        summaryValues[11] = jsonObject2.getString("FullDayPresent");
                                        // The thirteenth view always shows "0"; it is never read
                                        // from the reply.
                                        summaryValues[12] = "0";
                                        summaryValues[13] = jsonObject2.getString("HalfDayMarked");
                                        summaryValues[14] = jsonObject2.getString("OnLeave");

                                        empId = jsonObject2.getString("EmpId");

                                    }
                                } catch (Exception e) {
                                    throw e;
                                }
                            }

                        }

                    } catch (Exception e) {
                        throw e;
                    }
                    // Views may only be changed on the UI thread, so the results are posted back
                    // there; the fields written above are read inside this runnable.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.hideProgress();
                            if (responseCode.equalsIgnoreCase("0X1")) {
                                totalMonthDaysView.setText(summaryValues[0]);
                                activeDaysView.setText(summaryValues[1]);
                                weeklyOffCountView.setText(summaryValues[2]);
                                totalAbsentView.setText(summaryValues[3]);
                                totalPresentView.setText(summaryValues[4]);
                                onLocationView.setText(summaryValues[5]);
                                farFromLocationView.setText(summaryValues[6]);
                                notOnTimeLateView.setText(summaryValues[7]);
                                onTimeView.setText(summaryValues[8]);
                                presentNotOnLocationNotOnTimeView.setText(summaryValues[9]);
                                presentOnLocationOnTimeView.setText(summaryValues[10]);
                                fullDayPresentView.setText(summaryValues[11]);
                                zeroCountView.setText(summaryValues[12]);
                                halfDayMarkedView.setText(summaryValues[13]);
                                onLeaveView.setText(summaryValues[14]);
                            } else {
                                Toast.makeText(Attendance_summary_tm.this, responseMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.hideProgress();
                            new Connection_dialog().showAlertDialog(Attendance_summary_tm.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                }

            }
        }).start();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // frameLayout and tv_head come from BaseActivity. The summary layout is inflated into that
        // shared frame, and the header shows the title passed in the "name" extra.
        getLayoutInflater().inflate(R.layout.activity_attendance_summary_fos, frameLayout);
        tv_head.setText(getIntent().getStringExtra("name"));
        progressDialog = new CShowProgress();
        monthView = (TextView) findViewById(R.id.tv_month);
        showDetailsView = (TextView) findViewById(R.id.tv_showdetails);
        totalMonthDaysView = (TextView) findViewById(R.id.tv1);
        activeDaysView = (TextView) findViewById(R.id.tv2);
        weeklyOffCountView = (TextView) findViewById(R.id.tv3);
        totalAbsentView = (TextView) findViewById(R.id.tv4);
        totalPresentView = (TextView) findViewById(R.id.tv5);
        onLocationView = (TextView) findViewById(R.id.tv6);
        farFromLocationView = (TextView) findViewById(R.id.tv7);
        notOnTimeLateView = (TextView) findViewById(R.id.tv8);
        onTimeView = (TextView) findViewById(R.id.tv9);
        presentNotOnLocationNotOnTimeView = (TextView) findViewById(R.id.tv10);
        presentOnLocationOnTimeView = (TextView) findViewById(R.id.tv11);
        fullDayPresentView = (TextView) findViewById(R.id.tv12);
        zeroCountView = (TextView) findViewById(R.id.tv13);
        halfDayMarkedView = (TextView) findViewById(R.id.tv14);
        onLeaveView = (TextView) findViewById(R.id.tv15);
        monthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Month_dialog("month");
            }
        });

        // Defaults to the current month. monthDate is zero-padded yyyy-MM-dd. The label uses the
        // full month name and year in the device's default locale, unlike the picker path, which
        // uses the English monthNames array.
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMMM/yyyy");
        monthDate = sdf.format(date);
        monthView.setText(sdf1.format(date));

        // The first load only chooses between the TM and RM-wise endpoints; the "B" and plain "My
        // Attendance" branches of the picker handler are not applied here.
        if (getIntent().getStringExtra("name").equalsIgnoreCase("My Attendance") && get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
            get_count(Main_url.urll+"TMAttendanceSummary");
        } else {
            get_count(Main_url.urll+"RMWiseTMAttendanceSummary");
        }
        // Passes the month label text as shown, plus a name and mobile chosen by role. For other
        // titles, mobile is empId, which stays null until a successful summary has been parsed.
        showDetailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent details = new Intent(getApplicationContext(), Single_fos_details.class);
                if (BaseActivity.get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("B")) {
                    // The literal suffix is appended to the name extra in every branch before it
                    // is passed on.
                    details.putExtra("name", BaseActivity.get_spdata(Attendance_summary_tm.this, "retailername") + "***'''***");
                    details.putExtra("mobile", BaseActivity.get_spdata(Attendance_summary_tm.this, "mobile"));
                } else if (getIntent().getStringExtra("name").equalsIgnoreCase("My Attendance")) {
                    details.putExtra("name", getIntent().getStringExtra("name") + "***'''***");
                    details.putExtra("mobile", BaseActivity.get_spdata(Attendance_summary_tm.this, "mobile"));
                } else {
                    details.putExtra("name", getIntent().getStringExtra("name") + "***'''***");
                    details.putExtra("mobile", empId);
                }

                details.putExtra("month", monthView.getText().toString());
                startActivity(details);
            }
        });
    }
}
