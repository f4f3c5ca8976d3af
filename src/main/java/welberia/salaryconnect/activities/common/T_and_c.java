/*
 * Fetches the terms-of-use text from the server and shows it as HTML in a single TextView.
 * onCreate inflates the layout into the inherited frame and calls get_tc. get_tc reads the mobile
 * number, session id and circle name from secure preferences, posts them to the TearmsOfUse
 * endpoint on a background thread and hands the outcome back with runOnUiThread. The shared fields
 * status, errorMessage and terms carry the parsed result from the worker to that UI runnable.
 * onResume and onPause switch the inherited terms menu entry between a red, unclickable state and
 * a white, clickable one.
 */
package welberia.salaryconnect.activities.common;

import welberia.salaryconnect.constants.Main_url;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.widget.TextView;

import welberia.salaryconnect.R;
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

public class T_and_c extends BaseActivity {

    String status, errorMessage, terms;
    TextView termsText;
    CShowProgress progress;

    /**
     * A key that was never stored yields the empty string rather than null.
     */
    public static String get_spdata(Context context, String key) {
        SharedPreferences spref = new SecureSharedPreferences(context);
        return spref.getString(key, "");
    }

    public void get_tc() {

        // Cleared first so stale text is not shown while the request runs.
        termsText.setText("");
        progress.showProgress(T_and_c.this);

        Thread thread = new Thread(new Runnable() {
            String mob, sesskey, web_url, circlename;

            @Override
            public void run() {

                // Created outside the try so the finally block can shut down its connection
                // manager on every path, including failures.
                HttpClient client = new DefaultHttpClient();
                try {
                    web_url = Main_url.urll+"TearmsOfUse";
                    mob =  get_spdata(T_and_c.this, "mobile");
                    sesskey =  get_spdata(T_and_c.this, "session_id");
                    circlename = get_spdata(T_and_c.this, "circlename");

                    HttpPost post = new HttpPost(web_url);

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", mob));
                    nameValuePairs.add(new BasicNameValuePair("s_key", sesskey));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", circlename));

                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // BasicResponseHandler throws for an HTTP status of 300 or above, which the
                    // catch below handles like any other failure.
                    String response = client.execute(post, new BasicResponseHandler());

                    System.out.println("Response : " + response);

                    try {

                        // The body is one JSON object; the brackets let the array loop parse it in
                        // a single pass.
                        JSONArray outerarry = new JSONArray("[" + response + "]");
                        for (int i = 0; i < outerarry.length(); i++) {
                            JSONObject outerjson = (JSONObject) outerarry.get(i);
                            status = outerjson.getString("XCNF1");
                            errorMessage = outerjson.getString("XCNF2");

                            // Only status 0X1 carries dstlists; for any other status the UI shows
                            // errorMessage as HTML instead.
                            if(status.equalsIgnoreCase("0X1")){

                                String dstlists = outerjson.getString("dstlists");

                                try {

                                    JSONArray innerarry = new JSONArray(dstlists);

                                    // If dstlists has several entries, the last entry's Tearms
                                    // text is the one kept.
                                    for (int j = 0; j < innerarry.length(); j++) {
                                        JSONObject innerjson = (JSONObject) innerarry.get(j);
                                        terms = innerjson.getString("Tearms");

                                    }
                                    // An empty dstlists leaves terms null; throwing here sends
                                    // that case to the error dialog rather than passing null to
                                    // Html.fromHtml.
                                    if (terms == null) {
                                        throw new Exception("No terms in response");
                                    }


                                } catch (Exception ex) {
                                    throw ex;
                                }

                            }

                        }

                    } catch (Exception e) {
                        throw e;

                    }


                    runOnUiThread(new Runnable() {
                        public void run() {
                            progress.hideProgress();

                            if(status.equalsIgnoreCase("0X1")){

                                // Html.fromHtml renders the server's markup, so tags in the terms
                                // show as formatting rather than as literal text.
                                termsText.setText(Html.fromHtml(terms));

                            }else{

                                termsText.setText(Html.fromHtml(errorMessage));

                            }

                        }
                    });

                } catch (final Exception e) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            progress.hideProgress();
                            // Any exception, whether from the network, the HTTP status or JSON
                            // parsing, produces this same connectivity message; the exception's
                            // own text is not shown.
                            new Connection_dialog().showAlertDialog(T_and_c.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);

                        }
                    });

                } finally {
                    client.getConnectionManager().shutdown();
                }

            }
        });

        thread.start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_t_and_c, frameLayout);
        tv_head.setText("Terms & Conditions");

        termsText = findViewById(R.id.tv_tc);
        progress = new CShowProgress();

        get_tc();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // While another screen is on top, the terms entry is clickable and drawn white again.
        ll_terms.setClickable(true);
        tv_terms.setTextColor(getResources().getColor(R.color.white));
        iv_terms.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.MULTIPLY);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // While this screen is showing, its own menu entry is tinted red and made unclickable,
        // which stops the entry responding to taps.
        ll_terms.setClickable(false);
        tv_terms.setTextColor(getResources().getColor(R.color.red));
        iv_terms.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red), PorterDuff.Mode.MULTIPLY);

    }

}
