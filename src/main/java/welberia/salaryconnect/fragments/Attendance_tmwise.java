/*
 * Lists per-person attendance for the current day as a grid and opens a detail screen for a tapped
 * entry. onCreateView collapses the search-by panel, formats today's date, picks an endpoint from
 * the stored user type and calls get_fos. get_fos posts the request on a background thread, fills
 * five parallel arrays from the reply, then switches to the UI thread to show the grid or an
 * error. The same user type decides which reply fields fill the arrays and which screen a tap
 * opens, with the name and mobile read at the tapped position.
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
import welberia.salaryconnect.activities.rm.Attendance_summary_tm;
import welberia.salaryconnect.activities.zm.TM_wise_attendance;
import welberia.salaryconnect.adapter.Adapter_foswiseattendance;
import welberia.salaryconnect.utils.CShowProgress;
import welberia.salaryconnect.utils.MovableFloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Attendance_tmwise extends Fragment {
    ProgressBar progressBar;
    TextView errorText;
    GridView gridView;
    EditText searchField;
    LinearLayout searchByPanel, searchPanel;
    MovableFloatingActionButton addButton;
    CShowProgress progress;
    Adapter_foswiseattendance tmAdapter;
    String monthDate, statusCode, statusMessage;
    /**
     * Placeholder rows kept only until a successful reply replaces all five arrays with new ones
     * of the reply's length; the adapter and the click handler index these arrays together, so
     * they have to stay the same length.
     */
    String[] names={"Radhe","Aadhe","fgtdyfdh vbgd","dftydr"};
    String[] mobiles={"Radhe","Aadhe","",""};
    String[] imagePaths={"Radhe","Aadhe","",""};
    String[] percentages={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] activeEmployees={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String searchState="before_search";
    ArrayList<String> items=new ArrayList<String>();
    String viewMode="1";
    BaseActivity baseActivity=new BaseActivity();
    /**
     * Hides the grid and search panel and shows the progress bar until the worker posts its
     * outcome. Both outcomes hide the progress bar, but only success makes the grid and search
     * panel visible again.
     */
    public void get_fos(final String endpoint)
    {
        gridView.setVisibility(View.INVISIBLE);
        errorText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.INVISIBLE);
        final FragmentActivity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try
                {
                    HttpPost httpPost = new HttpPost(endpoint);
                    List<BasicNameValuePair> paired_values = new ArrayList<BasicNameValuePair>(4);
                    // The stored mobile number, session key and circle name identify the caller,
                    // and MonthDate carries the date that onCreateView formatted.
                    String uid=baseActivity.get_spdata(getActivity(),"mobile");
                    paired_values.add(new BasicNameValuePair("MobileNo",uid));
                    String pwd=baseActivity.get_spdata(getActivity(),"session_id");
                    paired_values.add(new BasicNameValuePair("s_key",pwd));
                    String circlename=baseActivity.get_spdata(getActivity(),"circlename");
                    paired_values.add(new BasicNameValuePair("CircleName",circlename));
                    paired_values.add(new BasicNameValuePair("MonthDate",monthDate));
                    httpPost.setEntity(new UrlEncodedFormEntity(paired_values));
                    // A status of 300 or above makes BasicResponseHandler throw, which ends in the
                    // "Network Error" path.
                    String response = httpClient.execute(httpPost, new BasicResponseHandler());
                    try {
                        // Json parsed for whole array in the response
                        response = "[" + response + "]";
                        // Wrapping the body in brackets lets a reply that is a single JSON object
                        // parse as a one-element array, so the outer loop runs once for it.
                        JSONArray json = new JSONArray(response);
                        for (int i = 0; i < json.length(); i++)
                        {
                            JSONObject jsonObject = (JSONObject) json.get(i);
                            statusCode=jsonObject.getString("XCNF1");
                            statusMessage=jsonObject.getString("XCNF2");
                            // A code equal to "0X1" in XCNF1, compared case-insensitively, marks
                            // success; XCNF2 holds the message shown otherwise.
                            if (statusCode.equalsIgnoreCase("0X1"))
                            {
                                // dstlists is a JSON array sent as a string, so it is parsed a
                                // second time.
                                String dstarray=jsonObject.getString("dstlists");
                                try {
                                    JSONArray jArray = new JSONArray(dstarray);
                                     // All five arrays are reallocated to the row count before
                                     // filling, so an empty list leaves the grid with no rows.
                                     mobiles=new String[jArray.length()];
                                    names=new String[jArray.length()];
                                    imagePaths=new String[jArray.length()];
                                    percentages=new String[jArray.length()];
                                    activeEmployees=new String[jArray.length()];
                                    for (int j = 0; j < jArray.length(); j++)
                                    {
                                        JSONObject jsonObject1 = (JSONObject) jArray.get(j);
                                        // The user type is read again for each row. For "E", rows
                                        // come from retailer fields with TotalPresent as the
                                        // figure and an empty active-employee value. For "F", rows
                                        // come from RM fields with Percentage and ActiveEmploye.
                                        // For any other type the new arrays keep null entries.
                                        if(baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("E"))
                                        {
                                            names[j]=jsonObject1.getString("RetailerName");
                                            mobiles[j]=jsonObject1.getString("MobileNo");
                                            imagePaths[j]=jsonObject1.getString("imagepath");
                                            percentages[j]=jsonObject1.getString("TotalPresent");
                                            activeEmployees[j]="";
                                        }
                                        else if(baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("F"))
                                        {
                                            names[j]=jsonObject1.getString("RMName");
                                            mobiles[j]=jsonObject1.getString("RMNo");
                                            imagePaths[j]=jsonObject1.getString("imagepath");
                                            percentages[j]=jsonObject1.getString("Percentage");
                                            activeEmployees[j]=jsonObject1.getString("ActiveEmploye");
                                        }
                                    }
                                }
                                catch(Exception e)
                                {
                                    // Rethrown so a malformed row list reaches the outer catch and
                                    // shows "Network Error" instead of updating the grid.
                                    throw e;
                                }
                            }
                        }
                    }
                    catch(Exception e1)
                    {
                        throw e1;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            // On a failure status the grid and search panel stay invisible, as
                            // get_fos left them, and only the server's message is shown.
                            if (statusCode.equalsIgnoreCase("0X1"))
                            {
                                gridView.setVisibility(View.VISIBLE);
                                searchPanel.setVisibility(View.VISIBLE);


                                // The adapter receives the five arrays in parallel, so row j pairs
                                // imagePaths[j], names[j], mobiles[j], percentages[j] and
                                // activeEmployees[j].
                                tmAdapter = new Adapter_foswiseattendance(activity, imagePaths, names,mobiles, percentages,activeEmployees);
                                gridView.setAdapter(tmAdapter);
                            }
                            else
                            {
                                errorText.setText(statusMessage);
                            }


                        }
                    });
                }
                catch(Exception e)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            // Reached for request failures, non-success HTTP statuses and replies
                            // that cannot be parsed alike.
                            errorText.setText("Network Error");
                        }
                    });
                }
                finally
                {
                    // Runs on both paths to release the client's connections once the worker is
                    // done.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.activity_distributor_list, container, false);
        gridView=(GridView)rootView.findViewById(R.id.gv_bakery);
        errorText=(TextView)rootView.findViewById(R.id.tv_error);
        progressBar=(ProgressBar)rootView.findViewById(R.id.pb_bakery);

        searchField=(EditText)rootView.findViewById(R.id.et_search);
        searchPanel=(LinearLayout)rootView.findViewById(R.id.ll_searchpannel);
        searchByPanel=(LinearLayout)rootView.findViewById(R.id.rl_searchby);
        addButton=(MovableFloatingActionButton)rootView.findViewById(R.id.fb_add_distributor);
        progress=new CShowProgress();

        // The add button is hidden and the search-by panel is shrunk to zero size, so only the
        // search panel, shown after a successful load, remains.
        addButton.setVisibility(View.INVISIBLE);
        viewMode="2";
        searchByPanel.getLayoutParams().height=0;
        searchByPanel.getLayoutParams().width=0;
        // Today's date formatted as year-month-day is what get_fos sends as MonthDate, so the list
        // reflects the current day.
        Date d=Calendar.getInstance().getTime();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        monthDate=sdf.format(d);


        // "E" loads the RM attendance summary and "F" the ZM one; any other user type sends no
        // request and leaves the grid hidden.
        if (baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("E"))
        {
            get_fos(Main_url.urll+"TMAttendanceRMAttendanceSummary");
        }
        else if(baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("F"))
        {
            get_fos(Main_url.urll+"TMAttendanceZMAttendanceSummary");
        }
        // Reads names and mobiles at the tapped position, which line up with the adapter rows; "E"
        // opens Attendance_summary_tm and "F" opens TM_wise_attendance, each with the name and
        // mobile as extras.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("E"))
                {
                    Intent intent=new Intent(getActivity(),Attendance_summary_tm.class);
                    intent.putExtra("name",names[position]);
                    intent.putExtra("mobile",mobiles[position]);
                    startActivity(intent);
                }
                else if(baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("F"))
                {
                    Intent intent=new Intent(getActivity(),TM_wise_attendance.class);
                    intent.putExtra("name",names[position]);
                    intent.putExtra("mobile",mobiles[position]);
                    startActivity(intent);
                }

            }
        });
        return rootView;
    }
}
