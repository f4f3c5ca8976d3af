/*
 * Lists the signed-in user's cookies history and ends it with a total row. onCreate sets the
 * heading and calls get_cookies once. That method posts the stored mobile, session and circle on a
 * worker thread and fills the parallel arrays dates, pointTypes and runs, plus the running sum
 * tRuns. Then, on the UI thread, it appends the total row and hands the arrays to Adapter_cookies,
 * or it shows an error text.
 */
package welberia.salaryconnect.activities.fos;

import welberia.salaryconnect.constants.Main_url;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.adapter.Adapter_cookies;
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

public class Cookies_history extends BaseActivity {
    ListView lv_cookies;
    TextView tv_error;
    CShowProgress cShowProgress;
    String statusCode, message;
    /**
     * Parallel arrays, with one slot per entry plus one for the total row.
     */
    String[] dates, pointTypes, runs;
    /**
     * Sum of the Runs values; written on the worker thread and read on the UI thread.
     */
    int tRuns=0;

    public void get_cookies() {
        cShowProgress.showProgress(Cookies_history.this);
        tv_error.setText("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Created outside the try so the finally block can always shut it down.
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpPost httpPost = new HttpPost(Main_url.urll+"FosCookiesHistory");
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Cookies_history.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Cookies_history.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Cookies_history.this, "circlename")));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    final String response = httpClient.execute(httpPost, new BasicResponseHandler());
                    try {
                        JSONArray jsonArray=new JSONArray("["+response+"]");
                        for (int i=0;i<jsonArray.length();i++) {
                            JSONObject jsonObject=(JSONObject)jsonArray.get(i);
                            statusCode=jsonObject.getString("XCNF1");
                            message=jsonObject.getString("XCNF2");
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                final String dstlist=jsonObject.getString("dstlists");
                                try {
                                    JSONArray jsonArray_dstlist=new JSONArray(dstlist);
                                    // One extra slot for the total row
                                    dates=new String[jsonArray_dstlist.length()+1];
                                    pointTypes=new String[jsonArray_dstlist.length()+1];
                                    runs=new String[jsonArray_dstlist.length()+1];
                                    for (int j=0;j<jsonArray_dstlist.length();j++) {
                                        JSONObject jsonObject_dstlist=(JSONObject)jsonArray_dstlist.get(j);
                                        dates[j]=jsonObject_dstlist.getString("Attendance_Date");
                                        pointTypes[j]=jsonObject_dstlist.getString("PointType");
                                        runs[j]=jsonObject_dstlist.getString("Runs");
                                        // Runs must parse as an integer; entries of 2, 5 and 1
                                        // make tRuns 8 with arrays of length 4. A non-numeric
                                        // value throws.
                                        tRuns=tRuns+Integer.parseInt(runs[j]);
                                    }
                                } catch (Exception e) {
                                    // Rethrowing passes any parse failure, including a bad Runs
                                    // value, to the outer catch, which shows Network Error.
                                    throw e;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cShowProgress.hideProgress();
                            // An empty dstlists gives one-slot arrays, so the list then shows only
                            // the total row.
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                // The last slot holds the total, wrapped in b tags, with an empty
                                // point type.
                                dates[dates.length-1]="<b>Total</b>";
                                pointTypes[dates.length-1]="";
                                runs[dates.length-1]="<b>"+tRuns+"</b>";
                                Adapter_cookies adapter=new Adapter_cookies(Cookies_history.this,dates,runs,pointTypes);
                                lv_cookies.setAdapter(adapter);
                            } else {
                                // Any other status shows the server's XCNF2 text instead of a
                                // list.
                                tv_error.setText(message);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Network, HTTP status and parse failures all end here with a fixed error
                    // text.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cShowProgress.hideProgress();
                            tv_error.setText("Network Error");
                        }
                    });
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getLayoutInflater().inflate(R.layout.activity_cookies_history,frameLayout);
        cShowProgress=new CShowProgress();
        tv_head.setText("My Cookies");
        lv_cookies=(ListView)findViewById(R.id.lv_cookies);
        tv_error=(TextView)findViewById(R.id.tv_error);
        // Fetches once per creation; nothing else in this class calls get_cookies.
        get_cookies();
    }
}
