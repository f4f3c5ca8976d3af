/*
 * Shows a distributor dashboard of attendance counts and sends taps on its tiles to list, team,
 * message-board and attendance screens. onCreate binds the views, wires the click listeners and
 * builds a push-notification receiver. It may then jump straight to a pending request list or show
 * a holiday result from stored flags, and finally calls get_count. get_count posts the stored
 * mobile number, session key and circle name on a background thread and parses the reply into
 * shared string fields. It then hands them to the UI thread, which fills the five count TextViews
 * or shows the server's message. onResume registers the receiver and onPause unregisters it, so
 * push dialogs appear only while this screen is in the foreground.
 */
package welberia.salaryconnect.activities.distributor;

import welberia.salaryconnect.constants.Main_url;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.LoginActivity;
import welberia.salaryconnect.activities.common.Message_board;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.activities.tm.Attendance_management;
import welberia.salaryconnect.activities.tm.Distributor_list;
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

public class Home_distributor extends BaseActivity
{
    LinearLayout messageBoardLayout, myTeamLayout,attendanceLayout,attendanceManagementLayout;
    LinearLayout fosLayout,presentLayout,absentLayout,lateLayout,farLayout;
    TextView fosText,presentText,absentText,lateText,farFromOfficeText;
    /**
     * The counts arrive as strings and are shown unchanged. get_count writes them on its worker
     * thread, and the UI-thread runnable reads them after parsing has finished.
     */
    String fosCount,totalPresent,totalAbsent,lateCount,farFromLocationLateCount;
    /**
     * These fields hold the status of the last reply. statusCode chooses between filling the
     * counts and showing statusMessage in an error dialog.
     */
    String statusCode,statusMessage;
    /**
     * This receiver is created in onCreate, registered in onResume and unregistered in onPause and
     * onDestroy.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Fetches the dashboard counts without blocking the UI. The request and the JSON parsing run
     * on a new Thread, and each view change is posted back with runOnUiThread, because Android
     * views may only be touched on the main thread.
     */
    public void get_count(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A new client is made on each call, and the finally block shuts down its
                // connection manager whether the request succeeds or throws.
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(Main_url.urll+"DistributorDashBoardFosAttendanceCount");

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);


                    // The request is form-encoded. Three of its values come from stored data read
                    // through get_spdata, and ActionType is fixed to ALL.
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Home_distributor.this,"mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Home_distributor.this,"session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Home_distributor.this,"circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", "ALL"));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    // BasicResponseHandler returns the body as a string. For an HTTP status of 300
                    // or above it throws instead, which lands in the outer catch and shows the
                    // connectivity dialog.
                    final String responses = httpclient.execute(httppost, responseHandler);
                    System.out.println("Response : " + responses);
                    try {
                        // The body is expected to be a single JSON object, and wrapping it in
                        // brackets makes a one-element array. For a body {...} the text becomes
                        // [{...}], so i only takes the value 0.
                        JSONArray jsonarray = new JSONArray("[" + responses + "]");
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject c = null;
                            c = (JSONObject) jsonarray.get(i);
                            statusCode = c.getString("XCNF1");
                            statusMessage = c.getString("XCNF2");
                            // Only a status of 0X1, compared without case, is read for the
                            // dstlists counts. Any other status leaves the five count fields as
                            // they were.
                            if(statusCode.equalsIgnoreCase("0X1")){
                                String dstlist_JsonArray_req = c.getString("dstlists");

                                try {
                                    // dstlists holds a JSON array as a string and is parsed a
                                    // second time here. Each entry overwrites all five fields, so
                                    // with two entries only the second entry's counts reach the
                                    // screen.
                                    JSONArray jsonarray1 = new JSONArray(dstlist_JsonArray_req);
                                    for (int k = 0; k < jsonarray1.length(); k++) {
                                        JSONObject c1 = null;
                                        c1 = (JSONObject) jsonarray1.get(k);

                                        fosCount = c1.getString("FosCount");
                                        totalPresent = c1.getString("TotalPresent");
                                        totalAbsent =c1.getString("TotalAbsent");
                                        lateCount = c1.getString("Late");
                                        farFromLocationLateCount = c1.getString("FarFromLocationLate");
                                    }
                                } catch (Exception e1) {
                                    throw e1;
                                }

                            }


                        }

                    } catch (Exception e) {
                        // A parse failure at either level is rethrown to the outer catch, so a
                        // malformed reply shows the same connectivity dialog as a network error.
                        throw e;
                    }

                    // The UI is touched only after parsing completes, using the statusCode and
                    // statusMessage set by the loop above.
                    runOnUiThread(new Runnable() {
                        public void run() {

                            if(statusCode.equalsIgnoreCase("0X1")){
                                fosText.setText(fosCount);
                                presentText.setText(totalPresent);
                                absentText.setText(totalAbsent);
                                lateText.setText(lateCount);
                                farFromOfficeText.setText(farFromLocationLateCount);
                            }else {
                                // A message containing "Session" clears all secure preferences and
                                // starts LoginActivity. CLEAR_TASK together with NEW_TASK starts
                                // it in a fresh task, so this activity leaves the back stack.
                                // showAlertDialog below is still called afterward with the same
                                // message.
                                if (statusMessage.contains("Session")) {
                                    SecureSharedPreferences sharedPreferences = new SecureSharedPreferences(Home_distributor.this);
                                    sharedPreferences.edit().clear().commit();
                                    Intent intent = new Intent(Home_distributor.this,LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                                Connection_dialog connection_detector = new Connection_dialog();
                                connection_detector.showAlertDialog(Home_distributor.this, "Oops!!", statusMessage, false);
                            }

                        }
                    });

                } catch (Exception e) {
                    // Network failures, HTTP status failures and JSON failures all end here and
                    // produce one fixed connectivity message.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Connection_dialog connection_detector = new Connection_dialog();
                            connection_detector.showAlertDialog(Home_distributor.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated into the inherited frameLayout container. The inherited tv_head
        // header is then shrunk to zero height and width, so only this screen's content is
        // visible.
        getLayoutInflater().inflate(R.layout.activity_home_distributor, frameLayout);
        tv_head.getLayoutParams().height = 0;
        tv_head.getLayoutParams().width = 0;

        messageBoardLayout = (LinearLayout) findViewById(R.id.ll_messageboard);
        myTeamLayout = (LinearLayout) findViewById(R.id.ll_myteam);

        fosText = (TextView) findViewById(R.id.tv_fos);
        presentText = (TextView) findViewById(R.id.tv_present);
        absentText = (TextView) findViewById(R.id.tv_absent);
        lateText = (TextView) findViewById(R.id.tv_late);
        farFromOfficeText = (TextView) findViewById(R.id.tv_far);

        fosLayout = (LinearLayout) findViewById(R.id.ll_fos);
        presentLayout = (LinearLayout) findViewById(R.id.ll_present);
        absentLayout = (LinearLayout) findViewById(R.id.ll_absent);
        lateLayout = (LinearLayout) findViewById(R.id.ll_late);
        farLayout = (LinearLayout) findViewById(R.id.ll_far);
        attendanceLayout = (LinearLayout) findViewById(R.id.ll_attendance);
        attendanceManagementLayout = (LinearLayout) findViewById(R.id.ll_attendancemanagement);

        // The five count tiles all open Messages_list and differ only in the heading extra. The
        // heading strings after "Champ:" contain HTML small and font tags for a coloured
        // sub-title.
        fosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Messages_list.class);
                i.putExtra("heading", "Champ:");
                startActivity(i);

            }
        });

        presentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Messages_list.class);
                i.putExtra("heading", "Champ:<small><font color=#00afc2>Present</small>");
                startActivity(i);

            }
        });

        absentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Messages_list.class);
                i.putExtra("heading", "Champ:<small><font color=#00afc2>Absent</small>");
                startActivity(i);

            }
        });

        lateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Messages_list.class);
                i.putExtra("heading", "Champ:<small><font color=#00afc2>Late Check-In</small>");
                startActivity(i);

            }
        });

        farLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Messages_list.class);
                i.putExtra("heading", "Champ:<small><font color=#00afc2>Far from Office</small>");
                startActivity(i);

            }
        });

        messageBoardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Message_board.class);
                startActivity(i);
            }
        });

        // Distributor_list is opened with the same "Champ:" heading and with empty tmmno and
        // tmname extras.
        myTeamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Distributor_list.class);
                i.putExtra("heading","Champ:");
                i.putExtra("tmmno","");
                i.putExtra("tmname","");
                startActivity(i);

            }
        });

        attendanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty type extra makes Tab_attendance_summary skip its TL branches. It then
                // builds the summary tab and, for utype C through F, a second tab.
                Intent i = new Intent(getApplicationContext(), Tab_attendance_summary.class);
                i.putExtra("type","");
                startActivity(i);

            }
        });


        attendanceManagementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Attendance_management.class);
                startActivity(i);

            }
        });

        // Only the pushNotification action shows the message, in a dialog. The receiver is also
        // registered for registrationComplete, and intents with that action pass through with no
        // effect.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("pushNotification")) {
// new push notification is received
                    String message = intent.getStringExtra("message");
                    showsuccessDialog(Home_distributor.this,"Alert",message,false);

                }
            }
        };

        // The stored flags are checked in order and at most one branch runs. A leave request wins
        // over an attendance request, which wins over the two holiday results. Each holiday flag
        // is reset to an empty string before its dialog, so that result shows only once. The leave
        // and attendance flags are not reset here.
        if(get_spdata(getApplication(), "distleaverequest").contains("Leave Request")){
            Intent i = new Intent(getApplicationContext(), Messages_list.class);
            i.putExtra("heading", "Attendance Management: <small><font color=#00afc2>Leave requests</small>");
            startActivity(i);
        }else if(get_spdata(getApplication(), "distattendancerequest").contains("Attendance Approval Request")){
            Intent i = new Intent(getApplicationContext(), Messages_list.class);
            i.putExtra("heading", "Attendance Management: <small><font color=#00afc2>Attendance requests</small>");
            startActivity(i);
        }else if(get_spdata(getApplication(), "distholidayapproval").contains("Holiday Approve")){
            add_spdata(Home_distributor.this, "distholidayapproval", "");
            showsuccessDialog(Home_distributor.this,"Alert","Holiday Approved by RM .",false);
        }else if(get_spdata(getApplication(), "distholidayapproval").contains("Holiday Decline")){
            add_spdata(Home_distributor.this, "distholidayapproval", "");
            showsuccessDialog(Home_distributor.this,"Alert","Holiday Declined by RM .",false);
        }

        // The counts are fetched on every onCreate, even when a branch above has already started
        // another activity.
        get_count();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause has normally unregistered the receiver already. LocalBroadcastManager's
        // unregisterReceiver simply does nothing for a receiver that has no registrations left.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // iv_home is made clickable again when this screen leaves the foreground. onResume
        // disables it only while this screen is showing.
        iv_home.setClickable(true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        iv_home.setClickable(false);
// register registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
// register new push message receiver
// by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));
// clearing the notification tray
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    /**
     * Shows the message as HTML in a dialog with one OK button. Pressing OK opens the leave or
     * attendance request list when the message names one, and then cancels the dialog. Any
     * exception while building or showing the dialog is swallowed, so a failure leaves the screen
     * as it was.
     */
    public void showsuccessDialog(Context context, String title, final String message, Boolean status) {

        try {

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);

            alertDialog.setMessage(Html.fromHtml(message));

            if (status) {
            }

            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The message is matched by substring, in the same order as the stored-flag
                    // checks in onCreate. Holiday messages only close the dialog.
                    if (message.contains("Leave Request")) {
                        Intent i = new Intent(getApplicationContext(), Messages_list.class);
                        i.putExtra("heading", "Attendance Management: <small><font color=#00afc2>Leave requests</small>");
                        startActivity(i);
                    }else if(message.contains("Attendance Approval Request")){
                        Intent i = new Intent(getApplicationContext(), Messages_list.class);
                        i.putExtra("heading", "Attendance Management: <small><font color=#00afc2>Attendance requests</small>");
                        startActivity(i);
                    }else if(message.contains("Holiday Approve")){

                    }else if(message.contains("Holiday Decline")){

                    }



                    dialog.cancel();
                }
            });
            alertDialog.show();
            WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();

            // The dialog's message TextView exists only after show(), so the text size, 12sp, is
            // set here rather than on the builder.
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            textView.setTextSize(12);
        } catch (Exception e1) {


        }

    }



}
