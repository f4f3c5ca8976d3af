/*
 * Dashboard for this user type. onCreate binds the tiles and gives each one a click handler that
 * opens another screen, most of them with a "heading" extra, and then calls get_count. get_count
 * sends the stored mobile, session key and circle name with ActionType ALL on a background thread
 * and copies five counts from the JSON reply into fields. Back on the UI thread it either writes
 * those counts into the count views or shows an error dialog. When the error message mentions a
 * session, it first clears stored preferences and returns to login. onResume and onPause switch
 * the inherited home button off and on, so it cannot be tapped while this screen is in front.
 */
package welberia.salaryconnect.activities.zm;

import welberia.salaryconnect.constants.Main_url;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.LoginActivity;
import welberia.salaryconnect.activities.common.Message_board;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.activities.distributor.Add_holiday;
import welberia.salaryconnect.activities.distributor.Tab_attendance_summary;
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

public class Home_zm extends BaseActivity {

    LinearLayout messageBoardLayout,myTeamLayout,attendanceLayout  ,fosLayout ,presentLayout,absentLayout ,lateLayout ,farLayout, attendanceManagementLayout;
    TextView fosCountText,presentCountText,absentCountText,lateCountText,farCountText;
    private static final int RECOGNITION = 2222;

    /**
     * These fields are filled by the worker thread in get_count and read on the UI thread after
     * parsing ends. statusCode is set on every path that reaches that read: from the reply's
     * XCNF1, or as an empty string when parsing fails.
     */
    String fosCount,totalPresent,totalAbsent,late,farFromLocationLate,statusCode,statusMessage;
    TextView holidayText;


    /**
     * Called once, at the end of onCreate, after the count TextViews are bound, because the UI
     * callback writes to them.
     */
    public void get_count() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {

                    // The endpoint is the shared base string from Main_url with the endpoint name
                    // appended.
                    HttpPost httpPost = new HttpPost(Main_url.urll+"ZMDashBoardFosAttendanceCount");
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Home_zm.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Home_zm.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Home_zm.this, "circlename")));
                    // ActionType is always "ALL" here, so the reply covers every category at once
                    // instead of a single one.
                    nameValuePairs.add(new BasicNameValuePair("ActionType", "ALL"));


                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    final String response2 = httpClient.execute(httpPost, new BasicResponseHandler());
                    System.out.println("Response : " + response2);
                    try {
                        // Wraps the single JSON object in brackets so it parses as a one-element
                        // array, which makes the loop run once.
                        JSONArray jr = new JSONArray("[" + response2 + "]");
                        for (int i = 0; i < jr.length(); i++) {
                            JSONObject jb = (JSONObject) jr.get(i);
                            statusCode = jb.getString("XCNF1");
                            statusMessage = jb.getString("XCNF2");
                            // Only the "0X1" status carries counts. For any other code the
                            // server's XCNF2 text is kept and shown in the error dialog.
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                String countsJson = jb.getString("dstlists");
                                try {
                                    JSONArray countsArray = new JSONArray(countsJson);

                                    // If the list holds several entries, each one overwrites the
                                    // fields, so only the last entry's counts remain. An empty
                                    // list leaves the fields as they were.
                                    for (int j = 0; j < countsArray.length(); j++) {

                                        JSONObject m = (JSONObject) countsArray.get(j);
                                        fosCount = m.getString("FosCount");
                                        totalPresent =m.getString("TotalPresent");
                                        totalAbsent =m.getString("TotalAbsent");
                                        late=m.getString("Late");
                                        farFromLocationLate =m.getString("FarFromLocationLate");
                                    }
                                } catch (Exception e) {
                                    // An empty code is used here rather than null, so the
                                    // equalsIgnoreCase call on the UI thread still has a string to
                                    // compare. This fallback message replaces the server's
                                    // message.
                                    statusCode = "";
                                    statusMessage = "Unable to read the attendance counts. Please try again.";
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Covers a reply that is not valid JSON or lacks XCNF1 or XCNF2. The empty
                        // code sends the UI step to the error dialog.
                        statusCode = "";
                        statusMessage = "Unable to read the server response. Please try again.";
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Any code other than "0X1", including the empty one set on a parse
                            // failure, takes the error path.
                            if (statusCode.equalsIgnoreCase("0X1")) {

                                // The counts arrive as strings and are shown exactly as received,
                                // with no number formatting.
                                fosCountText.setText(fosCount);
                                presentCountText.setText(totalPresent);
                                absentCountText.setText(totalAbsent);
                                lateCountText.setText(late);
                                farCountText.setText(farFromLocationLate);

                            } else {
                                // A message containing "Session" (the check is case-sensitive)
                                // clears all secure preferences and restarts at LoginActivity in a
                                // new task, which also clears the back stack. The alert below is
                                // still built with this activity as its context after that.
                                if (statusMessage.contains("Session")) {

                                    SecureSharedPreferences secureSharedPreferences = new SecureSharedPreferences(Home_zm.this);
                                    secureSharedPreferences.edit().clear().commit();
                                    Intent intent = new Intent(Home_zm.this, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                }
                                Connection_dialog connection_dialog = new Connection_dialog();
                                connection_dialog.showAlertDialog(Home_zm.this, "Oops!!", statusMessage, false);

                            }


                        }
                    });

                } catch (Exception e) {
                    // Reached when the request fails, for example with no connectivity or when
                    // BasicResponseHandler throws on a status of 300 or above. The count views are
                    // left unchanged.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Connection_dialog connection_dialog = new Connection_dialog();
                            connection_dialog.showAlertDialog(Home_zm.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);

                        }
                    });
                } finally {
                    // Releases the client's connections on every path.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_home_zm, frameLayout);
        // Zeroing the header's size hides the inherited title bar on this screen without changing
        // its visibility.
        tv_head.getLayoutParams().height=0;
        tv_head.getLayoutParams().width=0;

        messageBoardLayout=(LinearLayout)findViewById(R.id.ll_messageboard);
        myTeamLayout=(LinearLayout)findViewById(R.id.ll_myteam);
        attendanceLayout=(LinearLayout)findViewById(R.id.ll_attendance);
        fosLayout=(LinearLayout)findViewById(R.id.ll_fos);
        presentLayout=(LinearLayout)findViewById(R.id.ll_present);
        absentLayout=(LinearLayout)findViewById(R.id.ll_absent);
        lateLayout=(LinearLayout)findViewById(R.id.ll_late);
        farLayout=(LinearLayout)findViewById(R.id.ll_far);
        attendanceManagementLayout = (LinearLayout) findViewById(R.id.ll_attendancemanagement);

        // The five count tiles all open Messages_list and differ only in the heading extra. Four
        // of those headings carry small-font and colour markup for a subtitle.
        fosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Messages_list.class);
                intent.putExtra("heading", "Champ:");
                startActivity(intent);
            }
        });
        presentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Messages_list.class);
                intent.putExtra("heading", "Champ:<small><font color=#00afc2>Present</small>");
                startActivity(intent);

            }
        });
        absentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Messages_list.class);
                intent.putExtra("heading", "Champ:<small><font color=#00afc2>Absent</small>");
                startActivity(intent);
            }
        });
        lateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Messages_list.class);
                intent.putExtra("heading", "Champ:<small><font color=#00afc2>Late Check-In</small>");
                startActivity(intent);
            }
        });
        farLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Messages_list.class);
                intent.putExtra("heading", "Champ:<small><font color=#00afc2>Far from Office</small>");
                startActivity(intent);
            }
        });

        // Attendance management opens Add_holiday, passing "Holidays" as its heading.
        attendanceManagementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Add_holiday.class);
                intent.putExtra("heading", "Holidays");
                startActivity(intent);
            }
        });

        fosCountText =(TextView)findViewById(R.id.tv_fos);
        presentCountText=(TextView)findViewById(R.id.tv_present);
        absentCountText=(TextView)findViewById(R.id.tv_absent);
        lateCountText=(TextView)findViewById(R.id.tv_late);
        farCountText=(TextView)findViewById(R.id.tv_far);

        // The label is set in code, so whatever text the layout gives tv_hhh2 is replaced.
        holidayText = (TextView) findViewById(R.id.tv_hhh2);
        holidayText.setText("Holidays");

        messageBoardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Message_board.class);
                startActivity(intent);
            }
        });

        myTeamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), My_team_zm.class);
                intent.putExtra("heading", "Distributors");
                startActivity(intent);
            }
        });

        // Opens the attendance-type dialog, so the user picks a summary view before any screen
        // starts.
        attendanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_attendance_type(Home_zm.this);
            }
        });

        // Runs last, once every view the callback touches has been found.
        get_count();

    }

    /**
     * Re-enables the home button when this screen loses focus, so other screens that share the
     * base layout can use it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        iv_home.setClickable(true);
    }

    /**
     * Disables the home button while the home screen itself is showing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        iv_home.setClickable(false);
    }

    /**
     * Builds a dialog with no title and a transparent window background, so only the layout's own
     * shapes show. Any exception while building or showing it is swallowed, and then no dialog
     * appears.
     */
    public void show_attendance_type(Context context){
        try{
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_attendance_type);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button btn_tm=(Button)dialog.findViewById(R.id.btn_tm);
            Button btn_fos=(Button)dialog.findViewById(R.id.btn_fos);

            // Both buttons start Tab_attendance_summary. btn_fos passes an empty "type" and btn_tm
            // passes "TL", so that extra is the only thing that tells the two views apart.
            btn_fos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent  intent = new Intent(getApplicationContext(), Tab_attendance_summary.class);
                    intent.putExtra("type", "");
                    startActivity(intent);
                    // Cancelling after startActivity dismisses the dialog so it is not still open
                    // when the user comes back.
                    dialog.cancel();
                }
            });

            btn_tm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent  intent = new Intent(getApplicationContext(), Tab_attendance_summary.class);
                    intent.putExtra("type", "TL");
                    startActivity(intent);
                    dialog.cancel();
                }
            });

            dialog.show();

        }catch (Exception e){

        }
    }
}
