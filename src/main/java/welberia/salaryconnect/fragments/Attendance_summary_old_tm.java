/*
 * Fetches a fourteen-figure attendance summary for the signed-in user from a dashboard endpoint
 * and shows it as a grid of labelled counts. onCreateView picks the endpoint from the stored user
 * type and calls get_count. get_count posts the stored mobile number, session key and circle name
 * on a background thread and parses the reply into the counts array. It then hands control back to
 * the UI thread, which either fills the grid or reports the failure. counts and labels are
 * parallel arrays: the count at index i is shown under the label at index i, and a tapped cell's
 * label is passed on to a message list screen.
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

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Attendance_summary_old_tm extends Fragment {
    GridView summaryGrid;
    TextView statusText;
    String statusCode;
    String statusMessage;
    CShowProgress progress;
    /**
     * Starts as fourteen "0" strings so the grid has a value for every label even if no parse
     * succeeds; get_count overwrites the entries in place rather than replacing the array.
     */
    String[] counts={"0","0","0","0",
            "0","0","0","0",
            "0","0","0","0",
            "0","0"};
    /**
     * Display captions, one per entry of counts and in the same order; the embedded newlines split
     * a caption over two lines in its cell.
     */
    String[] labels={"Total TL","Activated","Pending","Removed",
            "Registered\n(Login)","Not Registered\n(Not Login)","Present","Not Marked",
            "Not on Time\n& Not on Location","On Time &\nOn Location","Late","Far from Office",
            "On Leave","Weekly Off"};
    /**
     * Used in this file only for get_spdata lookups of stored values such as mobile, session_id,
     * circlename and utype.
     */
    BaseActivity baseActivity=new BaseActivity();
    /**
     * Runs the request on a new thread; statusCode and statusMessage are written there and read
     * later by the runnable posted to the UI thread after those writes. The progress indicator
     * shown first is hidden by whichever of the success or error runnables gets posted.
     */
    public void get_count(final String endpoint)
    {
        progress.showProgress(getActivity());
        statusText.setText("");
        // Captured on the UI thread so the worker and both runnables use this one reference for
        // preferences, the adapter, dialogs and navigation.
        final FragmentActivity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try
                {
                    HttpPost httpPost = new HttpPost(endpoint);
                    // The initial capacity of four matches the four form fields added below.
                    List<BasicNameValuePair> paired_values = new ArrayList<BasicNameValuePair>(4);
                    String uid=baseActivity.get_spdata(activity,"mobile");
                    paired_values.add(new BasicNameValuePair("MobileNo",uid));
                    String pwd=baseActivity.get_spdata(activity,"session_id");
                    paired_values.add(new BasicNameValuePair("s_key",pwd));
                    String circlename=baseActivity.get_spdata(activity,"circlename");
                    paired_values.add(new BasicNameValuePair("CircleName",circlename));
                    // ActionType is fixed to ALL for this summary request.
                    paired_values.add(new BasicNameValuePair("ActionType","ALL"));
                    httpPost.setEntity(new UrlEncodedFormEntity(paired_values));
                    // BasicResponseHandler returns the body as a string and throws for a status of
                    // 300 or above, which lands in the outer catch and is shown as a connectivity
                    // error.
                    String response = httpClient.execute(httpPost, new BasicResponseHandler());
                    System.out.println("Response : " + response);
                    try {
                        // Json parsed for whole array in the response
                        response = "[" + response + "]";
                        // Wrapping the body in brackets lets a reply that is a single JSON object
                        // parse as a one-element array, so the loop below runs once for it.
                        JSONArray json = new JSONArray(response);
                        for (int i = 0; i < json.length(); i++)
                        {
                            JSONObject jsonObject = (JSONObject) json.get(i);
                            // XCNF1 carries the status code and XCNF2 the message; a code equal to
                            // "0X1", compared case-insensitively, marks success.
                            statusCode=jsonObject.getString("XCNF1");
                            statusMessage=jsonObject.getString("XCNF2");
                        if ("0X1".equalsIgnoreCase(statusCode))
                        {
                            // dstlists holds a JSON array encoded as a string, so it has to be
                            // parsed a second time.
                            String dstarray=jsonObject.getString("dstlists");
                            // Any failure while reading dstlists is swallowed here: counts keep
                            // whatever was set before the failure, initially "0", and the grid is
                            // still shown because statusCode is already "0X1".
                            try {
                                JSONArray jArray = new JSONArray(dstarray);
                                // Each element overwrites all fourteen counts, so with several
                                // elements the last one wins, and with an empty array counts keep
                                // their earlier values.
                                for (int j = 0; j < jArray.length(); j++)
                                {
                                    JSONObject jsonObject1 = (JSONObject) jArray.get(j);
                                    // Index order must match labels: for example TotalPresent is
                                    // stored in counts[6] and is shown under "Present", and
                                    // WeeklyOff in counts[13] under "Weekly Off".
                                    counts[0]=jsonObject1.getString("AllTMCount");
                                    counts[1]=jsonObject1.getString("ActiveApprovedByTmCount");
                                    counts[2]=jsonObject1.getString("PendingApprovedByTmCount");
                                    counts[3]=jsonObject1.getString("DeActiveApprovedByTmCount");
                                    counts[4]=jsonObject1.getString("LoginRegisteredCount");
                                    counts[5]=jsonObject1.getString("LoginNotRegisteredCount");
                                    counts[6]=jsonObject1.getString("TotalPresent");
                                    counts[7]=jsonObject1.getString("TotalNotMarked");
                                    counts[8]=jsonObject1.getString("TotalPresentNotOnLocationAndNotOnTime");
                                    counts[9]= jsonObject1.getString("TotalPresentOnLocationAndOnTime");
                                    counts[10]=jsonObject1.getString("Late");
                                    counts[11]=jsonObject1.getString("FarFromLocation");
                                    counts[12]=jsonObject1.getString("Leave");
                                    counts[13]=jsonObject1.getString("WeeklyOff");
                                }
                            }
                            catch(Exception e)
                            {
                            }
                        }
                        }
                    }
                    catch(Exception e1)
                    {
                        // Rethrown so a reply that cannot be parsed reaches the outer catch and is
                        // reported as an error instead of being shown as a result.
                        throw e1;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if("0X1".equalsIgnoreCase(statusCode))
                            {
                                Adapter_attendance_status adapter_tl=new Adapter_attendance_status(activity,counts,labels);
                                summaryGrid.setAdapter(adapter_tl);
                            }
                            else
                            {
                                // A message containing "Session" is treated as an ended session:
                                // all secure preferences are cleared and the login screen is
                                // started as the root of a new task, with CLEAR_TASK removing the
                                // existing activities. The alert and status text below are still
                                // applied afterwards.
                                if(statusMessage.contains("Session"))
                                {
                                    SecureSharedPreferences sharedPreferences=new SecureSharedPreferences(activity);
                                    SecureSharedPreferences.Editor mEditor=sharedPreferences.edit();
                                    mEditor.clear().commit();
                                    Intent intent=new Intent(activity, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);

                                }
                                Connection_dialog connection_dialog=new Connection_dialog();
                                connection_dialog.showAlertDialog(activity,"Oops!!",statusMessage,false);
                                statusText.setText(statusMessage);
                            }


                        }
                    });
                }
                catch(Exception e)
                {
                    // Any exception from the request itself, or from a reply that cannot be read,
                    // ends up here and is reported as a connectivity problem.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            Connection_dialog connection_dialog=new Connection_dialog();
                            connection_dialog.showAlertDialog(activity,"Error","We can not detect any internet connectivity. Please check your internet connection and try again.",false);
                        }
                    });
                }
                finally
                {
                    // Runs on both paths to release the client's connections; by this point the UI
                    // runnables have only been posted, not necessarily run.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.activity_attendance_summary, container, false);
        progress=new CShowProgress();
        statusText=(TextView)rootView.findViewById(R.id.tv_error);
        summaryGrid=(GridView)rootView.findViewById(R.id.gv_summary);
        // The stored user type picks the endpoint: "E" uses the RM dashboard URL and "F" the ZM
        // one. Any other value sends no request, so the grid stays empty.
        if(baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("E") )
        {
            get_count(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1");
        }
        else if(baseActivity.get_spdata(getActivity(),"utype").equalsIgnoreCase("F") )
        {
            get_count(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1");
        }
        // The position indexes labels directly, so tapping the first cell opens the message list
        // with a heading built around "Total TL", wrapped in small, coloured HTML markup.
        summaryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(getActivity(), Messages_list.class);
                intent.putExtra("heading","TL:<small><font color=#00afc2>  "+labels[position]+"</small>");
                startActivity(intent);
            }
        });
        return rootView;
    }
}
