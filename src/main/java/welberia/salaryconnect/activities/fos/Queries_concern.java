/*
 * Lets a user pick a concern subject and send a message to the server. On creation the screen
 * binds its views, wires the submit button and subject spinner, then starts a background fetch of
 * concern types. When the server answers with status 0X1, the types fill the spinner and the
 * submit button is shown. Submitting posts the chosen subject, or the typed concern type when the
 * subject is Others, together with the message and stored session values, and shows the result in
 * a dialog. Both requests run on their own threads and hand results back to the UI thread through
 * shared fields.
 */
package welberia.salaryconnect.activities.fos;

import welberia.salaryconnect.constants.Main_url;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.dialoges.Connection_dialog;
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

public class Queries_concern extends BaseActivity {


    /**
     * concernTypeField holds the free-text subject used only when the spinner shows Others; it is
     * collapsed to zero size otherwise.
     */
    EditText messageField,concernTypeField;
    Spinner subjectSpinner;
    TextView submitButton;
    CShowProgress progressHelper;
    Dialog alertDialog;
    ProgressBar loadingBar;
    /**
     * Written by the fetch thread and read on the UI thread after runOnUiThread; fetchStatus stays
     * null if the response cannot be parsed, which sends the UI to the toast branch.
     */
    String fetchStatus, fetchMessage;
    /**
     * submitStatus is reset to null before each parse, so a 0X1 left over from an earlier
     * submission cannot report success.
     */
    String submitStatus, submitMessage;
    LinearLayout typeLayout;
    /**
     * Stays null until a successful fetch fills it; the spinner adapter is built from it only when
     * fetchStatus is 0X1.
     */
    String[] concernTypes=null;



    /**
     * Request code matched in onActivityResult.
     */
    private static final int RECOGNITION = 2222;


    /**
     * Fetches concern types from the ConcernTypes endpoint with the stored mobile number and
     * session key, then fills the subject spinner. The loading bar is shown here and hidden on the
     * UI thread on every path, success or failure.
     */
    public void method_for_get_concerntype()
    {
        loadingBar.setVisibility(View.VISIBLE);


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {


                    HttpClient httpclient;
                    HttpPost httppost;

                    httpclient = new DefaultHttpClient();
                    httppost = new HttpPost(Main_url.urll+"ConcernTypes");

                    List<NameValuePair> arguments = new ArrayList<NameValuePair>(3);
                    arguments.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));
                    arguments.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));


                    httppost.setEntity(new UrlEncodedFormEntity(arguments));

                    BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
                    String response = "";
                    try {
                        // BasicResponseHandler returns the body as a string and throws for a
                        // non-2xx status, which lands in the outer catch and shows Network Error.
                        response += httpclient.execute(httppost, basicResponseHandler);
                    } finally {
                        // Shutting down in finally frees the connection whether the request
                        // succeeds or throws.
                        httpclient.getConnectionManager().shutdown();
                    }
                    System.out.println("Response : " + response);
                    try {
                        // Wrapping the body in brackets lets a single JSON object be read as a
                        // one-element array; with several elements, the last one's status and
                        // message win.
                        JSONArray jArray = new JSONArray("[" + response + "]");

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject item = (JSONObject) jArray.get(i);
                            fetchStatus = item.getString("XCNF1");
                            fetchMessage= item.getString("message");
                            if(fetchStatus.equalsIgnoreCase("0X1"))
                            {
                                try {
                                    // concerntypes holds a JSON array encoded as a string; each
                                    // element's concerntype becomes one spinner entry, in server
                                    // order. A failure while reading it is ignored.
                                    JSONArray jsonArray = new JSONArray(item.getString("concerntypes"));
                                    concernTypes= new String[jsonArray.length()];

                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject object = (JSONObject) jsonArray.get(j);
                                        concernTypes[j] = object.getString("concerntype");
                                    }
                                } catch (Exception e) {
                                }
                            }

                        }
                    } catch (Exception e) {
                    }


                    Queries_concern.this.runOnUiThread(new Runnable() {
                        public void run() {
                            loadingBar.setVisibility(View.INVISIBLE);
                            // Comparing from the literal stays null-safe when parsing failed and
                            // fetchStatus was never set.
                            if ("0X1".equalsIgnoreCase(fetchStatus)) {
                                submitButton.setVisibility(View.VISIBLE);

                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Queries_concern.this, android.R.layout.simple_spinner_item, concernTypes);

                                // Drop down layout style - list view with radio button
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                // attaching data adapter to spinner
                                subjectSpinner.setAdapter(dataAdapter);
                            } else {
                                Toast.makeText(Queries_concern.this, fetchMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (Exception e) {
                    Queries_concern.this.runOnUiThread(new Runnable() {
                        public void run() {
                            loadingBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(Queries_concern.this, "Network Error", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        thread.start();
    }
    
    /**
     * Posts the concern to InsertConcerns; the click handler has already checked that the message,
     * and the typed type when Others is chosen, are non-empty. The progress indicator is hidden on
     * the UI thread on every path.
     */
    public void method_for_post_concern()
    {
        progressHelper.showProgress(this);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {


                    HttpClient httpclient;
                    HttpPost httppost;

                    httpclient = new DefaultHttpClient();
                    httppost = new HttpPost(Main_url.urll+"InsertConcerns");

                    List<NameValuePair> arguments = new ArrayList<NameValuePair>(9);
                    arguments.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));
                    // Subject is the typed concern type when the spinner shows Others (compared
                    // ignoring case), otherwise the selected spinner text; for example, choosing
                    // Salary sends Salary, while choosing Others with Late payment typed sends
                    // Late payment.
                    arguments.add(new BasicNameValuePair("Subject", subjectSpinner.getSelectedItem().toString().equalsIgnoreCase("Others") ? concernTypeField.getText().toString() : subjectSpinner.getSelectedItem().toString()));
                    // The stored mobile number is sent both as MobileNo and as SenderMobileNo.
                    arguments.add(new BasicNameValuePair("SenderMobileNo", get_spdata(getApplicationContext(), "mobile")));
                    arguments.add(new BasicNameValuePair("SenderType", get_spdata(getApplicationContext(), "utype")));
                    // ConcernId 0 and an empty ImagePath are sent for every concern posted from
                    // this screen.
                    arguments.add(new BasicNameValuePair("ConcernId", "0"));
                    arguments.add(new BasicNameValuePair("Message", messageField.getText().toString()));
                    arguments.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    arguments.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    arguments.add(new BasicNameValuePair("ImagePath", ""));


                    httppost.setEntity(new UrlEncodedFormEntity(arguments));

                    BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
                    String response = "";
                    try {
                        response += httpclient.execute(httppost, basicResponseHandler);
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                    }
                    System.out.println("Response : " + response);
                    submitStatus = null;
                    try {
                        // Same bracket wrapping as the fetch; XCNF2 carries the text shown in the
                        // result dialog for both success and failure.
                        JSONArray jArray = new JSONArray("[" + response + "]");

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject item = (JSONObject) jArray.get(i);
                            submitStatus = item.getString("XCNF1");
                            submitMessage = item.getString("XCNF2");
                        }
                    } catch (Exception e) {
                    }


                    Queries_concern.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressHelper.hideProgress();
                            if ("0X1".equalsIgnoreCase(submitStatus)) {
                                // Only the message is cleared on success; the subject selection
                                // and typed concern type are kept.
                                messageField.setText("");

                                Connection_dialog msgDg = new Connection_dialog();
                                msgDg.showAlertDialog(Queries_concern.this, "Success!!!!", submitMessage, true);
                            } else {
                                Connection_dialog msgDg = new Connection_dialog();
                                msgDg.showAlertDialog(Queries_concern.this, "Oops!!", submitMessage, false);
                            }
                        }
                    });

                } catch (Exception e) {
                    // Any exception outside the JSON parse, including HTTP error statuses, is
                    // reported as missing connectivity.
                    Queries_concern.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressHelper.hideProgress();
                            Connection_dialog msgDg = new Connection_dialog();
                            msgDg.showAlertDialog(Queries_concern.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                }
            }
        });
        thread.start();
    }
    /**
     * Handles results for RECOGNITION: the returned heading and message are shown in a dialog, and
     * a heading of Success!! (ignoring case) also cancels alertDialog and resets the spinner to
     * its first entry. Any exception, such as absent extras, is printed and the rest of the
     * handling is skipped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        switch (requestCode) {
            case RECOGNITION:
                try {
                    Connection_dialog msgDg = new Connection_dialog();
                    if (data.getStringExtra("heading").equalsIgnoreCase("Success!!")) {
                        msgDg.showAlertDialog(Queries_concern.this, data.getStringExtra("heading"), data.getStringExtra("message"), true);
                        alertDialog.cancel();
                        subjectSpinner.setSelection(0);
                    } else {
                        msgDg.showAlertDialog(Queries_concern.this, data.getStringExtra("heading"), data.getStringExtra("message"), false);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated into frameLayout and the title set on tv_head, both inherited
        // from BaseActivity, rather than through setContentView.
        getLayoutInflater().inflate(R.layout.activity_queries_concern, frameLayout);
        tv_head.setText("Queries and concerns");

        this.messageField = (EditText) findViewById(R.id.et_message);
        this.concernTypeField = (EditText) findViewById(R.id.et_type);
        this.subjectSpinner = (Spinner) findViewById(R.id.sp_subject);
        this.submitButton = (TextView) findViewById(R.id.tv_submit);
        this.typeLayout = (LinearLayout) findViewById(R.id.ll_type);
        this.loadingBar = (ProgressBar) findViewById(R.id.progressBar19);
        this.progressHelper = new CShowProgress();


        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts only when the message is non-empty and, if Others is selected, the concern
                // type is too; otherwise each missing field gets its own error, so both errors can
                // show at once.
                if(messageField.length()>0 && ( !subjectSpinner.getSelectedItem().toString().equalsIgnoreCase("Others") ||
                        concernTypeField.length()>0 ))
                {
                    method_for_post_concern();

                }
                else
                {
                    if(messageField.length()==0)
                        messageField.setError("Enter Message");
                    if(subjectSpinner.getSelectedItem().toString().equalsIgnoreCase("Others") && concernTypeField.length()==0)
                        concernTypeField.setError("Fill Concern Type");
                }



            }
        });

        // Shows or hides the concern type field by resizing it: WRAP_CONTENT makes it visible for
        // Others, and zero by zero hides it while leaving it in the layout.
        subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(subjectSpinner.getSelectedItem().toString().equalsIgnoreCase("Others")) {
                    concernTypeField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                }
                else
                {
                    concernTypeField.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Started last so the views and listeners its UI callback touches are already set up.
        method_for_get_concerntype();
    }


}
