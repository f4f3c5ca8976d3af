/*
 * Shows fourteen attendance and enrolment counts for the logged-in user's team as a grid of count
 * and label pairs. onCreateView picks the endpoint from the stored utype and calls get_count.
 * get_count posts the mobile, session key, circle name and ActionType ALL from a background
 * thread, fills counts by fixed index and builds the adapter on the UI thread. A failure whose
 * message contains "Session" clears the secure preferences and restarts at LoginActivity, and
 * every failure shows a dialog. Tapping a tile opens Messages_list with a heading built from that
 * tile's label.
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
import android.widget.GridView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.LoginActivity;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.adapter.Adapter_attendance_status;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;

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

public class Attendance_summary_old extends Fragment {
    GridView summaryGrid;
    CShowProgress progress;
    TextView errorText;
    /**
     * counts[i] is shown with labels[i], and both hold 14 entries; the index each JSON key is
     * written to in get_count must match this label order. A count keeps "0" until a response sets
     * it.
     */
    String[] counts = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
    String[] labels = {"Total Champ", "Activated", "Pending", "Removed", "Registered\n(Login)", "Not Registered\n(Not Login)", "Present", "Not Marked", "Not on Time\n& Not on Location", "On Time &\nOn Location", "Late", "Far from Office", "On Leave", "Weekly Off"};
    BaseActivity baseActivity = new BaseActivity();
    /**
     * Set on the worker thread during parsing and read afterwards in the UI runnable.
     */
    String statusCode, statusMessage;

    /**
     * Posts the request off the main thread and reports through runOnUiThread; the progress dialog
     * shown here is hidden on both the success and failure paths.
     */
    public void get_count(final String url ) {
        progress.showProgress(getActivity());
        errorText.setText("");
        // The activity is captured on the calling thread, so the worker and both UI callbacks use
        // the same Activity reference.
        final FragmentActivity activity = getActivity();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                try {
                    String postURL = url;
                    HttpPost post = new HttpPost(postURL);

                    List<NameValuePair> params = new ArrayList<NameValuePair>(4);
                    params.add(new BasicNameValuePair("MobileNo", baseActivity.get_spdata(activity, "mobile")));
                    params.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(activity, "session_id")));
                    params.add(new BasicNameValuePair("CircleName", baseActivity.get_spdata(activity,"circlename")));
                    // Unlike the fos-wise screen, this request sends the fixed value ALL in place
                    // of a date.
                    params.add(new BasicNameValuePair("ActionType", "ALL"));
                    post.setEntity(new UrlEncodedFormEntity(params));
                    final String responseBody = client.execute(post, new BasicResponseHandler());
                    // Writes the raw response to standard output, which on Android goes to the
                    // log.
                    System.out.println("Response : " + responseBody);
                    try {
                        // The single JSON object is wrapped as a one-element array, so the outer
                        // loop runs once.
                        JSONArray jsonArray = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject multi = (JSONObject) jsonArray.get(i);
                            statusCode = multi.getString("XCNF1");
                            statusMessage = multi.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(statusCode)) {
                                String distributorList = multi.getString("dstlists");
                                try {
                                    JSONArray jsonArray1 = new JSONArray(distributorList);
                                    // Each row overwrites all fourteen counts, so with two rows
                                    // the second row's values are shown. A parse error here is
                                    // swallowed: counts keep what was set before the failing key,
                                    // and statusCode still reads 0X1.
                                    for (int j = 0; j < jsonArray1.length(); j++) {
                                        JSONObject multi1 = (JSONObject) jsonArray1.get(j);
                                        counts[0] = multi1.getString("AllFosCount");
                                        counts[1] = multi1.getString("ActiveApprovedByTmCount");
                                        counts[2] = multi1.getString("PendingApprovedByTmCount");
                                        counts[3] = multi1.getString("DeActiveApprovedByTmCount");
                                        counts[4] = multi1.getString("LoginRegisteredCount");
                                        counts[5] = multi1.getString("LoginNotRegisteredCount");
                                        counts[6] = multi1.getString("TotalPresent");
                                        counts[7] = multi1.getString("TotalNotMarked");
                                        counts[8] = multi1.getString("TotalPresentNotOnLocationAndNotOnTime");
                                        counts[9] = multi1.getString("TotalPresentOnLocationAndOnTime");
                                        counts[10] = multi1.getString("Late");
                                        counts[11] = multi1.getString("FarFromLocation");
                                        counts[12] = multi1.getString("Leave");
                                        counts[13] = multi1.getString("WeeklyOff");
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Errors outside the inner block are rethrown to the outer catch, which
                        // shows the connectivity dialog.
                        throw e;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            // Compared as the literal first so a null statusCode falls into the
                            // else branch and does not throw.
                            if ("0X1".equalsIgnoreCase(statusCode)) {
                                Adapter_attendance_status adapter_attendance_status = new Adapter_attendance_status(activity, counts, labels);
                                summaryGrid.setAdapter(adapter_attendance_status);
                            } else {
                                // A status message containing "Session" is treated as an expired
                                // login: the stored secure preferences are wiped and the login
                                // screen is opened.
                                if(statusMessage.contains("Session")) {
                                    SecureSharedPreferences preferences = new SecureSharedPreferences(activity);
                                    // commit writes the cleared preferences synchronously, before
                                    // LoginActivity starts.
                                    preferences.edit().clear().commit();
                                    Intent in = new Intent(activity, LoginActivity.class);
                                    // CLEAR_TASK together with NEW_TASK starts LoginActivity as
                                    // the root of a fresh task and removes the existing activities
                                    // from it.
                                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(in);
                                }
                                // The dialog and error text are shown for every failure status,
                                // including after the login redirect above.
                                new Connection_dialog().showAlertDialog(activity, "Oops!!", statusMessage, false);
                                errorText.setText(statusMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any exception, including HTTP error statuses and rethrown JSON errors, shows
                    // the same no-connectivity dialog.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            new Connection_dialog().showAlertDialog(activity, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    // Releases the client's connections after success or failure.
                    client.getConnectionManager().shutdown();
                }
            }
        });
        thread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_attendance_summary, container, false);
        progress = new CShowProgress();
        errorText = (TextView) root.findViewById(R.id.tv_error);
        summaryGrid = (GridView) root.findViewById(R.id.gv_summary);

        // The user type picks the endpoint, for example D posts to
        // TMDashBoardFosAttendanceCountNew1. Any other type sends no request, so no adapter is
        // set.
        if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("C") ) {
            get_count(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1");
        } else if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("D") ) {
            get_count(Main_url.urll+"TMDashBoardFosAttendanceCountNew1");
        } else if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("E") ) {
            get_count(Main_url.urll+"RMDashBoardFosAttendanceCountNew1");
        } else if( baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("F") ) {
            get_count(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1");
        }

        // The tap handler reads labels by grid position, which matches because the adapter is
        // built from the same labels array.
        summaryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent in = new Intent(getActivity(), Messages_list.class);
                // The heading is HTML text; tapping position 6 gives "Champ:<small><font
                // color=#00afc2>  Present</small>".
                in.putExtra("heading", "Champ:<small><font color=#00afc2>  "+labels[position]+"</small>");
                startActivity(in);
            }
        });
        return root;
    }
}
