/*
 * Runs the address step of a profile form inside a slide-in dialog. showDialog fills the fields
 * from values saved through baseActivity. A six-character PIN triggers a background POST whose
 * answer fills city and state. The proceed button checks the input, saves each field under a temp_
 * key, then posts them to ThirdStepUpdate_Profile and acts on the returned status. showDialog sets
 * the shared context, dialog, progressDialog and view fields, so it must run before
 * get_city_state, update_profile1 or show_snakebar. Worker threads write statusCode and
 * responseMessage, and callbacks posted to the main looper read them.
 */
package welberia.salaryconnect.dialoges;

import welberia.salaryconnect.constants.Main_url;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.Profile;
import welberia.salaryconnect.constants.Open_home_page;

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
 * Holds no Android lifecycle of its own: a caller creates an instance and calls showDialog with an
 * Activity context, and every other member relies on the state that call sets.
 */
public class Dialog_p3 {

    /**
     * Bound by showDialog from layout_dialog_p3 and null until then.
     */
    EditText pinEditText, stateEditText, cityEditText, areaEditText, doorNoEditText, streetEditText, localityEditText, landmarkEditText;

    ProgressDialog progressDialog;
    /**
     * Shared by both network calls: each worker thread assigns them, then the main-thread runnable
     * it posts reads them, so they hold whatever the most recently parsed response set.
     */
    String statusCode, responseMessage, fetchedCity, fetchedState;
    Dialog dialog;
    Context context;
    /**
     * Constructed directly rather than started as an activity, and used only for its get_spdata
     * and add_spdata helpers, each called with an explicit context.
     */
    BaseActivity baseActivity = new BaseActivity();


    /**
     * Looks up city and state for the PIN: shows the progress dialog, posts the PIN on a new
     * thread, parses the reply and hands the result back to the main thread.
     */
    public void get_city_state() {
        final String url = Main_url.urll+"PinCodeDetails";
        // Shown on the calling thread, the main thread when called from the PIN TextWatcher,
        // before the worker starts, so the spinner is up while the request runs.
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    nameValuePairs.add(new BasicNameValuePair("PinCode", pinEditText.getText().toString()));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String response = httpclient.execute(httppost, new BasicResponseHandler());
                    System.out.println("Response : " + response);
                    try {
                        // Wrapping the reply in brackets turns a single JSON object into a
                        // one-element array, e.g. {"XCNF1":...} becomes [{"XCNF1":...}], so the
                        // loop runs once.
                        JSONArray jsonArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            statusCode = jsonObject.getString("XCNF1");
                            responseMessage = jsonObject.getString("XCNF2");
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                // dstlists arrives as a string that holds a JSON array, so it is
                                // parsed a second time here.
                                JSONArray jsonArray2 = new JSONArray(jsonObject.getString("dstlists"));
                                // Each entry overwrites the previous one, so the last entry's city
                                // and state win; an empty list leaves fetchedCity and fetchedState
                                // as they were.
                                for (int j = 0; j < jsonArray2.length(); j++) {
                                    JSONObject jsonObject2 = (JSONObject) jsonArray2.get(j);
                                    fetchedCity = jsonObject2.getString("city");
                                    fetchedState = jsonObject2.getString("state");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Rethrown so parse errors reach the outer catch and appear as a snackbar
                        // instead of ending the thread silently.
                        throw ex;
                    }
                    // Views may only be changed on the main thread, so the result is applied in a
                    // Runnable posted to the main looper.
                    Looper mainLooper = Looper.getMainLooper();
                    new Handler(mainLooper).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                cityEditText.setText(fetchedCity);
                                stateEditText.setText(fetchedState);
                            } else {
                                // Any other status puts the server's XCNF2 text on the PIN field
                                // as an error and leaves city and state untouched.
                                pinEditText.setError(responseMessage);
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Reached on network errors, on JSON errors, and on HTTP status 300 or above,
                    // since BasicResponseHandler throws for those; the exception message is shown
                    // in a snackbar.
                    Looper mainLooper = Looper.getMainLooper();
                    new Handler(mainLooper).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            show_snakebar(e.getMessage());
                        }
                    });
                } finally {
                    // Runs after the UI Runnable has been queued, not after it has run; that
                    // Runnable only touches views and fields, not the client.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Shows a custom alert with a heading, a message and an icon chosen by status; OK opens the
     * home page through Open_home_page and then closes the alert.
     */
    public void showAlertDialog(final Context context, String heading, String Message, Boolean status) {
        // Any exception is swallowed, including unboxing a null status, and then nothing is shown.
        try {
            final Dialog alertDialog = new Dialog(context);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(R.layout.dialog_alert);
            // A transparent window background lets the shape drawn by dialog_alert show instead of
            // the default dialog frame.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ImageView iv_alert = (ImageView) alertDialog.findViewById(R.id.iv_alert);
            TextView tv_heading = (TextView) alertDialog.findViewById(R.id.tv_heading);
            TextView tv_message = (TextView) alertDialog.findViewById(R.id.tv_message);
            tv_heading.setText(heading);
            tv_message.setText(Message);
            TextView tv_ok = (TextView) alertDialog.findViewById(R.id.tv_ok);
            if (status) {
                iv_alert.setImageResource(R.drawable.icon_successful);
            } else {
                iv_alert.setImageResource(R.drawable.icon_error);
            }
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Open_home_page().open_home_page(context);
                    alertDialog.cancel();
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds and shows the address dialog, saves context for the other methods, and wires the
     * proceed, close and PIN listeners; any exception in setup is swallowed and the dialog may not
     * appear.
     */
    public void showDialog(final Context context) {
        try {
            this.context = context;
            progressDialog = new ProgressDialog(this.context);
            dialog = new Dialog(this.context, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_dialog_p3);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pinEditText = (EditText) dialog.findViewById(R.id.et_pin);
            stateEditText = (EditText) dialog.findViewById(R.id.et_state);
            cityEditText = (EditText) dialog.findViewById(R.id.et_city);
            areaEditText = (EditText) dialog.findViewById(R.id.et_area);
            doorNoEditText = (EditText) dialog.findViewById(R.id.et_doorno);
            streetEditText = (EditText) dialog.findViewById(R.id.et_street);
            localityEditText = (EditText) dialog.findViewById(R.id.et_locality);
            landmarkEditText = (EditText) dialog.findViewById(R.id.et_landmark);
            // Restores the values saved by the proceed handler, so reopening the dialog shows what
            // was last submitted; the keys, including temp_cityY, must match the ones written
            // there and read by update_profile1.
            pinEditText.setText(baseActivity.get_spdata(context, "temp_pin"));
            stateEditText.setText(baseActivity.get_spdata(context, "temp_state"));
            cityEditText.setText(baseActivity.get_spdata(context, "temp_cityY"));
            areaEditText.setText(baseActivity.get_spdata(context, "temp_area"));
            doorNoEditText.setText(baseActivity.get_spdata(context, "temp_doorno"));
            streetEditText.setText(baseActivity.get_spdata(context, "temp_street"));
            localityEditText.setText(baseActivity.get_spdata(context, "temp_locality"));
            landmarkEditText.setText(baseActivity.get_spdata(context, "temp_landmark"));
            TextView tv_proceed = (TextView) dialog.findViewById(R.id.tv_proceed3);
            // p_status3 becomes "1" only after update_profile1 gets the 0X1 status; after that the
            // button reads Next and proceed skips the upload.
            if (baseActivity.get_spdata(context, "p_status3").equals("1")) {
                tv_proceed.setText("Next");
            }
            tv_proceed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // PIN must be exactly 6 characters, and state, city, door number, locality and
                    // landmark must be non-empty; area and street may be blank.
                    if (pinEditText.length() == 6 && stateEditText.length() > 0 && cityEditText.length() > 0 && doorNoEditText.length() > 0 && localityEditText.length() > 0 && landmarkEditText.length() > 0) {
                        // Step already recorded: advance without re-uploading. The context is cast
                        // to Profile, so this branch needs showDialog to have been given a
                        // Profile.
                        if (baseActivity.get_spdata(Dialog_p3.this.context, "p_status3").equals("1")) {
                            ((Profile) Dialog_p3.this.context).open_next_page();
                            dialog.cancel();
                        } else {
                            // Saved before the upload because update_profile1 reads the values
                            // back from these keys, not from the views.
                            baseActivity.add_spdata(Dialog_p3.this.context, "temp_pin", pinEditText.getText().toString());
                            baseActivity.add_spdata(Dialog_p3.this.context, "temp_state", stateEditText.getText().toString());
                            baseActivity.add_spdata(Dialog_p3.this.context, "temp_cityY", cityEditText.getText().toString());
                            baseActivity.add_spdata(Dialog_p3.this.context, "temp_area", areaEditText.getText().toString());
                            baseActivity.add_spdata(Dialog_p3.this.context, "temp_doorno", doorNoEditText.getText().toString());
                            baseActivity.add_spdata(Dialog_p3.this.context, "temp_street", streetEditText.getText().toString());
                            baseActivity.add_spdata(Dialog_p3.this.context, "temp_locality", localityEditText.getText().toString());
                            baseActivity.add_spdata(Dialog_p3.this.context, "temp_landmark", landmarkEditText.getText().toString());
                            update_profile1(Main_url.urll+"ThirdStepUpdate_Profile");
                        }
                    } else {
                        // Each check runs on its own so every failing field shows its error at
                        // once, e.g. a 5-digit PIN and an empty city both get marked.
                        if (pinEditText.length() != 6) {
                            pinEditText.setError("Invalid PIN");
                        }
                        if (stateEditText.length() == 0) {
                            stateEditText.setError("Fill State");
                        }
                        if (cityEditText.length() == 0) {
                            cityEditText.setError("Fill City");
                        }
                        if (doorNoEditText.length() == 0) {
                            doorNoEditText.setError("Fill Details");
                        }
                        if (localityEditText.length() == 0) {
                            localityEditText.setError("Fill Locality");
                        }
                        if (landmarkEditText.length() == 0) {
                            landmarkEditText.setError("Fill Landmark");
                        }
                    }
                }
            });

            // Tapping this view closes the dialog without saving or uploading anything.
            dialog.findViewById(R.id.viewwww).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            dialog.show();
            // Window attributes are changed after show(); a dimAmount of 0 with FLAG_DIM_BEHIND
            // leaves the content behind undimmed.
            WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();
            layout.dimAmount = 0f;
            dialog.getWindow().setAttributes(layout);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // Added after the prefill setText calls, so a restored six-digit PIN does not trigger
            // a lookup; only later edits do.
            pinEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // a complete PIN looks up its city and state
                    if (cs.length() == 6) {
                        // Fires on every change that leaves exactly six characters, e.g. replacing
                        // one digit of a full PIN sends another request.
                        get_city_state();
                    }
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a long snackbar anchored to the dialog's content view; it needs dialog and context
     * from showDialog.
     */
    public void show_snakebar(final String message) {
        Snackbar snackbar = Snackbar.make(dialog.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        // The action listener is empty; Snackbar dismisses itself when its action is tapped, so
        // CLOSE only hides the message.
        snackbar.setAction("CLOSE", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        snackbar.setActionTextColor(context.getResources().getColor(android.R.color.holo_red_light));
        snackbar.show();
    }

    /**
     * Uploads the address step: on a worker thread it posts identity, session and the eight saved
     * address values to url, then applies the reply on the main thread.
     */
    public void update_profile1(final String url) {
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
                    // EmployeeId is sent from the stored mobile value and s_key from session_id;
                    // the address fields come from the temp_ keys written just before this call.
                    nameValuePairs.add(new BasicNameValuePair("EmployeeId", baseActivity.get_spdata(context, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(context, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("Zip", baseActivity.get_spdata(context, "temp_pin")));
                    nameValuePairs.add(new BasicNameValuePair("State", baseActivity.get_spdata(context, "temp_state")));
                    nameValuePairs.add(new BasicNameValuePair("City", baseActivity.get_spdata(context, "temp_cityY")));
                    nameValuePairs.add(new BasicNameValuePair("Area", baseActivity.get_spdata(context, "temp_area")));
                    nameValuePairs.add(new BasicNameValuePair("DoorNo", baseActivity.get_spdata(context, "temp_doorno")));
                    nameValuePairs.add(new BasicNameValuePair("Street", baseActivity.get_spdata(context, "temp_street")));
                    nameValuePairs.add(new BasicNameValuePair("Locality", baseActivity.get_spdata(context, "temp_locality")));
                    nameValuePairs.add(new BasicNameValuePair("Landmark", baseActivity.get_spdata(context, "temp_landmark")));

                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String response = httpclient.execute(httppost, new BasicResponseHandler());
                    System.out.println("Response : " + response);

                    try {
                        // Wrapped as in get_city_state; here the text is read from the message
                        // key, not XCNF2.
                        response = "[" + response + "]";
                        JSONArray jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            statusCode = jsonObject.getString("XCNF1");
                            responseMessage = jsonObject.getString("message");
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    Looper mainLooper = Looper.getMainLooper();
                    new Handler(mainLooper).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                // Step 3 is recorded first, so the check below depends only on
                                // steps 1, 4 and 5; p_status2 is not consulted.
                                baseActivity.add_spdata(context, "p_status3", "1");
                                if (baseActivity.get_spdata(context, "p_status1").equals("1") && baseActivity.get_spdata(context, "p_status3").equals("1") && baseActivity.get_spdata(context, "p_status4").equals("1") && baseActivity.get_spdata(context, "p_status5").equals("1")) {
                                    // All checked steps done: profile_status becomes Y and a
                                    // success alert opens whose OK button goes to the home page;
                                    // this dialog is not cancelled here.
                                    baseActivity.add_spdata(context, "profile_status", "Y");
                                    showAlertDialog(context, "Success!!", responseMessage, true);
                                } else {
                                    ((Profile) context).open_next_page();
                                    dialog.cancel();
                                }
                            } else {
                                // The server message is passed to Connection_dialog's
                                // showAlertDialog with status false; this dialog stays open with
                                // its fields for another try.
                                new Connection_dialog().showAlertDialog(context, "Oops!!", responseMessage, false);
                            }
                        }
                    });
                } catch (final Exception e) {
                    Looper mainLooper = Looper.getMainLooper();
                    new Handler(mainLooper).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            // Network, HTTP-status and parse failures all end here with the
                            // exception message.
                            new Connection_dialog().showAlertDialog(context, "Error", e.getMessage(), false);
                        }
                    });
                } finally {
                    // Releases the client's connections on every path once the request and parsing
                    // are done.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
}
