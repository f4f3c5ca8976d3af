/*
 * Builds the TL home screen inside BaseActivity's frame, wires each tile to the screen it opens,
 * and loads today's counts once per creation. get_count runs on a background thread. It posts the
 * stored mobile, session key and circle name, parses the reply into fields, then posts a runnable
 * to the UI thread. That runnable either fills the five count views or shows the server's message.
 * The count views must be bound before get_count runs, which onCreate ensures by calling it last.
 * The home icon is disabled only while this screen is resumed.
 */
package welberia.salaryconnect.activities.tm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.Advance_salary_history;
import welberia.salaryconnect.activities.common.Attendance_summary;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.LoginActivity;
import welberia.salaryconnect.activities.common.Message_board;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.activities.common.Salary_details;
import welberia.salaryconnect.activities.distributor.Tab_attendance_summary;
import welberia.salaryconnect.activities.rm.Attendance_summary_tm;
import welberia.salaryconnect.constants.Main_url;
import welberia.salaryconnect.dialoges.Connection_dialog;

import com.github.rtoshiro.secure.SecureSharedPreferences;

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
 * Home of a TL (utype D): today's Champ counts, which open the Champ lists, and tiles for the TL
 * screens (shops, approvals, message board, attendance views, own attendance, salary, advance).
 */
public class Home_tm extends BaseActivity {

    /**
     * Count views bound in onCreate; get_count changes them only from its UI-thread runnable.
     */
    TextView fosText, presentText, absentText, lateText, farFromOfficeText;
    /**
     * Counts as strings straight from the reply; the background thread writes them before posting
     * the UI runnable that reads them.
     */
    String fosCount, totalPresent, totalAbsent, lateCount, farFromLocationLateCount;
    /**
     * XCNF1 and XCNF2 of the reply: "0X1" means success, any other code shows the message, and a
     * message containing "Session" also signs the user out.
     */
    String statusCode, statusMessage;

    /**
     * Each call starts a new thread and a new HttpClient, because the request blocks; the client's
     * connection manager is shut down in finally whatever the outcome.
     */
    public void get_count() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(Main_url.urll + "TMDashBoardFosAttendanceCount");
                    // Four form fields, matching the list's initial capacity of 4.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Home_tm.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Home_tm.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Home_tm.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", "ALL"));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // BasicResponseHandler returns the body as a string and throws for a status of
                    // 300 or above, which lands in the outer catch and shows the connectivity
                    // alert.
                    String response = httpclient.execute(httppost, new BasicResponseHandler());
                    try {
                        // The reply is one JSON object; wrapping it in brackets reads it as a
                        // one-element array, so the outer loop runs once.
                        JSONArray jsonarray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject c = (JSONObject) jsonarray.get(i);
                            statusCode = c.getString("XCNF1");
                            statusMessage = c.getString("XCNF2");
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                // dstlists holds a JSON array as a string. With several entries
                                // the last entry's counts win. With none, the count fields keep
                                // their earlier values, which are null on first load.
                                JSONArray jsonarray1 = new JSONArray(c.getString("dstlists"));
                                for (int k = 0; k < jsonarray1.length(); k++) {
                                    JSONObject c1 = (JSONObject) jsonarray1.get(k);
                                    fosCount = c1.getString("FosCount");
                                    totalPresent = c1.getString("TotalPresent");
                                    totalAbsent = c1.getString("TotalAbsent");
                                    lateCount = c1.getString("Late");
                                    farFromLocationLateCount = c1.getString("FarFromLocationLate");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Rethrowing sends any parse error, such as a missing key, to the outer
                        // catch, so a malformed reply shows the same connectivity alert as a
                        // network failure and the UI runnable is never posted.
                        throw e;
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // On any code other than "0X1" the count views keep their previous
                            // text.
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                fosText.setText(fosCount);
                                presentText.setText(totalPresent);
                                absentText.setText(totalAbsent);
                                lateText.setText(lateCount);
                                farFromOfficeText.setText(farFromLocationLateCount);
                            } else {
                                // An expired session clears the secure preferences and restarts at
                                // login on a fresh task, as Logout_dialog does; the alert below is
                                // still shown with the server's message.
                                if (statusMessage.contains("Session")) {
                                    new SecureSharedPreferences(Home_tm.this).edit().clear().commit();
                                    Intent intent = new Intent(Home_tm.this, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                                new Connection_dialog().showAlertDialog(Home_tm.this, "Oops!!", statusMessage, false);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Any exception in the request, not only a lost connection, ends with
                            // this message.
                            new Connection_dialog().showAlertDialog(Home_tm.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    // Runs once the UI runnable has been posted, not once it has run, which is
                    // fine because that runnable only reads fields.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Makes a tile open the given screen.
     */
    private void open_on_click(int tileId, final Intent intent) {
        // The intent is built once, so extras such as the stored mobile are read when onCreate
        // runs, not on each tap; each tile id must exist in activity_home_tm, or findViewById
        // returns null and this throws.
        findViewById(tileId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into BaseActivity's frameLayout rather than replacing the content
        // view, so the base screen's own views stay.
        getLayoutInflater().inflate(R.layout.activity_home_tm, frameLayout);
        // Zero width and height hide BaseActivity's header here without removing it.
        tv_head.getLayoutParams().height = 0;
        tv_head.getLayoutParams().width = 0;

        fosText = (TextView) findViewById(R.id.tv_fos);
        presentText = (TextView) findViewById(R.id.tv_present);
        absentText = (TextView) findViewById(R.id.tv_absent);
        lateText = (TextView) findViewById(R.id.tv_late);
        farFromOfficeText = (TextView) findViewById(R.id.tv_far);

        // The count tiles open the Champ lists, which Messages_list fetches for a TL from
        // TMDashBoardFosAttendanceCountNew1.
        open_on_click(R.id.ll_fos, new Intent(getApplicationContext(), Messages_list.class).putExtra("heading", "Champ:"));
        // Headings are HTML strings; the four filtered tiles differ only in the small coloured
        // suffix after "Champ:".
        open_on_click(R.id.ll_present, new Intent(getApplicationContext(), Messages_list.class).putExtra("heading", "Champ:<small><font color=#00afc2>Present</small>"));
        open_on_click(R.id.ll_absent, new Intent(getApplicationContext(), Messages_list.class).putExtra("heading", "Champ:<small><font color=#00afc2>Absent</small>"));
        open_on_click(R.id.ll_late, new Intent(getApplicationContext(), Messages_list.class).putExtra("heading", "Champ:<small><font color=#00afc2>Late Check-In</small>"));
        open_on_click(R.id.ll_far, new Intent(getApplicationContext(), Messages_list.class).putExtra("heading", "Champ:<small><font color=#00afc2>Far from Office</small>"));

        // Shop and Champ tabs of the TL's own team; tmmno "" means the signed-in TL.
        open_on_click(R.id.ll_myteam, new Intent(getApplicationContext(), Distributor_list.class).putExtra("heading", "Shop").putExtra("tmmno", "").putExtra("tmname", ""));
        open_on_click(R.id.ll_attendancemanagement, new Intent(getApplicationContext(), Attendance_management.class));
        open_on_click(R.id.ll_messageboard, new Intent(getApplicationContext(), Message_board.class));
        open_on_click(R.id.ll_attendance, new Intent(getApplicationContext(), Tab_attendance_summary.class).putExtra("type", ""));
        open_on_click(R.id.ll_viewattendance, new Intent(getApplicationContext(), View_attendance.class));
        open_on_click(R.id.ll_attendancesummary, new Intent(getApplicationContext(), Attendance_summary.class));
        // Own attendance reuses the RM's per-TL attendance screen, given the signed-in mobile and
        // a fixed title.
        open_on_click(R.id.ll_myattendance, new Intent(getApplicationContext(), Attendance_summary_tm.class).putExtra("name", "My Attendance").putExtra("mobile", get_spdata(this, "mobile")));
        // The signed-in mobile travels under the extra key "mnoooo", which must match the key
        // Salary_details reads.
        open_on_click(R.id.ll_salarydetails, new Intent(getApplicationContext(), Salary_details.class).putExtra("mnoooo", get_spdata(this, "mobile")));
        open_on_click(R.id.ll_advance, new Intent(getApplicationContext(), Advance_salary_history.class).putExtra("heading", "Advance Request"));

        // Called last so the count views above are already bound when its UI runnable sets them.
        get_count();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns the home icon back on as this screen leaves the foreground.
        iv_home.setClickable(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The home icon is unclickable only while this screen is resumed.
        iv_home.setClickable(false);
    }
}
