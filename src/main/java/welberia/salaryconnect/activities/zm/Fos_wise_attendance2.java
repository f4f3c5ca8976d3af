/*
 * Shows a grid of team members and their attendance figures for today's date. onCreate binds the
 * views, formats the date and calls get_fos when the stored user type is "F". It also makes a tap
 * on the grid open Fos_wise_attendance1 for the tapped entry. get_fos sends the stored mobile,
 * session key and circle name, plus the date and the mobile from this screen's intent. It parses
 * the JSON reply on a background thread into five parallel arrays and hands them to
 * Adapter_foswiseattendance on the UI thread. Those arrays are shared by the worker, the adapter
 * and the click listener, so they must stay the same length and aligned by index.
 */
package welberia.salaryconnect.activities.zm;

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
import welberia.salaryconnect.activities.rm.Fos_wise_attendance1;
import welberia.salaryconnect.adapter.Adapter_foswiseattendance;
import welberia.salaryconnect.utils.CShowProgress;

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

public class Fos_wise_attendance2 extends BaseActivity {

    /**
     * Five parallel arrays indexed by grid position. get_fos replaces all of them with arrays
     * sized to the server list, and the click listener reads names and tmNumbers at the tapped
     * position.
     */
    String[] names={"Radhe","Aadhe","fgtdyfdh vbgd","dftydr"};
    String[] tmNumbers={"Radhe","Aadhe","",""};
    String[] imagePaths={"Radhe","Aadhe","",""};
    String[] percentages={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] activeEmployees={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};


    GridView gridView;

    TextView errorText;
    ProgressBar progressBar;

    EditText searchEdit;
    LinearLayout searchPanel ,searchByLayout;

    Adapter_foswiseattendance attendanceAdapter;
    CShowProgress progress;

    /**
     * statusCode and statusMessage are written by the worker thread in get_fos and read afterwards
     * on the UI thread. A null statusCode marks a parse failure, and statusMessage holds either
     * the server's XCNF2 text or "Network Error".
     */
    String searchMode="before_search" , statusCode, statusMessage;
    ArrayList<String> items=new ArrayList<>();


    /**
     * monthDate is set in onCreate before get_fos runs and is sent as the MonthDate form field.
     */
    String monthDate,stage="1";

    /**
     * Hides the grid and search panel and shows the spinner before the request, so earlier results
     * are not visible while loading. The success path makes the grid and panel visible again,
     * while the error paths only hide the spinner and set errorText.
     */
    public void get_fos(final String url){

        gridView.setVisibility(View.INVISIBLE);
        errorText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.INVISIBLE);


        // Network I/O runs off the main thread, and every view update is posted back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try{
                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo",get_spdata(getApplicationContext() , "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key",get_spdata(getApplicationContext() , "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName",get_spdata(getApplicationContext() , "circlename")));

                    nameValuePairs.add(new BasicNameValuePair("MonthDate",monthDate));
                    // RMNo comes from the "mobile" extra of the intent that started this screen;
                    // getStringExtra gives null if that extra is absent.
                    nameValuePairs.add(new BasicNameValuePair("RMNo",getIntent().getStringExtra("mobile")));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    final String response2 = httpClient.execute(httpPost,new BasicResponseHandler());
                    try{
                        // The reply is one JSON object. Wrapping it in brackets lets it parse as a
                        // one-element array, so the loop body runs once: a reply {...} becomes
                        // [{...}].
                        JSONArray jr = new JSONArray("["+response2+"]");
                        for(int i=0; i<jr.length(); i++){
                            JSONObject jb = (JSONObject)jr.get(i);
                            statusCode=jb.getString("XCNF1");
                            statusMessage=jb.getString("XCNF2");
                            // Only the "0X1" status carries a list. Any other code keeps the
                            // server's XCNF2 message for display.
                            if(statusCode.equalsIgnoreCase("0X1")){
                                String tmListJson= jb.getString("dstlists");
                                try{
                                    // dstlists is itself a string holding a JSON array. All five
                                    // arrays are reallocated to its length before filling, so an
                                    // empty list yields empty arrays and an empty grid.
                                    JSONArray tmArray = new JSONArray(tmListJson);
                                    tmNumbers =new String[tmArray.length()];
                                    names =new String[tmArray.length()];
                                    imagePaths= new String[tmArray.length()];
                                    percentages =new String[tmArray.length()];
                                    activeEmployees =new String[tmArray.length()];
                                    for(int j=0; j<tmArray.length(); j++){
                                        JSONObject m = (JSONObject)tmArray.get(j);
                                        names[j]=m.getString("TMName");
                                        tmNumbers[j]=m.getString("TMNo");
                                        imagePaths[j]=m.getString("imagepath");
                                        percentages[j]=m.getString("Percentage");
                                        activeEmployees[j]=m.getString("ActiveEmploye");

                                    }
                                }
                                catch (Exception e){statusCode=null; statusMessage="Network Error";}
                            }
                        }
                    }
                    catch (Exception e){statusCode=null; statusMessage="Network Error";}
                    // Runs after parsing whether it succeeded or not, and statusCode decides
                    // between showing the grid and showing the message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progressBar.setVisibility(View.INVISIBLE);

                            // The literal is on the left so a null statusCode from a parse failure
                            // falls to the else branch instead of throwing.
                            if("0X1".equalsIgnoreCase(statusCode)){
                                gridView.setVisibility(View.VISIBLE);
                                searchPanel.setVisibility(View.VISIBLE);
                                // A new adapter is built on each successful load from the arrays
                                // just allocated.
                                attendanceAdapter=new Adapter_foswiseattendance(Fos_wise_attendance2.this,imagePaths,names,tmNumbers,percentages,activeEmployees);
                                gridView.setAdapter(attendanceAdapter);

                            }else{

                                errorText.setText(statusMessage);
                            }
                        }
                    });
                }
                catch (Exception e){
                    // Reached when the request itself fails, for example when BasicResponseHandler
                    // throws on a status of 300 or above; the grid and search panel stay hidden.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            errorText.setText("Network Error");
                        }
                    });
                }
                finally{
                    // Releases the client's connections after success or failure alike.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();



    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // frameLayout and tv_head are inherited from BaseActivity. The header shows the "name"
        // extra, which the click listener below also sets when opening Fos_wise_attendance1.
        getLayoutInflater().inflate(R.layout.activity_distributor_list, frameLayout);
        tv_head.setText(getIntent().getStringExtra("name"));
        gridView=(GridView)findViewById(R.id.gv_bakery);
        errorText=(TextView)findViewById(R.id.tv_error);
        progressBar=(ProgressBar)findViewById(R.id.pb_bakery);
        searchEdit=(EditText)findViewById(R.id.et_search);
        searchPanel=(LinearLayout)findViewById(R.id.ll_searchpannel);
        searchByLayout=(LinearLayout)findViewById(R.id.rl_searchby);

        progress=new CShowProgress();

        stage = "2";
        // Setting the width and height of the search-by layout to zero collapses it without
        // changing its visibility.
        searchByLayout.getLayoutParams().height=0;
        searchByLayout.getLayoutParams().width=0;


        // Today's date as a four-digit year, month and day joined by hyphens, formatted with the
        // device's default time zone.
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = df1.format(today);

        monthDate=dateString;

        // The list is fetched only when the stored utype equals "F", ignoring case. Otherwise the
        // grid never gets an adapter and nothing is loaded.
        if (get_spdata(getApplicationContext() , "utype").equalsIgnoreCase("F")){
            get_fos(Main_url.urll+"ZMRMAttendanceSummary");
        }

        // position indexes the same arrays the adapter was built from. The tapped entry's name and
        // number are passed as the "name" and "mobile" extras.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), Fos_wise_attendance1.class);
                intent.putExtra("name", names[position]);
                intent.putExtra("mobile", tmNumbers[position]);
                startActivity(intent);
            }
        });


    }








}
