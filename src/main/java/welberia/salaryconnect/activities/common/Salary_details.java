/*
 * Shows one employee's salary breakdown for a chosen month as a list of labels and values.
 * onCreate selects the current month and, for user types B and D only, fetches it at once. Tapping
 * the month label opens Month_dialog, whose Set button updates the label and selectedMonth and
 * fetches again for the same user types. get_salarydetails posts a form to the FOSSalary endpoint
 * on a background thread and fills the shared fields status, message, labels and values. It then
 * posts back to the main looper to show either the list or the server's message, so selectedMonth
 * must be in year-month form before each fetch.
 */
package welberia.salaryconnect.activities.common;

import welberia.salaryconnect.constants.Main_url;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.adapter.Adapter_salaryconnect;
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

public class Salary_details extends BaseActivity {

    CShowProgress progress;
    ListView salaryList;
    TextView errorText;
    /**
     * Written by the worker thread and read afterwards by the main-thread runnable it posts;
     * status holds the XCNF1 value and message the XCNF2 value.
     */
    String status, message;
    /**
     * Parallel arrays of eight entries, built by get_salarydetails and handed together to
     * Adapter_salaryconnect; entry i of labels captions entry i of values.
     */
    String[] labels, values;
    TextView monthText;
    /**
     * Indexed by calendar month minus one when the dialog builds the month label.
     */
    String selectedMonth, monthNames[] = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

    private void Month_dialog() {

        // Stays 0, the epoch, if the literal below fails to parse.
        long date1 = 0;

        final Dialog dialog;
        Calendar calendar = Calendar.getInstance();

        System.out.println("Inside Dialog Box");

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_date_picker);
        dialog.show();

        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);

        final Button btnSet = (Button) dialog.findViewById(R.id.date_time_set);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        // Starts the picker on today; the null listener means nothing happens until Set is
        // pressed.
        datePicker.init(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH) , null);

        LinearLayout llFirst = (LinearLayout) datePicker.getChildAt(0);
        LinearLayout llSecond = (LinearLayout) llFirst.getChildAt(0);
        // Hides the day field by looking up the platform's own "day" view id, so the user chooses
        // only a month and a year.
        datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);

        try {
            // The earliest month the picker allows comes from this fixed literal. Locale.ENGLISH
            // keeps the "MMM" abbreviation parsing the same on devices set to other languages.
            Date date = sdf.parse("Mar 01 2019");
            date1 = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        datePicker.setMinDate(date1);
        // The latest selectable date is now, so future months cannot be chosen.
        datePicker.setMaxDate(System.currentTimeMillis());

        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // DatePicker months count from 0, so one is added to get the calendar month.
                Integer monthActual = datePicker.getMonth() + 1 ;
                Integer Years = datePicker.getYear();
                Integer Days = datePicker.getDayOfMonth();

                String m = "";
                // Single-digit months get a leading zero. For example, picker month 2 gives
                // monthActual 3, m "03" and monthNames[2], "March"; parsing m back to an int drops
                // the zero, so the padding only affects this intermediate string.
                if(monthActual.toString().length() == 1){
                    m = "0" + monthActual.toString();
                }else{
                    m = monthActual.toString();
                }

                String y = Years.toString();

                monthText.setText(monthNames[Integer.parseInt(m)-1] + "/" + y);
                // Unlike the "yyyy-MM" format in onCreate, the month stays unpadded here, e.g.
                // "year-3". Either form splits into a year and a month for the request.
                selectedMonth = Years + "-" + monthActual;

                // Only user types B and D fetch; for any other type the label changes but the list
                // stays as it was.
                if(get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("B") || get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                    get_salarydetails(Main_url.urll+"FOSSalary");
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }

    public void get_salarydetails(final String url) {

        // The list is hidden and any old error cleared before the request, so only this request's
        // result is shown.
        progress.showProgress(Salary_details.this);
        salaryList.setVisibility(View.INVISIBLE);
        errorText.setText("");

        // Split on the calling thread: date[0] is the year and date[1] the month, as sent in the
        // Year and Month fields.
        final String[] date = selectedMonth.split("-");

        Thread thread = new Thread(new Runnable() {
            String mob, sesskey, web_url, empid, month, year, circlename;

            @Override
            public void run() {

                try {
                    //get the url from main calling activities
                    web_url = url;
                    mob =  get_spdata(getApplicationContext(), "mobile");
                    sesskey =  get_spdata(getApplicationContext(), "session_id");
                    // The employee id comes from the launching intent's "mnoooo" extra, not from
                    // stored preferences.
                    empid = getIntent().getStringExtra("mnoooo");
                    month = date[1];
                    year = date[0];
                    circlename = get_spdata(getApplicationContext(), "circlename");

                    HttpClient client = new DefaultHttpClient();
                    HttpPost post = new HttpPost(web_url);

                    // Six form fields, which UrlEncodedFormEntity sends as an
                    // application/x-www-form-urlencoded body.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", mob));
                    nameValuePairs.add(new BasicNameValuePair("s_key", sesskey));
                    nameValuePairs.add(new BasicNameValuePair("EmployeeId", empid));
                    nameValuePairs.add(new BasicNameValuePair("Month", month));
                    nameValuePairs.add(new BasicNameValuePair("Year", year));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", circlename));

                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    String response;
                    try {
                        // BasicResponseHandler returns the body as a string and throws for an HTTP
                        // status of 300 or above, which lands in the outer catch. The connection
                        // manager is shut down whether or not execute succeeds.
                        response = client.execute(post, new BasicResponseHandler());
                    } finally {
                        client.getConnectionManager().shutdown();
                    }

                    System.out.println("Response : " + response);

                    try {

                        // The response is a single JSON object; wrapping it in brackets lets this
                        // array loop parse it, giving one pass for an object body.
                        JSONArray outerarry = new JSONArray("[" + response + "]");
                        for (int i = 0; i < outerarry.length(); i++) {
                            JSONObject outerjson = (JSONObject) outerarry.get(i);
                            status = outerjson.getString("XCNF1");
                            message = outerjson.getString("XCNF2");

                            // Only status 0X1 carries a dstlists array; for any other status the
                            // UI shows message instead of the list.
                            if(status.equalsIgnoreCase("0X1")){

                                String dstlists = outerjson.getString("dstlists");

                                try {

                                    JSONArray innerarry = new JSONArray(dstlists);
                                    // Fresh arrays are built on each success, so values from a
                                    // previous month never mix in.
                                    labels = new String[8]; values = new String[8];
                                    labels[0] = "Total month days:";
                                    labels[1] = "Total working days:";
                                    labels[2] = "Worked Days:";
                                    labels[3] = "Basic Salary:";
                                    labels[4] = "Advance salary:";
                                    labels[5] = "Absent:";
                                    labels[6] = "Extra days:";
                                    labels[7] = "<b>Total payable amount</b>:";

                                    // Each element overwrites all eight values, so the last
                                    // element of dstlists decides what is shown; an empty dstlists
                                    // leaves every value null.
                                    for (int j = 0; j < innerarry.length(); j++) {
                                        JSONObject innerjson = (JSONObject) innerarry.get(j);
                                        values[0] = innerjson.getString("TotalDays");
                                        values[1] = innerjson.getString("WorkingDays");
                                        values[2] = innerjson.getString("WorkedDays");
                                        values[3] = innerjson.getString("BasicSalary");
                                        values[4] = innerjson.getString("AmountPerMonth");
                                        values[5] = innerjson.getString("AbsentDay");
                                        values[6] = innerjson.getString("ExtraWorkedDays");
                                        // The bold tags mark the total as HTML, matching the bold
                                        // caption in labels[7].
                                        values[7] = "<b>" + innerjson.getString("PaidAmount") + "</b>";
                                    }

                                } catch (Exception ex) {
                                    // Rethrowing sends parse errors, including a missing key, to
                                    // the outer catch, which shows them in an error dialog.
                                    throw ex;
                                }

                            }

                        }

                    } catch (Exception e) {
                        throw e;

                    }


                    // Views and the adapter must be touched on the main thread, so the result is
                    // posted to a handler on the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            progress.hideProgress();

                            if(status.equalsIgnoreCase("0X1")){

                                Adapter_salaryconnect adapter = new Adapter_salaryconnect(Salary_details.this, labels, values);
                                salaryList.setAdapter(adapter);

                                salaryList.setVisibility(View.VISIBLE);

                            }else{

                                errorText.setText(message);

                            }

                        }
                    });

                } catch (final Exception e) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            progress.hideProgress();
                            // Every failure, whether from the network, the HTTP status or parsing,
                            // is shown through Connection_dialog with the exception's own message.
                            new Connection_dialog().showAlertDialog(Salary_details.this, "Error", e.getMessage(), false);

                        }
                    });

                }

            }
        });

        thread.start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout is inflated into the inherited frameLayout, not set as the whole
        // content view.
        getLayoutInflater().inflate(R.layout.activity_salary_details, frameLayout);

        tv_head.setText("Salary Details");
        progress = new CShowProgress();
        salaryList = findViewById(R.id.lv_salary);
        errorText = findViewById(R.id.tv_error);
        monthText = findViewById(R.id.tv_month);

        // Initiate the date with current date
        Date cmonth = Calendar.getInstance().getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        SimpleDateFormat monyrFormat = new SimpleDateFormat("MMMM/yyyy");
        // Seeds selectedMonth as a zero-padded year-month and the label as the full month name
        // with the year, so a fetch can run before the dialog is ever opened.
        selectedMonth = dateFormat.format(cmonth);
        monthText.setText(monyrFormat.format(cmonth));

        // Same user-type rule as the dialog's Set button.
        if(get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("B") || get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
            get_salarydetails(Main_url.urll+"FOSSalary");
        }

        monthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Month_dialog();

            }
        });

    }
}
