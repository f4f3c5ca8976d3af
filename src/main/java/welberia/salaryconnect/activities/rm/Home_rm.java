/*
 * Serves as the dashboard screen for the "rm" role: it fills the base activity's frame with a tile
 * layout, points each tile at another screen, and fills five attendance counters from a server
 * call. In onCreate the tiles and counters are wired first, then get_count starts a worker thread
 * that posts the form request, parses the reply into shared string fields, and hands display back
 * to the UI thread. A local broadcast receiver is created once in onCreate, registered in onResume
 * and unregistered in onPause and onDestroy, so push alerts only pop up while the screen is in
 * front. Stored preference text containing "Holiday Approval" sends the user straight to holiday
 * management, both at start and from a push alert's OK button.
 */
package welberia.salaryconnect.activities.rm;

import welberia.salaryconnect.constants.Main_url;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.Advance_salary_history;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.LoginActivity;
import welberia.salaryconnect.activities.common.Message_board;
import welberia.salaryconnect.activities.distributor.Tab_attendance_summary;
import welberia.salaryconnect.activities.tm.Attendance_management;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.firebase_classes.NotificationUtils;

import com.github.rtoshiro.secure.SecureSharedPreferences;

import java.util.ArrayList;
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

public class Home_rm extends BaseActivity {
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    LinearLayout ll_messageboard,ll_myteam,ll_attendance, ll_attendancemgmt, ll_advancerequests;
    /**
     * Written by the worker thread in get_count and read later on the UI thread; they stay null
     * until a reply with at least one count entry has been parsed.
     */
    String fosCount, totalPresent, totalAbsent, lateCount, farFromLocationLateCount;
    /**
     * Shared between the worker and UI threads; "0X1" is the only code treated as success, and an
     * empty code forces the error branch.
     */
    String statusCode = "", statusMessage ="";
    TextView tv_hhh2, fosCountText, presentCountText, absentCountText, lateCountText, farCountText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dashboard layout goes into the inherited frameLayout, and the inherited header is
        // shrunk to zero size so it takes no space.
        getLayoutInflater().inflate(R.layout.activity_home_distributor, frameLayout);
        tv_head.getLayoutParams().height=0;
        tv_head.getLayoutParams().width=0;
        ll_messageboard=(LinearLayout)findViewById(R.id.ll_messageboard);
        ll_myteam=(LinearLayout)findViewById(R.id.ll_myteam);
        ll_attendance=(LinearLayout)findViewById(R.id.ll_attendance);
        ll_advancerequests = (LinearLayout) findViewById(R.id.ll_advancerequests);
        ll_advancerequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(),Advance_salary_history.class);
                intent.putExtra("heading","Advance Request");
                startActivity(intent);
            }
        });
        ll_attendancemgmt = (LinearLayout) findViewById(R.id.ll_attendancemanagement);
        ll_attendancemgmt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(),Attendance_management.class);
                startActivity(intent);
            }
        });
        tv_hhh2 = (TextView)findViewById(R.id.tv_hhh2);
        tv_hhh2.setText("Approvals");
        fosCountText = (TextView) findViewById(R.id.tv_fos);
        presentCountText = (TextView) findViewById(R.id.tv_present);
        absentCountText = (TextView) findViewById(R.id.tv_absent);
        lateCountText = (TextView) findViewById(R.id.tv_late);
        farCountText = (TextView) findViewById(R.id.tv_far);


        ll_messageboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), Message_board.class);
                startActivity(intent);
            }
        });

        ll_myteam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), My_team_rm.class);
                // The team screen opens with empty "rmmno" and "tmname" extras, as the unfiltered
                // entry point.
                intent.putExtra("heading","Shop");
                intent.putExtra("rmmno","");
                intent.putExtra("tmname", "");
                startActivity(intent);
            }
        });


        ll_attendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                show_attendance_type(Home_rm.this);
            }
        });

        // Reacts only to the "pushNotification" action; intents arriving through the
        // "registrationComplete" filter registered in onResume are ignored.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pushNotification")) {
                    String message = intent.getStringExtra("message");
                    showsuccessDialog(Home_rm.this, "Alert", message, false);
                }
            }
        };

        // Runs before the counts request, so holiday management opens on top at once while
        // get_count still loads this screen in the background.
        if(get_spdata(getApplication(), "rmholidayapproval").contains("Holiday Approval")) {
            Intent intent1 = new Intent(getApplicationContext(), Holiday_management_rm.class);
            intent1.putExtra("heading", "Holiday management");
            startActivity(intent1);
        }

        get_count();
    }

    /**
     * Network work runs off the main thread, and every view change goes through runOnUiThread.
     * Each call opens its own client and always shuts it down in finally.
     */
    public void get_count(){
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try{
                    HttpPost httppost = new HttpPost(Main_url.urll+"RMDashBoardFosAttendanceCount");

                    // Session and location values come from stored preferences, and ActionType is
                    // fixed at "ALL".
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Home_rm.this,"mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Home_rm.this,"session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Home_rm.this,"circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", "ALL"));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // Execute HTTP Post Request
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    // BasicResponseHandler throws on a non-2xx status, so a server error lands in
                    // the outer catch and shows the connectivity message.
                    String response = httpclient.execute(httppost, responseHandler);
                    System.out.println("Response : " + response);

                    try {

                        // the service returns a single object; wrap it so it parses as an array
                        response= "["+response+"]";
                        // For example a reply {"XCNF1":"0X1","XCNF2":"ok","dstlists":"[...]"}
                        // becomes a one-element array, so the loop below runs exactly once.
                        JSONArray jsonarray = new JSONArray(response);
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonobject = (JSONObject) jsonarray.get(i);
                            statusCode = jsonobject.getString("XCNF1");
                            statusMessage = jsonobject.getString("XCNF2");
                            if(statusCode.equalsIgnoreCase("0X1")) {
                                // "dstlists" is read as a string holding a JSON array and parsed a
                                // second time.
                                String resultResonse = jsonobject.getString("dstlists");
                                try {


                                    JSONArray jsonarray2 = new JSONArray(resultResonse);

                                    // If the list has several entries, the last one's values are
                                    // kept. If it is empty, the counters keep their earlier values
                                    // while the status still reads success.
                                    for (int j = 0; j < jsonarray2.length(); j++) {
                                        JSONObject jsonobject1 = (JSONObject) jsonarray2.get(j);
                                        fosCount = jsonobject1.getString("FosCount");
                                        totalPresent = jsonobject1.getString("TotalPresent");
                                        totalAbsent = jsonobject1.getString("TotalAbsent");
                                        lateCount = jsonobject1.getString("Late");
                                        farFromLocationLateCount = jsonobject1.getString("FarFromLocationLate");

                                    }


                                } catch (Exception ee) {
                                    // Clearing the code makes the UI step show this message in
                                    // place of partial counts.
                                    statusCode = "";
                                    statusMessage = "Unable to read the attendance counts. Please try again.";

                                }
                            }
                        }




                    } catch (Exception er) {
                        // Covers replies that are not valid JSON or that lack XCNF1 or XCNF2.
                        statusCode = "";
                        statusMessage = "Unable to read the server response. Please try again.";
                    }


                    // Views may only be touched from the main thread, so both success and error
                    // display are posted there.
                    runOnUiThread(new Runnable(){
                        public void run() {

                            if (statusCode.equalsIgnoreCase("0X1")) {
                                fosCountText.setText(fosCount);
                                presentCountText.setText(totalPresent);
                                absentCountText.setText(totalAbsent);
                                lateCountText.setText(lateCount);
                                farCountText.setText(farFromLocationLateCount);
                            } else {
                                // A message mentioning "Session" wipes the secure preferences and
                                // restarts at login as a fresh task with the old stack cleared;
                                // the error dialog is still shown afterwards.
                                if (statusMessage.contains("Session")) {
                                    new SecureSharedPreferences(Home_rm.this).edit().clear().commit();
                                    Intent ii = new Intent(Home_rm.this, LoginActivity.class);
                                    ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(ii);
                                }
                                new Connection_dialog().showAlertDialog(Home_rm.this, "Oops!!",statusMessage , false);
                            }

                        }
                    });

                }catch(Exception ex){
                    // Reached for any failure outside the inner parse, such as no network, a
                    // non-2xx status or a request-building error. Every case gets the same
                    // connectivity text.
                    runOnUiThread(new Runnable(){
                        public void run() {
                            new Connection_dialog().showAlertDialog(Home_rm.this, "Error","We can not detect any internet connectivity. Please check your internet connection and try again.",false);

                        }
                    });

                }finally{
                    // Releases the client's connections whether the request succeeded or failed.
                    httpclient.getConnectionManager().shutdown();
                }

            };
        }).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also unregistered here, in addition to onPause, for the case where the activity is
        // destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The inherited home icon is re-enabled when leaving this screen and disabled in onResume,
        // since this already is home.
        iv_home.setClickable(true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The one receiver is registered under two filters and stays registered until onPause, so
        // broadcasts are only handled while the screen is in front.
        iv_home.setClickable(false);
        // register registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // clear the notification area when the activity is resumed
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    /**
     * Both buttons open the same summary screen and differ only in the "type" extra: "" for the
     * fos view, "TL" for the team view. Any exception while building the dialog is swallowed, so
     * nothing is shown.
     */
    public void show_attendance_type(Context c) {
        try {
            final Dialog dialog = new Dialog(c);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_attendance_type);
            // A transparent window background lets the custom layout's own shape show without the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            Button btn_tm = (Button) dialog.findViewById(R.id.btn_tm);
            Button btn_fos = (Button) dialog.findViewById(R.id.btn_fos);


            btn_fos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getApplicationContext(),Tab_attendance_summary.class);
                    intent.putExtra("type","");
                    startActivity(intent);
                    // Cancelling after startActivity closes the picker so it is not left open when
                    // the user comes back.
                    dialog.cancel();
                }
            });

            btn_tm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getApplicationContext(),Tab_attendance_summary.class);
                    intent.putExtra("type","TL");
                    startActivity(intent);
                    dialog.cancel();
                }
            });




            dialog.show();
        }
        catch (Exception er){}
    }

    /**
     * Shows push text as an alert, with the message parsed as HTML so tags in it are rendered. The
     * OK button opens holiday management when the text contains "Holiday Approval" and otherwise
     * just closes. Errors are swallowed.
     */
    public void showsuccessDialog(Context c,final String title, final String message, Boolean flag) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(c).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(Html.fromHtml(message));
            if(flag){

            }
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

if(message.contains("Holiday Approval")){
    Intent intent1 = new Intent(getApplicationContext(), Holiday_management_rm.class);
    intent1.putExtra("heading", "Holiday management");
    startActivity(intent1);
}
                    dialog.cancel();
                }

            });

            alertDialog.show();
            alertDialog.getWindow().getAttributes();
            // The message view only exists after show(), so the 12sp text size is set here. A
            // missing view throws, which the catch below absorbs.
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            textView.setTextSize(12);
        }
        catch (Exception er){

        }
    }
}
