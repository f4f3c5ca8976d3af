/*
 * Shows holiday requests in a list that is filtered by a TM spinner, a shop spinner and three
 * status tabs. On creation the activity fetches the TM list. The TM spinner's choice decides what
 * happens next: either leave_requests asks for all records, or get_dist loads that TM's shops and
 * the list waits for one to be picked. Each fetch runs on its own thread, posts form fields built
 * from the stored mobile, session and circle values, parses the JSON reply, and updates views
 * through runOnUiThread. The shop number, action type and status filter are kept in fields that
 * every later leave_requests call reads, so a tab click reloads with the current selection.
 */
package welberia.salaryconnect.activities.rm;

import welberia.salaryconnect.constants.Main_url;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.adapter.Adapter_leave_requests;
import welberia.salaryconnect.utils.CShowProgress;

import java.util.ArrayList;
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
 * Relies on BaseActivity for frameLayout, tv_head, get_spdata and add_spdata, which this class
 * uses but does not declare.
 */
public class Holiday_management_rm extends BaseActivity {

    /**
     * One progress helper is shared by all three fetch methods. Each method shows it before
     * starting its thread and hides it on the UI thread on both the success and the exception
     * path.
     */
    CShowProgress progress;
    Spinner distributorSpinner,tmSpinner;
    /**
     * Written by the worker threads of both get_dist and get_tm, then read in their UI runnables.
     * Only a value equal to "0X1", ignoring case, takes the success branch.
     */
    String message,status;
    /**
     * Parallel arrays: index 0 holds the "Select Shop" placeholder with an empty number, so a
     * spinner position is used directly as an array index.
     */
    String[] distributorNames;
    String[] distributorNumbers;
    TextView firstTab,secondTab,thirdTab;
    /**
     * Sent as DistributorNo. It is reset to empty when the first TM entry is chosen and set from
     * distributorNumbers when a real shop is picked.
     */
    String selectedDistributorNo="";
    /**
     * Each record's VerifyStatus is compared against this value; the three tabs set it to "0", "1"
     * or "2".
     */
    String verifyStatusFilter="0";

    ListView leaveList;
    /**
     * Status and message of the leave fetch, kept apart from status and message so the TM and shop
     * fetches do not overwrite them.
     */
    String leaveMessage,leaveStatus;
    /**
     * Rebuilt from the matching lists on the UI thread after every successful leave fetch and
     * handed to Adapter_leave_requests.
     */
    String[] retailerNames;
    String[] fromDates;
    String[] toDates;
    String[] holidayCounts;
    String[] holidayTypes;
    String[] remarks;
    String[] distributorNos;
    String[] verifyStatuses;
    String[] holidayTypeLabels;
    /**
     * Filled by the leave worker thread and cleared at the start of each leave_requests call. Each
     * matching record appends one entry to all nine lists, so they always have equal length.
     */
    ArrayList<String> retailerNameList =new ArrayList<>();
    ArrayList<String> distributorNoList =new ArrayList<>();
    ArrayList<String> fromDateList =new ArrayList<>();
    ArrayList<String> toDateList =new ArrayList<>();
    ArrayList<String> holidayCountList =new ArrayList<>();
    ArrayList<String> holidayTypeList =new ArrayList<>();
    ArrayList<String> remarkList =new ArrayList<>();
    ArrayList<String> verifyStatusList =new ArrayList<>();
    ArrayList<String> holidayTypeLabelList =new ArrayList<>();

    TextView errorText;

    /**
     * Same layout as the distributor arrays: index 0 is "All TL" with an empty number, and the
     * rest come from the TM list reply.
     */
    String[] tmNames;
    String[] tmNumbers;
    /**
     * Sent as ActionType: "All" when the first TM entry is selected and "DistributorWise"
     * otherwise.
     */
    String actionType="All";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout is inflated into the frame supplied by BaseActivity, and the heading
        // text comes from the launching intent's "heading" extra.
        getLayoutInflater().inflate(R.layout.activity_holiday_management_rm, frameLayout);
        tv_head.setText(getIntent().getStringExtra("heading"));

        distributorSpinner =(Spinner)findViewById(R.id.sp_dist);

        tmSpinner =(Spinner)findViewById(R.id.sp_tm);

        firstTab=(TextView)findViewById(R.id.tv_b1);
        secondTab=(TextView)findViewById(R.id.tv_b2);
        thirdTab=(TextView)findViewById(R.id.tv_b3);
        leaveList=(ListView)findViewById(R.id.lv_messages);
        errorText=(TextView)findViewById(R.id.tv_error);



        progress =new CShowProgress();

        add_spdata(Holiday_management_rm.this,"rmholidayapproval","");

        // Starts the first request. Once get_tm sets the TM adapter, the spinner reports its
        // initial position 0 selection, and that callback triggers the first leave load.
        get_tm(Main_url.urll+"RMWiseTMList");

        tmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "All TL" entry, so the leave list is requested with no shop
                // and the shop spinner is hidden.
                if(position==0)
                {
                    actionType="All";
                    selectedDistributorNo="";
                    leave_requests(Main_url.urll+"GetHolidayRMWise");
                    distributorSpinner.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // A real TM was chosen. The leave list is not reloaded here; it reloads only
                    // after a shop is picked from the list get_dist loads.
                    actionType="DistributorWise";
                    get_dist(Main_url.urll+"RMWiseTMWiseDistributorListWithFOSCount");
                    distributorSpinner.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        distributorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "Select Shop" placeholder. Ignoring it means setting a new
                // shop adapter, which reports position 0, sends no request.
                if(position!=0)
                {
                    // Reads the spinner's current position, which equals position here. The arrays
                    // include the placeholder, so for example position 2 gives the second shop's
                    // number.
                    selectedDistributorNo=distributorNumbers[distributorSpinner.getSelectedItemPosition()];
                    leave_requests(Main_url.urll+"GetHolidayRMWise");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        firstTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab handler stores its filter value, gives its own tab the selected
                // drawable and black text, turns the other two transparent with gray text, and
                // reloads with the current TM and shop choice.
                verifyStatusFilter="0";
                firstTab.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                secondTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                firstTab.setTextColor(getResources().getColor(R.color.black));
                secondTab.setTextColor(getResources().getColor(R.color.gray));
                thirdTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                thirdTab.setTextColor(getResources().getColor(R.color.gray));
                leave_requests(Main_url.urll+"GetHolidayRMWise");
            }
        });



        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyStatusFilter="1";
                secondTab.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                firstTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                firstTab.setTextColor(getResources().getColor(R.color.gray));
                secondTab.setTextColor(getResources().getColor(R.color.black));
                thirdTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                thirdTab.setTextColor(getResources().getColor(R.color.gray));
                leave_requests(Main_url.urll+"GetHolidayRMWise");
            }
        });

        thirdTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyStatusFilter="2";
                thirdTab.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                firstTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                firstTab.setTextColor(getResources().getColor(R.color.gray));
                thirdTab.setTextColor(getResources().getColor(R.color.black));
                secondTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                secondTab.setTextColor(getResources().getColor(R.color.gray));
                leave_requests(Main_url.urll+"GetHolidayRMWise");
            }
        });


    }

    /**
     * Loads the shop list for the TM currently selected and fills the shop spinner. It is called
     * only when a TM other than position 0 is chosen, after get_tm has filled tmNumbers.
     */
    public void get_dist(final String url) {
        // The spinner stays hidden until the new adapter is set, so a stale shop list cannot be
        // picked while loading.
        distributorSpinner.setVisibility(View.INVISIBLE);
        progress.showProgress(Holiday_management_rm.this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Holiday_management_rm.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Holiday_management_rm.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Holiday_management_rm.this, "circlename")));
                    // Uses the selected TM's number at the spinner's current position; index 0
                    // would send an empty value.
                    nameValuePairs.add(new BasicNameValuePair("TMMobileNo", tmNumbers[tmSpinner.getSelectedItemPosition()]));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // Execute HTTP Post Request

                    String response = httpClient.execute(httpPost, new BasicResponseHandler());
                    try {
                        // The reply is wrapped in brackets so a single JSON object parses as a
                        // one-element array. For example, {"XCNF1":"0X1",...} becomes [{...}] and
                        // the loop runs once.
                        JSONArray jArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jObject = (JSONObject) jArray.get(i);
                            status = jObject.getString("XCNF1");
                            message = jObject.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(status)) {
                                String dstLists = jObject.getString("dstlists");
                                try {
                                    JSONArray jArray2 = new JSONArray(dstLists);
                                    // One extra slot is reserved for the placeholder. A reply with
                                    // 3 shops gives arrays of length 4, with shops at indexes 1 to
                                    // 3.
                                    distributorNames = new String[jArray2.length() + 1];
                                    distributorNumbers = new String[jArray2.length() + 1];
                                    distributorNames[0] = "Select Shop";
                                    distributorNumbers[0] = "";
                                    for (int j = 0; j < jArray2.length(); j++) {

                                        JSONObject jObject2 = (JSONObject) jArray2.get(j);
                                        distributorNames[j+1]=jObject2.getString("DistributorName");
                                        distributorNumbers[j+1]=jObject2.getString("DistributorNo");
                                    }
                                } catch (Exception e) {
                                    // A missing key or a malformed "dstlists" value clears status,
                                    // so the UI runnable shows this message instead of setting an
                                    // adapter.
                                    status = "";
                                    message = "Invalid response from server";
                                }
                            }
                        }
                    } catch (Exception e) {
                        status = "";
                        message = "Invalid response from server";
                    }

                    // Views are changed only on the UI thread, so the parsed result is applied
                    // inside runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if("0X1".equalsIgnoreCase(status)) {
                                ArrayAdapter aa = new ArrayAdapter(Holiday_management_rm.this, android.R.layout.simple_spinner_item, distributorNames);
                                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                distributorSpinner.setAdapter(aa);
                                distributorSpinner.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                // Shows the server's XCNF2 text, or "Invalid response from server"
                                // when parsing failed.
                                Toast.makeText(Holiday_management_rm.this,message,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Reached when the request itself fails, including a reply status of 300 or
                    // above, which BasicResponseHandler turns into an exception.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            Toast.makeText(Holiday_management_rm.this,"Network error",Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Runs after success or failure, releasing this request's client connections.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();

    }

    /**
     * Loads the TM list for the stored circle and fills the TM spinner. Setting that adapter
     * drives the first selection callback and, through it, the first leave load.
     */
    public void get_tm(final String url) {
        // Hidden during the fetch and shown again only when a valid TM list arrives.
        tmSpinner.setVisibility(View.INVISIBLE);
        progress.showProgress(Holiday_management_rm.this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpPost httpPost = new HttpPost(url);
                    // Sends only the three stored values, without a TM or shop number, because the
                    // reply lists every TM.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Holiday_management_rm.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Holiday_management_rm.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Holiday_management_rm.this, "circlename")));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // Execute HTTP Post Request

                    String response = httpClient.execute(httpPost, new BasicResponseHandler());
                    try {
                        JSONArray jArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jObject = (JSONObject) jArray.get(i);
                            status = jObject.getString("XCNF1");
                            message = jObject.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(status)) {
                                String dstLists = jObject.getString("dstlists");
                                try {
                                    JSONArray jArray2 = new JSONArray(dstLists);
                                    tmNames = new String[jArray2.length() + 1];
                                    tmNumbers = new String[jArray2.length() + 1];
                                    // The "All TL" entry at index 0 is what the TM listener treats
                                    // as the all-records choice.
                                    tmNames[0] = "All TL";
                                    tmNumbers[0] = "";
                                    for (int j = 0; j < jArray2.length(); j++) {

                                        JSONObject jObject2 = (JSONObject) jArray2.get(j);
                                        // TM entries are read from the same "dstlists" key that
                                        // the shop reply uses, but with TMName and TMNo fields.
                                        tmNames[j+1]=jObject2.getString("TMName");
                                        tmNumbers[j+1]=jObject2.getString("TMNo");
                                    }
                                } catch (Exception e) {
                                    status = "";
                                    message = "Invalid response from server";
                                }
                            }
                        }
                    } catch (Exception e) {
                        status = "";
                        message = "Invalid response from server";
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if("0X1".equalsIgnoreCase(status)) {
                                ArrayAdapter aa = new ArrayAdapter(Holiday_management_rm.this, android.R.layout.simple_spinner_item, tmNames);
                                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                tmSpinner.setAdapter(aa);
                                tmSpinner.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                Toast.makeText(Holiday_management_rm.this,message,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            Toast.makeText(Holiday_management_rm.this,"Network error",Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();

    }

    /**
     * Fetches holiday records for the current actionType and selectedDistributorNo. It keeps only
     * those whose VerifyStatus matches verifyStatusFilter and shows them in the list, or shows a
     * message in errorText.
     */
    public void leave_requests(final String url) {
        // The lists are cleared on the UI thread before the worker starts, so each load begins
        // empty and results from earlier loads do not pile up.
        retailerNameList.clear();
        distributorNoList.clear();
        fromDateList.clear();
        toDateList.clear();
        holidayCountList.clear();
        holidayTypeList.clear();
        remarkList.clear();
        verifyStatusList.clear();
        holidayTypeLabelList.clear();
        progress.showProgress(Holiday_management_rm.this);
        // Hidden until a successful reply arrives. On failure it stays hidden while errorText
        // shows the reason.
        leaveList.setVisibility(View.INVISIBLE);
        // Clears any earlier "No Data Found" or error text before the new load.
        errorText.setText("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Holiday_management_rm.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Holiday_management_rm.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Holiday_management_rm.this, "circlename")));
                    // Empty when actionType is "All", and holds the picked shop's number when
                    // actionType is "DistributorWise".
                    nameValuePairs.add(new BasicNameValuePair("DistributorNo", selectedDistributorNo));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", actionType));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // Execute HTTP Post Request

                    String response = httpClient.execute(httpPost, new BasicResponseHandler());
                    try {
                        JSONArray jArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jObject = (JSONObject) jArray.get(i);
                            leaveStatus = jObject.getString("XCNF1");
                            leaveMessage = jObject.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(leaveStatus)) {
                                String dstLists = jObject.getString("dstlists");
                                try {
                                    JSONArray jArray2 = new JSONArray(dstLists);


                                    for (int j = 0; j < jArray2.length(); j++) {

                                        JSONObject jObject2 = (JSONObject) jArray2.get(j);
                                        // Filtering is done here, not by the server. With the
                                        // second tab active ("1"), a record whose VerifyStatus is
                                        // "0" is skipped.
                                        if(jObject2.getString("VerifyStatus").equalsIgnoreCase(verifyStatusFilter)) {
                                            retailerNameList.add(jObject2.getString("RetailerName"));
                                            distributorNoList.add(jObject2.getString("DistributorNo"));
                                            fromDateList.add(jObject2.getString("FromDate"));
                                            toDateList.add(jObject2.getString("ToDate"));
                                            holidayCountList.add(jObject2.getString("HolidayCount"));
                                            holidayTypeList.add(jObject2.getString("HolidayType"));
                                            // The remark is always an empty string for each
                                            // record, so the remarks array passed to the adapter
                                            // holds only blanks.
                                            remarkList.add("");
                                            verifyStatusList.add(jObject2.getString("VerifyStatus"));
                                            // Filled from the same HolidayType field as
                                            // holidayTypeList, so both arrays end up with the same
                                            // values.
                                            holidayTypeLabelList.add(jObject2.getString("HolidayType"));
                                        }
                                    }
                                } catch (Exception e) {
                                    // If a record lacks a key, the records added before it stay in
                                    // the lists, but clearing leaveStatus makes the UI show this
                                    // message instead of the list.
                                    leaveStatus = "";
                                    leaveMessage = "Invalid response from server";
                                }
                            }
                        }
                    } catch (Exception e) {
                        leaveStatus = "";
                        leaveMessage = "Invalid response from server";
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if("0X1".equalsIgnoreCase(leaveStatus)) {
                                leaveList.setVisibility(View.VISIBLE);
                                // Each array is sized to the list length and then filled by
                                // toArray. With 4 matching records, every array has 4 entries at
                                // matching indexes.
                                retailerNames = new String[retailerNameList.size()];
                                distributorNos = new String[retailerNameList.size()];
                                fromDates = new String[retailerNameList.size()];
                                toDates = new String[retailerNameList.size()];
                                holidayCounts = new String[retailerNameList.size()];
                                holidayTypes = new String[retailerNameList.size()];
                                remarks = new String[retailerNameList.size()];
                                verifyStatuses = new String[retailerNameList.size()];
                                holidayTypeLabels = new String[retailerNameList.size()];

                                retailerNames = retailerNameList.toArray(retailerNames);
                                distributorNos = distributorNoList.toArray(distributorNos);
                                fromDates = fromDateList.toArray(fromDates);
                                toDates = toDateList.toArray(toDates);
                                holidayCounts = holidayCountList.toArray(holidayCounts);
                                holidayTypes = holidayTypeList.toArray(holidayTypes);
                                remarks = remarkList.toArray(remarks);
                                verifyStatuses = verifyStatusList.toArray(verifyStatuses);
                                holidayTypeLabels = holidayTypeLabelList.toArray(holidayTypeLabels);

                                // The adapter also receives the fixed string "rm" and the active
                                // filter value along with the nine parallel arrays.
                                Adapter_leave_requests adapter_leave_requests=new Adapter_leave_requests(Holiday_management_rm.this
                                        ,retailerNames
                                        ,fromDates
                                        ,toDates
                                        ,holidayCounts
                                        ,holidayTypes
                                        ,remarks
                                        ,distributorNos
                                        ,verifyStatuses
                                        ,holidayTypeLabels,"rm",verifyStatusFilter);
                                leaveList.setAdapter(adapter_leave_requests);
                                // A successful reply with no record matching the filter still sets
                                // an empty adapter, then shows "No Data Found".
                                if(retailerNameList.size()<=0)
                                    errorText.setText("No Data Found");

                            }
                            else
                                errorText.setText(leaveMessage);

                        }
                    });
                } catch (Exception ex) {
                    // Any request failure, including a reply status of 300 or above, ends here and
                    // hides the progress with a fixed error text.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            errorText.setText("Network Error");
                        }
                    });
                } finally {
                    // Releases this request's client connections whether the fetch succeeded or
                    // failed.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();

    }

}
