/*
 * Shows a monthly attendance summary of fifteen counts, either for the signed-in user or for
 * someone whose mobile number comes in the launching intent. onCreate binds the fifteen value
 * views and sets the month label and monthDate to today. It then fetches at once. Tapping the
 * month label opens Month_dialog, whose Set button updates the label and monthDate and fetches
 * again. get_count posts the form on a worker thread, fills summaryValues, statusCode, message and
 * empId, and then hands display to the UI thread. The details link passes the month label and
 * either a mobile number or empId on to Single_fos_details.
 */
package welberia.salaryconnect.activities.fos;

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
import java.util.Arrays;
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

public class Attendance_summary_fos extends BaseActivity {
    /**
     * tv1 to tv15 show summaryValues[0] to summaryValues[14] in that order.
     */
    TextView tv_showdetails, tv_month, tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, tv9, tv10, tv11, tv12, tv13, tv14, tv15;
    /**
     * Written on the worker thread in get_count and read afterwards on the UI thread; index 12 is
     * always set to "0" rather than taken from the response.
     */
    String[] summaryValues = new String[15];
    /**
     * Last status and message parsed by get_count; a statusCode equal to "0X1", case ignored,
     * selects showing the values over a toast.
     */
    String statusCode, message;
    /**
     * Indexed by month number minus one to build the month label after a pick.
     */
    String[] monthNames = new String[]{"January","February","March","April","May","June","July","August","September",
            "October","November","December"};
    /**
     * Sent as MonthDate on every fetch; onCreate sets it to today's date in yyyy-MM-dd form.
     */
    String monthDate;
    CShowProgress cShowProgress;
    /**
     * Filled from the EmpId of the last dstlists entry. Used as the mobile extra for details when
     * the screen is not My Attendance, and stays null until a successful response arrives.
     */
    String empId;

    /**
     * Opens a date picker bounded above by now. Only type1 "month" hides the day spinner and adds
     * a lower bound, and only for that type does Set update the label and fetch again.
     */
    private void Month_dialog(final String type1) {
        final Calendar c = Calendar.getInstance();
        System.out.println("Inside Dialog Box");
        final Dialog dialog = new Dialog(Attendance_summary_fos.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_date_picker);
        dialog.show();
        final DatePicker datepicker = (DatePicker) dialog.findViewById(R.id.date_picker);
        Button set = (Button) dialog.findViewById(R.id.date_time_set);
        Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        // The picker starts on today's date.
        datepicker.init(c.get(c.YEAR), c.get(c.MONTH), c.get(c.DATE), null);
        if (type1.equalsIgnoreCase("month")) {
            LinearLayout llFirst = (LinearLayout) datepicker.getChildAt(0);
            LinearLayout llSecond = (LinearLayout) llFirst.getChildAt(0);
            // Hide the day spinner so only month and year can be picked
            int mDaySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
            datepicker.findViewById(mDaySpinnerId).setVisibility(View.GONE);
        }
        if (type1.equalsIgnoreCase("month")) {
            SimpleDateFormat dfDate = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
            Date d = null;
            long milis = 0L;
            try {
                // If parsing fails, milis stays 0, so the lower bound falls back to the epoch
                // start.
                d = dfDate.parse("Mar 01 2019");
                milis = d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            datepicker.setMinDate(milis);
        }
        // Keeps any month after the current one from being picked.
        datepicker.setMaxDate(System.currentTimeMillis());
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // DatePicker months are zero-based, hence the plus one; a March pick gives m1 = 3.
                Integer m1 = datepicker.getMonth() + 1;
                Integer y1 = datepicker.getYear();
                Integer d1 = datepicker.getDayOfMonth();
                String month = m1.toString();
                // Pads to two digits, so 3 becomes "03". The padded text is only parsed back to 3
                // to pick monthNames[2], "March", so the padding never reaches monthDate.
                if (m1.toString().length() == 1) {
                    month = "0" + m1.toString();
                }
                String year = y1.toString();
                if (type1.equalsIgnoreCase("month")) {
                    tv_month.setText(monthNames[Integer.parseInt(month) - 1] + "/" + year);
                    // Unlike the onCreate value this is not zero padded: month 3 and day 5 give
                    // the four-digit year followed by -3-5.
                    monthDate = y1 + "-" + m1 + "-" + d1;
                    // This endpoint chain must match the one in onCreate. utype B always uses the
                    // FOS summary. A My Attendance screen uses the TM summary for utype D and the
                    // FOS summary otherwise. Any other screen uses the distributor-wise summary.
                    if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("B")) {
                        get_count(Main_url.urll+"FosAttendanceSummary");
                    } else if (getIntent().getStringExtra("name").equalsIgnoreCase("My Attendance") && get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                        get_count(Main_url.urll+"TMAttendanceSummary");
                    } else if (getIntent().getStringExtra("name").equalsIgnoreCase("My Attendance")) {
                        get_count(Main_url.urll+"FosAttendanceSummary");
                    } else {
                        get_count(Main_url.urll+"DistrbutorWiseFosAttendanceSummary");
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Clears all fifteen values and shows progress on the calling UI thread, then performs the
     * POST on a new thread, since Android does not allow network calls on the main thread.
     */
    public void get_count(final String url) {
        cShowProgress.showProgress(this);
        tv1.setText("");
        tv2.setText("");
        tv3.setText("");
        tv4.setText("");
        tv5.setText("");
        tv6.setText("");
        tv7.setText("");
        tv8.setText("");
        tv9.setText("");
        tv10.setText("");
        tv11.setText("");
        tv12.setText("");
        tv13.setText("");
        tv14.setText("");
        tv15.setText("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(url);
                    // Five pairs are added; 4 is only the initial capacity and the list grows as
                    // needed.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Attendance_summary_fos.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Attendance_summary_fos.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Attendance_summary_fos.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("MonthDate", monthDate));
                    // This one comes from the intent's mobile extra rather than from get_spdata.
                    nameValuePairs.add(new BasicNameValuePair("DSTMobileNo", getIntent().getStringExtra("mobile")));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    final String response;
                    try {
                        // BasicResponseHandler throws for a non-2xx status, which lands in the
                        // outer catch and shows the connectivity dialog. The finally block shuts
                        // the client down on success and failure alike.
                        response = httpClient.execute(httpPost, new BasicResponseHandler());
                    } finally {
                        httpClient.getConnectionManager().shutdown();
                    }
                    System.out.println("Response : " + response);
                    try {
                        // Wrapping the body in brackets lets a single JSON object be read as a
                        // one-element array.
                        JSONArray jsonArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            statusCode = jsonObject.getString("XCNF1");
                            message = jsonObject.getString("XCNF2");
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                // Blanks old values first, so an empty dstlists shows blank fields
                                // rather than the previous month's counts.
                                Arrays.fill(summaryValues, "");
                                final String dstlists = jsonObject.getString("dstlists");
                                try {
                                    JSONArray jsonArray_dstlists = new JSONArray(dstlists);
                                    // With several entries each overwrites the one before, so only
                                    // the final entry is displayed and supplies empId.
                                    for (int j = 0; j < jsonArray_dstlists.length(); j++) {
                                        JSONObject jsonObject_dstlists = (JSONObject) jsonArray_dstlists.get(j);
                                        summaryValues[0] = jsonObject_dstlists.getString("TotalMonthDays");
                                        summaryValues[1] = jsonObject_dstlists.getString("ActiveDays");
                                        summaryValues[2] = jsonObject_dstlists.getString("WeeklyOfCount");
                                        summaryValues[3] = jsonObject_dstlists.getString("TotalAbsent");
                                        summaryValues[4] = jsonObject_dstlists.getString("TotalPresent");
                                        summaryValues[5] = jsonObject_dstlists.getString("OnLocation");
                                        summaryValues[6] = jsonObject_dstlists.getString("FarFromLocation");
                                        summaryValues[7] = jsonObject_dstlists.getString("NotOnTimeLate");
                                        summaryValues[8] = jsonObject_dstlists.getString("OnTime");
                                        summaryValues[9] = jsonObject_dstlists.getString("TotalPresentNotOnLocationAndNotOnTime");
                                        summaryValues[10] = jsonObject_dstlists.getString("TotalPresentOnLocationAndOnTime");
                                        summaryValues[11] = jsonObject_dstlists.getString("FullDayPresent");
                                        summaryValues[12] = "0";
                                        summaryValues[13] = jsonObject_dstlists.getString("HalfDayMarked");
                                        summaryValues[14] = jsonObject_dstlists.getString("OnLeave");
                                        empId = jsonObject_dstlists.getString("EmpId");
                                    }
                                } catch (Exception e) {
                                    // A bad or missing dstlists leaves statusCode at "0X1", so
                                    // blank fields are shown and no toast appears.
                                    Arrays.fill(summaryValues, "");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // An empty status forces the toast branch with this message.
                        statusCode = "";
                        message = "Unable to read server response. Please try again.";
                    }
                    // Views may only be touched on the UI thread. This runs after the worker has
                    // finished writing the shared fields.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cShowProgress.hideProgress();
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                tv1.setText(summaryValues[0]);
                                tv2.setText(summaryValues[1]);
                                tv3.setText(summaryValues[2]);
                                tv4.setText(summaryValues[3]);
                                tv5.setText(summaryValues[4]);
                                tv6.setText(summaryValues[5]);
                                tv7.setText(summaryValues[6]);
                                tv8.setText(summaryValues[7]);
                                tv9.setText(summaryValues[8]);
                                tv10.setText(summaryValues[9]);
                                tv11.setText(summaryValues[10]);
                                tv12.setText(summaryValues[11]);
                                tv13.setText(summaryValues[12]);
                                tv14.setText(summaryValues[13]);
                                tv15.setText(summaryValues[14]);
                            } else {
                                // Shows either the server's XCNF2 text or the parse-failure
                                // message set above.
                                Toast.makeText(Attendance_summary_fos.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Network errors, form-encoding errors and non-2xx statuses all end here:
                    // progress is hidden and the connectivity dialog shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cShowProgress.hideProgress();
                            Connection_dialog cDialog = new Connection_dialog();
                            cDialog.showAlertDialog(Attendance_summary_fos.this, "Error", "We can not detect any " +
                                    "internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Inflates into frameLayout and sets tv_head, both inherited from BaseActivity, then binds the
     * views, shows the current month and fetches its summary.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getLayoutInflater().inflate(R.layout.activity_attendance_summary_fos, frameLayout);
        tv_head.setText(getIntent().getStringExtra("name"));
        cShowProgress = new CShowProgress();
        tv_month = (TextView) findViewById(R.id.tv_month);
        tv_showdetails = (TextView) findViewById(R.id.tv_showdetails);
        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        tv3 = (TextView) findViewById(R.id.tv3);
        tv4 = (TextView) findViewById(R.id.tv4);
        tv5 = (TextView) findViewById(R.id.tv5);
        tv6 = (TextView) findViewById(R.id.tv6);
        tv7 = (TextView) findViewById(R.id.tv7);
        tv8 = (TextView) findViewById(R.id.tv8);
        tv9 = (TextView) findViewById(R.id.tv9);
        tv10 = (TextView) findViewById(R.id.tv10);
        tv11 = (TextView) findViewById(R.id.tv11);
        tv12 = (TextView) findViewById(R.id.tv12);
        tv13 = (TextView) findViewById(R.id.tv13);
        tv14 = (TextView) findViewById(R.id.tv14);
        tv15 = (TextView) findViewById(R.id.tv15);
        tv_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Month_dialog("month");
            }
        });
        Date todaysDate = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // MMMM/yyyy uses the default locale, while a picked month uses the English monthNames
        // array, so the two labels can differ in language.
        SimpleDateFormat df1 = new SimpleDateFormat("MMMM/yyyy");
        String date = df.format(todaysDate);
        monthDate = date;
        String day = df1.format(todaysDate);
        tv_month.setText(day);
        // Same endpoint chain as in Month_dialog's Set handler.
        if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("B")) {
            get_count(Main_url.urll+"FosAttendanceSummary");
        } else if (getIntent().getStringExtra("name").equalsIgnoreCase("My Attendance") && get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
            get_count(Main_url.urll+"TMAttendanceSummary");
        } else if (getIntent().getStringExtra("name").equalsIgnoreCase("My Attendance")) {
            get_count(Main_url.urll+"FosAttendanceSummary");
        } else {
            get_count(Main_url.urll+"DistrbutorWiseFosAttendanceSummary");
        }
        tv_showdetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Single_fos_details.class);
                if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("B")) {
                    // utype B opens details for itself: its stored retailername with a fixed
                    // suffix appended, and its own stored mobile.
                    intent.putExtra("name", BaseActivity.get_spdata(Attendance_summary_fos.this, "retailername") + "***'''***");
                    intent.putExtra("mobile", BaseActivity.get_spdata(Attendance_summary_fos.this, "mobile"));
                } else {
                    if (getIntent().getStringExtra("name").equalsIgnoreCase("My Attendance")) {
                        intent.putExtra("name", getIntent().getStringExtra("name") + "***'''***");
                        intent.putExtra("mobile", BaseActivity.get_spdata(Attendance_summary_fos.this, "mobile"));
                    } else {
                        // On another person's screen the mobile extra is the empId from the last
                        // response, not a phone number.
                        intent.putExtra("name", getIntent().getStringExtra("name") + "***'''***");
                        intent.putExtra("mobile", empId);
                    }
                }
                // Passes the label text, such as "March/" followed by the year, not monthDate.
                intent.putExtra("month", tv_month.getText().toString());
                startActivity(intent);
            }
        });
    }
}
