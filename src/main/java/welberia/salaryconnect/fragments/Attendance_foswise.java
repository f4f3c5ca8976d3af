/*
 * Shows a grid of team members' attendance for today, where the stored user type C, D, E or F
 * chooses the endpoint, the JSON field names and the screen opened on a tap. onCreateView wires
 * the views, formats today's date into monthDate and calls get_fos. get_fos posts the stored
 * mobile, session key and circle name from a background thread, then refills five parallel arrays
 * that share one index per row. Results return through runOnUiThread, which either shows the grid
 * with a new adapter or shows the status message. Item clicks read the same arrays by grid
 * position, so they must stay in step with the data the adapter was built from.
 */
package welberia.salaryconnect.fragments;

import welberia.salaryconnect.constants.Main_url;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.fos.Attendance_summary_fos;
import welberia.salaryconnect.activities.rm.Fos_wise_attendance1;
import welberia.salaryconnect.activities.tm.Fos_wise_attendance;
import welberia.salaryconnect.activities.zm.Fos_wise_attendance2;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each get_fos call rebuilds the adapter from the current array fields, so the arrays are the
 * single source for both the grid and the click handler.
 */
public class Attendance_foswise extends Fragment {
    EditText searchEditText;
    LinearLayout searchPanel, searchByLayout;
    GridView grid;
    CShowProgress progress;
    ProgressBar progressBar;
    TextView errorText;
    /**
     * The five arrays are read together by index: element j of each describes the same row, and
     * get_fos replaces all five at once with arrays sized to the returned list.
     */
    String[] names = {"Radhe", "Aadhe", "fgtdyfdh vbgd", "dftydr"};
    String[] mobiles = {"Radhe", "Aadhe", "", ""};
    String[] imagePaths = {"Radhe", "Aadhe", "", ""};
    String[] totalPresent = {"Radhe", "Aadhe", "fghfr fg", "fgthfy vcghnrfyf h"};
    String[] activeEmployees = {"Radhe", "Aadhe", "fghfr fg", "fgthfy vcghnrfyf h"};
    /**
     * Holds today's date as yyyy-MM-dd, set in onCreateView before get_fos runs and sent as the
     * MonthDate form field.
     */
    String monthDate;
    Adapter_foswiseattendance adapter;
    /**
     * Written on the worker thread while parsing and read later in the UI runnable; "0X1" in
     * statusCode selects the success path.
     */
    String statusCode, statusMessage;

    MovableFloatingActionButton addButton;
    String searchState = "before_search";
    ArrayList<String> items= new ArrayList<>();
    String viewMode = "1";
    /**
     * A BaseActivity created with new, used in this class to read stored values such as utype,
     * mobile and session_id through get_spdata with the fragment's activity as context.
     */
    BaseActivity baseActivity = new BaseActivity();


    /**
     * Hides the grid and search panel, clears the error and shows the spinner before the thread
     * starts; the UI runnable restores whichever views fit the outcome.
     */
    public void get_fos(final String url) {
        grid.setVisibility(View.INVISIBLE);
        errorText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.INVISIBLE);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If the fragment has lost its activity when the thread runs, the request is
                // skipped and no UI update is posted.
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                HttpClient client = new DefaultHttpClient();
                try {
                    String postURL = url;
                    HttpPost post = new HttpPost(postURL);

                    // Sends four URL-encoded form fields: stored mobile, session key and circle
                    // name, plus the date from onCreateView.
                    List<NameValuePair> params = new ArrayList<NameValuePair>(4);
                    params.add(new BasicNameValuePair("MobileNo", baseActivity.get_spdata(getActivity(), "mobile")));
                    params.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(getActivity(), "session_id")));
                    params.add(new BasicNameValuePair("CircleName", baseActivity.get_spdata(getActivity(),"circlename")));
                    params.add(new BasicNameValuePair("MonthDate", monthDate));

                    post.setEntity(new UrlEncodedFormEntity(params));
                    // BasicResponseHandler returns the body as a string and throws for HTTP status
                    // 300 or above, which ends in the outer catch and the "Network Error" text.
                    final String responseBody = client.execute(post, new BasicResponseHandler());
                    try {
                        // The body is one JSON object; wrapping it in brackets makes a one-element
                        // array, so {"XCNF1":"0X1",...} becomes [{...}] and the loop runs once.
                        JSONArray jsonArray = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject multi = (JSONObject) jsonArray.get(i);
                            statusCode = multi.getString("XCNF1");
                            statusMessage = multi.getString("XCNF2");
                            // Rows are parsed only for code 0X1; for any other code the arrays
                            // keep their previous contents and the message is shown instead.
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                // dstlists is read as a string holding JSON array text, so it is
                                // parsed a second time into rows.
                                String distributorList = multi.getString("dstlists");
                                try {
                                    JSONArray jsonArray1 = new JSONArray(distributorList);
                                    // All five arrays are resized to the row count before filling.
                                    // A list of 3 gives arrays of length 3, and an empty list
                                    // gives empty arrays and an empty grid.
                                    mobiles = new String[jsonArray1.length()];
                                    names = new String[jsonArray1.length()];
                                    imagePaths = new String[jsonArray1.length()];
                                    totalPresent = new String[jsonArray1.length()];
                                    activeEmployees = new String[jsonArray1.length()];
                                    for (int j = 0; j < jsonArray1.length(); j++) {
                                        JSONObject multi1 = (JSONObject) jsonArray1.get(j);
                                        // Field names depend on the user type. C rows use retailer
                                        // fields with TotalPresent and a blank active count, while
                                        // D, E and F read Percentage and ActiveEmploye from
                                        // distributor, TM or RM fields. For any other type the
                                        // rows stay null.
                                        if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("C") ) {
                                            names[j] = multi1.getString("RetailerName");
                                            mobiles[j] = multi1.getString("MobileNo");
                                            imagePaths[j] = multi1.getString("imagepath");
                                            totalPresent[j] = multi1.getString("TotalPresent");
                                            activeEmployees[j] = "";
                                        } else if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("D") ) {
                                            names[j] = multi1.getString("DistributorName");
                                            mobiles[j] = multi1.getString("DistributorNo");
                                            imagePaths[j] = multi1.getString("imagepath");
                                            totalPresent[j] = multi1.getString("Percentage");
                                            activeEmployees[j] = multi1.getString("ActiveEmploye");
                                        } else if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("E") ) {
                                            names[j] = multi1.getString("TMName");
                                            mobiles[j] = multi1.getString("TMNo");
                                            imagePaths[j] = multi1.getString("imagepath");
                                            totalPresent[j] = multi1.getString("Percentage");
                                            activeEmployees[j] = multi1.getString("ActiveEmploye");
                                        } else if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("F")  ) {
                                            names[j] = multi1.getString("RMName");
                                            mobiles[j] = multi1.getString("RMNo");
                                            imagePaths[j] = multi1.getString("imagepath");
                                            totalPresent[j] = multi1.getString("Percentage");
                                            activeEmployees[j] = multi1.getString("ActiveEmploye");
                                        }
                                    }
                                } catch (Exception e) {
                                    // Rethrowing sends any parse failure, such as a missing key,
                                    // to the outer catch, so it shows as "Network Error".
                                    throw e;
                                }
                            }
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    // View changes must run on the main thread, so the result is posted back
                    // through the activity captured at the start of run.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            // Compared as the literal first, so a null statusCode takes the error
                            // branch and does not throw.
                            if ("0X1".equalsIgnoreCase(statusCode)) {
                                grid.setVisibility(View.VISIBLE);
                                searchPanel.setVisibility(View.VISIBLE);
                                // Built from the arrays filled above, so grid positions match the
                                // indexes the click handler reads.
                                adapter = new Adapter_foswiseattendance(activity,imagePaths, names, mobiles ,totalPresent,activeEmployees );
                                grid.setAdapter(adapter);
                            } else {
                                errorText.setText(statusMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached for HTTP failures, I/O errors and the rethrown JSON errors, which
                    // all show the same message.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            errorText.setText("Network Error");
                        }
                    });
                } finally {
                    // Runs after success or failure, so each request's client releases its
                    // connections.
                    client.getConnectionManager().shutdown();
                }
            }
        });
        thread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_distributor_list, container, false);

        grid = (GridView) root.findViewById(R.id.gv_bakery);
        errorText = (TextView) root.findViewById(R.id.tv_error);
        progressBar = (ProgressBar) root.findViewById(R.id.pb_bakery);
        searchEditText = (EditText) root.findViewById(R.id.et_search);
        searchPanel = (LinearLayout) root.findViewById(R.id.ll_searchpannel);
        searchByLayout = (LinearLayout) root.findViewById(R.id.rl_searchby);
        addButton = (MovableFloatingActionButton) root.findViewById(R.id.fb_add_distributor);
        progress = new CShowProgress();

        // This screen hides the add button and collapses the search-by row to zero size so it
        // takes no space in the layout.
        addButton.setVisibility(View.INVISIBLE);
        viewMode = "2";
        searchByLayout.getLayoutParams().height = 0;
        searchByLayout.getLayoutParams().width = 0;

        // Formats today as yyyy-MM-dd before get_fos is called, because the request thread reads
        // monthDate.
        Date todayDate = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        monthDate = (formatter.format(todayDate)).toString();

        // The user type picks the endpoint, for example C posts to DistrbutorAttendanceSummary and
        // F to ZMAttendanceSummary. Any other type makes no request, so the grid is never filled.
        if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("C") )
            get_fos(Main_url.urll+"DistrbutorAttendanceSummary");
        else if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("D") )
            get_fos(Main_url.urll+"TMDistrbutorAttendanceSummary");
        else if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("E") )
            get_fos(Main_url.urll+"RMAttendanceSummary");
        else if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("F") )
            get_fos(Main_url.urll+"ZMAttendanceSummary");

        // A tap opens the detail screen for the user type, passing the row's name and mobile taken
        // from the arrays at the tapped position.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("C") ) {
                    Intent intent = new Intent(getActivity(), Attendance_summary_fos.class);
                    intent.putExtra("name", names[position]);
                    intent.putExtra("mobile", mobiles[position]);
                    startActivity(intent);
                } else if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("D") ) {
                    Intent intent = new Intent(getActivity(), Fos_wise_attendance.class);
                    intent.putExtra("name", names[position]);
                    intent.putExtra("mobile", mobiles[position]);
                    startActivity(intent);
                } else if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("E") ) {
                    Intent intent = new Intent(getActivity(), Fos_wise_attendance1.class);
                    intent.putExtra("name", names[position]);
                    intent.putExtra("mobile", mobiles[position]);
                    startActivity(intent);
                } else if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("F") ) {
                    Intent intent = new Intent(getActivity(), Fos_wise_attendance2.class);
                    intent.putExtra("name", names[position]);
                    intent.putExtra("mobile", mobiles[position]);
                    startActivity(intent);
                }
            }
        });
        return root;
    }
}
