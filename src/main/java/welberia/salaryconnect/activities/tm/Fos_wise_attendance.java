/*
 * Shows a grid of per-retailer attendance totals for the distributor named in the launching
 * Intent. onCreate sets up the views, formats today's date, picks an endpoint from the stored user
 * type and calls get_fos. get_fos posts the session data on a background thread and parses the
 * reply into four parallel arrays. Back on the UI thread it either binds those arrays to the grid
 * or shows the server's message. Tapping a cell opens the attendance summary for that row,
 * indexing the same arrays, so they must stay aligned with what the adapter shows.
 */
package welberia.salaryconnect.activities.tm;

import welberia.salaryconnect.constants.Main_url;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.fos.Attendance_summary_fos;
import welberia.salaryconnect.adapter.Adapter_foswiseattendance;
import welberia.salaryconnect.utils.CShowProgress;
import welberia.salaryconnect.utils.MovableFloatingActionButton;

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

public class Fos_wise_attendance extends BaseActivity {
    LinearLayout searchPanel;
    LinearLayout searchByLayout;
    CShowProgress showProgress;
    MovableFloatingActionButton addButton;
    String monthDate;

    GridView gridView;
    TextView errorText;
    ProgressBar progressBar;
    EditText searchInput;
    String status;
    String message;
    Adapter_foswiseattendance adapter;
    /**
     * These four arrays are replaced in get_fos on a successful reply; the grid adapter and the
     * click handler both read them by the same position.
     */
    String[] retailerNames ={"Radhe","Aadhe","fgtdyfdh vbgd","dftydr"};
    String[] mobileNumbers={"Radhe","Aadhe","","",};
    String[] imagePaths ={"Radhe","Aadhe","",""};
    String[] totalPresent ={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String searchState = "before_search";
    ArrayList<String> items = new ArrayList<>();
    String listMode = "1";


    /**
     * Hides the grid and search panel and shows the progress bar before the request starts. status
     * and message are written on the worker thread and read afterwards inside runOnUiThread.
     */
    public void get_fos(final String url) {

        gridView.setVisibility(View.INVISIBLE);
        errorText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpPost httpPost = new HttpPost(url);
                    // Posts five form fields. DistrbutorNo comes from the "mobile" extra of the
                    // launching Intent, and MonthDate from the value set in onCreate.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo",get_spdata(getApplicationContext(),"mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("MonthDate",monthDate));
                    nameValuePairs.add(new BasicNameValuePair("DistrbutorNo", getIntent().getStringExtra("mobile")));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));



                    ResponseHandler<String> res = new BasicResponseHandler();
                    String resultValue = httpClient.execute(httpPost, res);


                    try {
                        // The reply is one JSON object; wrapping it in brackets lets it parse as a
                        // one-element array, so the loop normally runs once. A reply that is not a
                        // JSON object throws here and ends in the outer catch.
                        JSONArray array = new JSONArray("[" + resultValue + "]");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = (JSONObject) array.get(i);
                            status = jsonObject.getString("XCNF1");
                            message = jsonObject.getString("XCNF2");

                            // Only a "0X1" status is read as success; only then is dstlists
                            // parsed. Any other status keeps the earlier arrays and leaves message
                            // for the UI.
                            if (status.equalsIgnoreCase("0X1")) {
                                String retailerString = jsonObject.getString("dstlists");

                                try {
                                    JSONArray retailerArray = new JSONArray(retailerString);


                                    // All four arrays are resized to the list length, so index j
                                    // refers to the same retailer in each. For example, three
                                    // entries in dstlists give four arrays of length 3.
                                    mobileNumbers = new String[retailerArray.length()];
                                    retailerNames = new String[retailerArray.length()];
                                    imagePaths = new String[retailerArray.length()];
                                    totalPresent = new String[retailerArray.length()];

                                    for (int j = 0; j < retailerArray.length(); j++) {
                                        JSONObject retailerObject = (JSONObject) retailerArray.get(j);
                                        retailerNames[j] = retailerObject.getString("RetailerName");
                                        mobileNumbers[j] = retailerObject.getString("MobileNo");
                                        imagePaths[j] = retailerObject.getString("imagepath");
                                        totalPresent[j] = retailerObject.getString("TotalPresent");
                                    }
                                } catch (Exception e) {
                                    // Rethrowing sends a parse failure to the outer catch, which
                                    // reports it as "Network Error".
                                    throw e;
                                }
                            }
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progressBar.setVisibility(View.INVISIBLE);
                            // The success check is repeated on the UI thread to choose between
                            // showing the grid and showing the server text from XCNF2.
                            if ("0X1".equalsIgnoreCase(status)) {

                                gridView.setVisibility(View.VISIBLE);
                                searchPanel.setVisibility(View.VISIBLE);
                                // mobileNumbers is passed for two of the adapter's parameters.
                                adapter = new Adapter_foswiseattendance(Fos_wise_attendance.this, imagePaths, retailerNames, mobileNumbers,totalPresent,mobileNumbers);
                                gridView.setAdapter(adapter);
                            } else {
                                errorText.setText(message);

                            }
                        }
                    });

                } catch (Exception e) {
                    // Any failure in the request, the HTTP status or the parsing lands here. The
                    // grid and search panel stay hidden because they were hidden before the thread
                    // started.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progressBar.setVisibility(View.INVISIBLE);
                            errorText.setText("Network Error");
                        }
                    });
                } finally {
                    // Runs after both the success path and the failure path, so the connection
                    // manager is released either way.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Inflates this screen into frameLayout, which comes from BaseActivity. The header shows
        // the "name" extra.
        getLayoutInflater().inflate(R.layout.activity_distributor_list, frameLayout);
        tv_head.setText(getIntent().getStringExtra("name"));
        gridView = (GridView) findViewById(R.id.gv_bakery);
        errorText = (TextView) findViewById(R.id.tv_error);
        progressBar = (ProgressBar) findViewById(R.id.pb_bakery);
        searchInput = (EditText) findViewById(R.id.et_search);
        addButton = (MovableFloatingActionButton) findViewById(R.id.fb_add_distributor);
        addButton.setVisibility(View.INVISIBLE);
        searchPanel = (LinearLayout) findViewById(R.id.ll_searchpannel);
        searchByLayout = (LinearLayout) findViewById(R.id.rl_searchby);
        showProgress = new CShowProgress();
        listMode = "2";
        // Collapses the search-by row to zero size, so it takes no space in the layout.
        searchByLayout.getLayoutParams().height = 0;
        searchByLayout.getLayoutParams().width = 0;
        Date d = Calendar.getInstance().getTime();
        // Formats the full current date, including the day, and sends it as MonthDate.
        SimpleDateFormat sd =new SimpleDateFormat("yyyy-MM-dd");
        monthDate = sd.format(d);
        // The user types D, E and F each select their own endpoint. Any other value makes no
        // request, so the grid gets no adapter.
        if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
            get_fos(Main_url.urll+"TMWiseDistrbutorAttendanceSummary");
        } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
            get_fos(Main_url.urll+"RMTMWiseDistrbutorAttendanceSummary");

        }else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("F")) {
            get_fos(Main_url.urll+"ZMRMTMWiseDistrbutorAttendanceSummary");

        }
        // arg2 is the tapped position, used directly as the index into the arrays filled by
        // get_fos.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                Intent intent = new Intent(getApplicationContext(), Attendance_summary_fos.class);
                // Passes the tapped row's name and mobile under the same extra keys this activity
                // reads from its own Intent.
                intent.putExtra("name", retailerNames[arg2]);
                intent.putExtra("mobile", mobileNumbers[arg2]);

                startActivity(intent);
            }
        });

    }

}
