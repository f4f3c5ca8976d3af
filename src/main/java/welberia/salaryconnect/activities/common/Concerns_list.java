/*
 * Shows the signed-in user's list of concerns, fetched from a server endpoint picked by the stored
 * user type. onCreate wires the views and then calls get_concerns. get_concerns posts stored
 * credentials on a background thread, parses the reply into five parallel arrays held in fields,
 * and hands them to an adapter on the UI thread. The same arrays back the item click handler,
 * which opens a chat screen for the tapped concern, so they must keep the order the adapter was
 * built from. Errors appear in a text view in place of the list.
 */
package welberia.salaryconnect.activities.common;

import welberia.salaryconnect.constants.Main_url;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.fos.Queries_concern;
import welberia.salaryconnect.adapter.Adapter_concern_list;
import welberia.salaryconnect.utils.CShowProgress;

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

public class Concerns_list extends BaseActivity {

    /**
     * Set from the reply's status field. "0X1" selects the success branch, and parse failures
     * reset it to null so the UI shows the error text.
     */
    String statusCode;
    String statusMessage;
    ListView listView;
    /**
     * Parallel arrays indexed by list position and rebuilt on each successful fetch. Index j in
     * every array describes the same concern.
     */
    String[] subjects, dates, concernIds, statuses, messages;
    CShowProgress progress;
    TextView errorText;
    LinearLayout searchLayout;
    FloatingActionButton addQueryButton;
    Boolean enabled = true;

    /**
     * The request runs off the UI thread because network calls are not allowed on it. The list is
     * hidden and the old error cleared first, so a stale result is not shown while loading.
     */
    public void get_concerns(final String url) {
        errorText.setText("");
        progress.showProgress(Concerns_list.this);
        listView.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {

            public void run() {
                HttpClient client = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    // Four form fields, all read from stored preferences. MobileNo and
                    // SenderMobileNo both carry the same stored mobile number.
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>(4);
                    pairs.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));
                    pairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    pairs.add(new BasicNameValuePair("SenderMobileNo", get_spdata(getApplicationContext(), "mobile")));
                    pairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs);
                    httppost.setEntity(entity);
                    ResponseHandler<String> handler = new BasicResponseHandler();
                    // BasicResponseHandler throws for non-2xx replies, which jumps to the outer
                    // catch and shows the network error.
                    String responsed = client.execute(httppost, handler);
                    try {
                        // The reply is one JSON object, so wrapping it in brackets makes a
                        // one-element array and the loop below runs once for it.
                        JSONArray jsonArray = new JSONArray("[" + responsed + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                            statusCode = jsonObj.getString("XCNF1");
                            statusMessage = jsonObj.getString("XCNF2");



                            if (statusCode.equalsIgnoreCase("0X1")) {


                                String dstlists = jsonObj.getString("dstlists");
                                try {
                                    JSONArray jsonArray1 = new JSONArray(dstlists);
                                    // All five arrays are sized to the dstlists length and filled
                                    // in the same pass. For example, three entries give five
                                    // arrays of length 3.
                                    dates = new String[jsonArray1.length()];
                                    subjects = new String[jsonArray1.length()];
                                    concernIds = new String[jsonArray1.length()];
                                    statuses = new String[jsonArray1.length()];
                                    messages = new String[jsonArray1.length()];

                                    for (int j = 0; j < jsonArray1.length(); j++) {
                                        JSONObject jsonObj1 = (JSONObject) jsonArray1.get(j);

                                        dates[j] = jsonObj1.getString("Concern_Date");
                                        subjects[j] = jsonObj1.getString("Subject");
                                        concernIds[j] = jsonObj1.getString("ConcernId");
                                        // Status is always left empty here, though the adapter
                                        // still receives the array in its status slot.
                                        statuses[j] = "";
                                        messages[j] = jsonObj1.getString("Message");
                                    }

                                } catch (Exception e) {
                                    // A malformed dstlists clears the status, so the UI shows
                                    // statusMessage and not a half-filled list.
                                    statusCode = null;
                                }
                            }
                        }
                    } catch (Exception e) {
                        statusCode = null;
                    }

                    // Views may only be touched on the UI thread, so the result is handed back
                    // here.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progress.hideProgress();
                            // Putting the constant first avoids a NullPointerException when
                            // parsing has set statusCode to null.
                            if ("0X1".equalsIgnoreCase(statusCode)) {
                                listView.setVisibility(View.VISIBLE);
                                Adapter_concern_list adapter_message_list = new Adapter_concern_list(Concerns_list.this, dates, statuses, concernIds, subjects, messages);
                                listView.setAdapter(adapter_message_list);

                            } else {
                                errorText.setText(statusMessage);
                            }
                        }
                    });


                } catch (Exception e) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progress.hideProgress();
                            errorText.setText("Network Error");
                        }
                    });
                } finally {
                    // Runs after both success and failure, so each request's connections are
                    // released.
                    client.getConnectionManager().shutdown();
                }

            }

        }).start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_messages_list, frameLayout);

        searchLayout = (LinearLayout) findViewById(R.id.rl_searchby);
        // Collapses the search bar to zero width and height without changing its visibility flag.
        searchLayout.getLayoutParams().height = 0;
        searchLayout.getLayoutParams().width = 0;
        addQueryButton = (FloatingActionButton) findViewById(R.id.fb_addquery);
        // Only users of type B get a visible add button with a click handler. For other types the
        // button keeps whatever visibility the layout gives it.
        if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("B")) {
            addQueryButton.setVisibility(View.VISIBLE);
            addQueryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getApplicationContext(), Queries_concern.class);
                    startActivity(intent);
                }
            });
        }
        tv_head.setText("Concerns");
        progress = new CShowProgress();
        listView = (ListView) findViewById(R.id.lv_messages);
        errorText = (TextView) findViewById(R.id.tv_error);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes the subject and id arrays, which only matches the
                // row while the adapter shows them in the same order.
                Intent intent = new Intent(getApplicationContext(), Concern_chat.class);
                intent.putExtra("discussion_type", subjects[position]);
                intent.putExtra("cid", concernIds[position]);
                startActivity(intent);
            }
        });
        // Picks the endpoint from the stored user type, compared case-insensitively. For example,
        // "d" loads GetConcernsByTM, and any type other than C, D or F uses GetConcerns.
        if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
            get_concerns(Main_url.urll+"GetConcernsByDistributor");
        } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
            get_concerns(Main_url.urll+"GetConcernsByTM");
        } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("F")) {
            get_concerns(Main_url.urll+"GetConcernsByTL3");
        } else {
            get_concerns(Main_url.urll+"GetConcerns");
        }

    }
}
