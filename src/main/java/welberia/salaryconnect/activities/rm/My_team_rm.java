/*
 * Lists the team members under a manager, with per-member shop and FOS counts and a grand-total
 * row, and lets the user activate, deactivate or open a member's shop list. get_tm_list posts
 * session fields to a server endpoint on a worker thread, parses the JSON into five parallel
 * arrays plus running totals, then hands them to Adapter_myteamrm on the UI thread. The list's
 * click handlers route through dialog_for_confirmation, which either opens Add_distributor_timing
 * for a result or calls approve_fos. Both of those paths end by calling get_tm_list again, so the
 * list redraws after every change. The user type stored under "utype" picks the endpoint and
 * decides which actions are offered.
 */
package welberia.salaryconnect.activities.rm;

import welberia.salaryconnect.constants.Main_url;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.tm.Add_distributor_timing;
import welberia.salaryconnect.activities.tm.Distributor_list;
import welberia.salaryconnect.adapter.Adapter_myteamrm;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;
import welberia.salaryconnect.utils.MovableFloatingActionButton;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class My_team_rm extends BaseActivity {

    /**
     * Written by the worker threads and read later inside the runOnUiThread callbacks, so they
     * carry the last parsed server result from the network call to the UI code.
     */
    String message,status;
    CShowProgress progress;
    TextView errorText;
    ListView tmList;
    /**
     * Parallel arrays indexed by list position; get_tm_list makes each one entry longer than the
     * server list so the last slot can hold the Total row.
     */
    String tmNames[],tmNos[],distributorCounts[],fosCounts[],approvedStatuses[];
    /**
     * Request code that ties the result of Add_distributor_timing back to the refresh in
     * onActivityResult.
     */
    private static final int TIME_REQUEST = 1999;
    MovableFloatingActionButton addTmButton;

    /**
     * Running sums built while parsing; get_tm_list resets them to zero before each load so a
     * reload does not add onto the previous totals.
     */
    int totalDistributors = 0;
    int totalFos = 0;
    Dialog confirmDialog;

    /**
     * Sends an approval action for the member at row i to the given url on a background thread. It
     * then shows the server's message and reloads the list on success.
     */
    public void approve_fos(final int i,final String type,final String url,final String amount) {

        progress.showProgress(My_team_rm.this);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                HttpClient httpclient = new DefaultHttpClient();
                try {
                    // specify the URL you want to post to
                    HttpPost httppost = new HttpPost(url);
                    // create a list to store HTTP variables and their values
                    List nameValuePairs = new ArrayList(6);
                    // add an HTTP variable and value pair
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(My_team_rm.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(My_team_rm.this, "session_id")));
                    // Here i is the row position passed in, not the loop counter declared further
                    // down, so the member number comes from the row the user picked.
                    nameValuePairs.add(new BasicNameValuePair("EmployeeId", tmNos[i]));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(My_team_rm.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", type));
                    nameValuePairs.add(new BasicNameValuePair("BasicSalary", amount));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // Handles what is returned from the page
                    String webresponse = httpclient.execute(httppost, new BasicResponseHandler());

                    try {
                        // The response is wrapped in brackets so that a single JSON object parses
                        // as a one-element array; if several objects came back, the last one's
                        // status and message would win.
                        JSONArray jResultsArray = new JSONArray("[" + webresponse + "]");
                        // Read the status code and message from each result
                        for (int i = 0; i < jResultsArray.length(); i++) {

                            JSONObject jlocation = (JSONObject) jResultsArray.get(i);
                            status = jlocation.getString("XCNF1");
                            message = jlocation.getString("XCNF2");
                        }
                    } catch (Exception ex) {
                        // An empty status fails the success check on the UI thread, so unparseable
                        // JSON shows this message in the failure dialog.
                        status = "";
                        message = "Invalid response from server.";
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if (status.equalsIgnoreCase("0X1")) {
                                new Connection_dialog().showAlertDialog(My_team_rm.this,"Success!!",message,true);
                                // Users of type F reach this screen with a member name in the
                                // intent, so the header is restored from that extra and the
                                // endpoint that takes the RMNo extra is used; all other types use
                                // the RMWise endpoint.
                                if (get_spdata(getApplicationContext(),"utype").equalsIgnoreCase("F")){
                                    tv_head.setText(Html.fromHtml(getIntent().getStringExtra("tmname")));
                                    get_tm_list(Main_url.urll+"ZMWiseRMWiseTMList");
                                }else {
                                    get_tm_list(Main_url.urll+"RMWiseTMList");
                                }

                                if (confirmDialog != null) {
                                    confirmDialog.cancel();
                                }
                            } else {
                                new Connection_dialog().showAlertDialog(My_team_rm.this,"Oops!!",message,false);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached on any failure of the request itself, including a non-2xx reply,
                    // because BasicResponseHandler throws in that case.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            errorText.setText("Network Error");
                        }
                    });
                } finally {
                    // Runs on both success and failure, closing the client created for this single
                    // request.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        });
        thread.start();

    }

    /**
     * Shows a YES/NO alert whose YES action is chosen by the message text. For example, "This TL
     * is deactivated . Do you want to activate now ?" contains the activate phrase and opens the
     * timing screen. "Do you want to deactivate this Champ now ?" does not, because "deactivate"
     * breaks the phrase, so it sends a Decline.
     */
    public void dialog_for_confirmation(final Context context, final int i, final String message){

        try {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
            builder1.setTitle("Alert")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    if (message.contains("Do you want to activate")){
                                        Intent intent = new Intent(getApplicationContext(),Add_distributor_timing.class);
                                        intent.putExtra("name",tmNames[i]);
                                        intent.putExtra("mobile",tmNos[i]);
                                        intent.putExtra("type","TL");
                                        // Started for a result so that onActivityResult can reload
                                        // the list once the timing screen returns.
                                        startActivityForResult(intent,TIME_REQUEST);
                                    }else {
                                        // An empty amount is sent as BasicSalary because a decline
                                        // carries no salary.
                                        approve_fos(i,"Decline",Main_url.urll+"ApproveTMByRM","");
                                    }
                                }
                            })
                    .setNegativeButton("NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alert11 = builder1.show();
            // The title divider and title text are found by their framework id names and tinted
            // with the app colour. Any exception here, or anywhere in building the dialog, is
            // swallowed by the empty catch, so the dialog keeps its default look or does not show
            // at all.
            int dividerId = alert11.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = alert11.findViewById(dividerId);
            divider.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            int textViewId = alert11.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView tv = (TextView) alert11.findViewById(textViewId);
            tv.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }catch (Exception e){}
    }

    /**
     * Loads the team list from url on a background thread and fills the parallel arrays. It then
     * binds them to the ListView, or shows the server's message in errorText.
     */
    public void get_tm_list(final String url){

        totalDistributors = 0;
        totalFos = 0;
        // The list is hidden until a successful load, so stale rows are not shown while a request
        // is pending or after it fails.
        tmList.setVisibility(View.INVISIBLE);
        errorText.setText("");
        progress.showProgress(My_team_rm.this);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List nameValuePairs = new ArrayList(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo",get_spdata(My_team_rm.this,"mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key",get_spdata(My_team_rm.this,"session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName",get_spdata(My_team_rm.this,"circlename")));
                    // The manager number comes from the launching intent's "rmmno" extra.
                    nameValuePairs.add(new BasicNameValuePair("RMNo",getIntent().getStringExtra("rmmno")));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String webresponse = httpclient.execute(httppost, new BasicResponseHandler());

                    try {
                        JSONArray jResultsArray = new JSONArray("[" + webresponse + "]");
                        // Read the status, message and team list from each result
                        for (int i = 0; i < jResultsArray.length(); i++) {

                            JSONObject jlocation = (JSONObject) jResultsArray.get(i);
                            status = jlocation.getString("XCNF1");
                            message = jlocation.getString("XCNF2");

                            if (status.equalsIgnoreCase("0X1")){

                                String dst_lists = jlocation.getString("dstlists");
                                try {
                                    JSONArray jSpArraySpinner = new JSONArray(dst_lists);
                                    // The arrays are sized one past the server count to reserve
                                    // the Total slot. An empty "dstlists" array gives arrays of
                                    // length 1 that hold only the Total row, with both totals at
                                    // 0.
                                    tmNames = new String[jSpArraySpinner.length()+1];
                                    tmNos = new String[jSpArraySpinner.length()+1];
                                    distributorCounts = new String[jSpArraySpinner.length()+1];
                                    fosCounts = new String[jSpArraySpinner.length()+1];
                                    approvedStatuses = new String[jSpArraySpinner.length()+1];
                                    for (int j = 0; j < jSpArraySpinner.length(); j++) {
                                        JSONObject jlocationSpinner = (JSONObject) jSpArraySpinner.get(j);
                                        // The name is stored with HTML markup, a line break and
                                        // the underlined member number, for the adapter to render.
                                        // The same string is passed on as "tmname" when a row is
                                        // opened.
                                        tmNames[j] = jlocationSpinner.getString("TMName")+"<br>(<u>"+jlocationSpinner.getString("TMNo")+"</u>)";
                                        tmNos[j] = jlocationSpinner.getString("TMNo");
                                        distributorCounts[j] = jlocationSpinner.getString("DistributorCount");
                                        fosCounts[j] = jlocationSpinner.getString("FosCount");
                                        approvedStatuses[j] = jlocationSpinner.getString("UserApprovedStatus");

                                        // A count that is not an integer makes parseInt throw. The
                                        // inner catch then clears status, so the whole load is
                                        // reported as an invalid response. Example: counts "3" and
                                        // "5" sum to a distributor total of 8.
                                        totalDistributors = totalDistributors + Integer.parseInt(distributorCounts[j]);
                                        totalFos = totalFos + Integer.parseInt(fosCounts[j]);
                                    }

                                }catch (Exception e){
                                    status = "";
                                    message = "Invalid response from server.";
                                }


                            }

                        }
                    } catch (Exception ex) {
                        status = "";
                        message = "Invalid response from server.";
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if (status.equalsIgnoreCase("0X1")) {

                                //Filling the last row with the grand total
                                tmNames[tmNames.length-1] = "<b>Total</b>";
                                // The index uses tmNames.length for all five arrays; this works
                                // because get_tm_list gives every array the same size.
                                tmNos[tmNames.length-1] = "0";
                                distributorCounts[tmNames.length-1] = "<b>"+totalDistributors+"</b>";
                                fosCounts[tmNames.length-1] = "<b>"+totalFos+"</b>";
                                approvedStatuses[tmNames.length-1] = "9";

                                tmList.setVisibility(View.VISIBLE);
                                Adapter_myteamrm adapter_myteal  = new Adapter_myteamrm(My_team_rm.this, tmNames, tmNos, distributorCounts,fosCounts,approvedStatuses);
                                tmList.setAdapter(adapter_myteal);
                            } else {
                                errorText.setText(message);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            // Any failure of the request itself, not only a lack of connectivity,
                            // is shown with this connectivity message.
                            errorText.setText("We can not detect any internet connectivity. Please check your internet connection and try again.");
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        });
        thread.start();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TIME_REQUEST:
                try {
                    if (get_spdata(getApplicationContext(),"utype").equalsIgnoreCase("F")){
                        tv_head.setText(Html.fromHtml(getIntent().getStringExtra("tmname")));
                        get_tm_list(Main_url.urll+"ZMWiseRMWiseTMList");
                    }else {
                        get_tm_list(Main_url.urll+"RMWiseTMList");
                    }
                }catch (Exception e){
                    ThrowableExtension.printStackTrace(e);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen layout is inflated into frameLayout, which this class uses but does not
        // declare, so it comes from BaseActivity; tv_head, used for the title, is also not
        // declared here.
        getLayoutInflater().inflate(R.layout.activity_my_team_rm,frameLayout);
        tv_head.setText("My Team");
        progress = new CShowProgress();

        errorText = findViewById(R.id.tv_error);
        tmList = findViewById(R.id.lv_tm);
        addTmButton = findViewById(R.id.fb_add_tm);

        // Chooses the endpoint on first load with the same user-type rule that approve_fos and
        // onActivityResult use for reloads.
        if (get_spdata(getApplicationContext(),"utype").equalsIgnoreCase("F")){
            tv_head.setText(Html.fromHtml(getIntent().getStringExtra("tmname")));
            get_tm_list(Main_url.urll+"ZMWiseRMWiseTMList");
        }else {
            get_tm_list(Main_url.urll+"RMWiseTMList");
        }

        //Setting long click for deactivating TL
        tmList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                    // Only type E users may deactivate. Rows whose status is "2", which the click
                    // handler treats as deactivated, and the Total row with "9" get no dialog.
                    if (get_spdata(getApplicationContext(),"utype").equalsIgnoreCase("E")){
                        //Show deactivate confirmation if status is other than deactivate
                        if (!approvedStatuses[position].equalsIgnoreCase("2") && !approvedStatuses[position].equalsIgnoreCase("9")){
                            dialog_for_confirmation(My_team_rm.this, position,"Do you want to deactivate this Champ now ?");
                        }
                    }
                // Returning true consumes the long press, so the ordinary item-click handler does
                // not also run for the same touch.
                return true;
            }
        });


        //To show or hide add tm button
        if (get_spdata(this,"utype").equalsIgnoreCase("E")){
            addTmButton.setVisibility(View.VISIBLE);
        }else {
            addTmButton.setVisibility(View.GONE);
        }

        addTmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The type is checked again here because the listener is attached even when the
                // button is hidden.
                if (get_spdata(My_team_rm.this,"utype").equalsIgnoreCase("E")) {
                    Intent i_add_tm = new Intent(My_team_rm.this, Add_tm.class);
                    startActivity(i_add_tm);
                    // The list screen is finished after opening Add_tm, so it is not left on the
                    // back stack.
                    finish();
                }
            }
        });

        tmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int i, long id) {

                // Status "0" means not yet activated. Only type E users are offered activation;
                // others just see a notice.
                if (approvedStatuses[i].equalsIgnoreCase("0")) {
                    //If TEAM leader is not approved
                    if (get_spdata(My_team_rm.this, "utype").equalsIgnoreCase("E")) {
                        dialog_for_confirmation(My_team_rm.this, i, "This TL is not activated yet. Do you want to activate now ?");
                    }else {
                        new Connection_dialog().showAlertDialog(My_team_rm.this, "Oops!!", "This TL is not activated yet.", false);
                    }
                }else if (approvedStatuses[i].equalsIgnoreCase("2")){
                    // A deactivated member (status "2") gets the reactivation prompt whatever the
                    // user type.
                    dialog_for_confirmation(My_team_rm.this, i,"This TL is deactivated . Do you want to activate now ?");
                } else {
                    //Otherwise open the TL's shop list
                    Intent i_distributor_list = new Intent(getApplicationContext(), Distributor_list.class);
                    i_distributor_list.putExtra("heading","Shop");
                    i_distributor_list.putExtra("tmmno",tmNos[i]);
                    i_distributor_list.putExtra("tmname",tmNames[i]);
                    startActivity(i_distributor_list);

                }
            }
        });
    }
}
