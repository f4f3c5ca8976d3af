/*
 * Verifies the one-time code the user types, or that gets auto-filled, and on success stores the
 * returned session and profile data before opening the home screen. The submit button triggers
 * displayFirebaseRegId, which gets the push token and then calls method_for_match_otp. That method
 * posts the number, code and token on a background thread, parses the reply into fields, and
 * returns to the UI thread to save them or show the server's error. A Handler loop started in
 * onCreate checks the secure store each second for a code placed there elsewhere, and onDestroy
 * stops it.
 */
package welberia.salaryconnect.activities.common;

import welberia.salaryconnect.constants.Main_url;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.constants.Open_home_page;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;

import com.github.rtoshiro.secure.SecureSharedPreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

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

public class Enter_otp extends AppCompatActivity {

    /**
     * Filled by the background parse and read on the UI thread afterwards. They keep their
     * previous values if a reply omits them or parsing stops part way.
     */
    String statusCode, errorMessage, imagePath, sessionId, retailerName, circleName, userType, profileUpdate, firstStep, thirdStep, fourthStep, fifthStep, fosMobile, weekOff;
    ProgressBar progressBar;
    EditText otpInput;
    SharedPreferences prefs;
    TextView submitButton, welcomeText;
    CShowProgress progress;
    /**
     * Plain instance used only to reach BaseActivity's preference helpers; it is never started as
     * an activity.
     */
    BaseActivity activity = new BaseActivity();
    /**
     * Push token sent as DeviceId. It starts as "0" and is replaced in displayFirebaseRegId before
     * each request.
     */
    String deviceId = "0";
    /**
     * Held in a field so onDestroy can cancel the polling loop.
     */
    Handler otpHandler;

    /**
     * Must run before method_for_match_otp, which it calls at the end, because the request sends
     * deviceId. The value read from the ah_firebase preferences is then replaced by the
     * FirebaseInstanceId token, so the token is what gets sent.
     */
    private void displayFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", 0);
        String regId = pref.getString("regId", null);
        if (!TextUtils.isEmpty(regId)) {
            deviceId = regId;
        } else {
            deviceId = "0";
        }

        FirebaseMessaging.getInstance().subscribeToTopic("news");

        // getToken may return null if no token has been issued yet.
        deviceId = FirebaseInstanceId.getInstance().getToken();
        method_for_match_otp();
    }
    /**
     * Reads from the encrypted preferences with an empty-string default, so callers can compare
     * the result without a null check.
     */
    public static String get_spdata(Context c, String s) {
        SecureSharedPreferences sharedPreferences = new SecureSharedPreferences(c);
        return sharedPreferences.getString(s, "");
    }

    /**
     * Stores one string in the encrypted preferences. It is called on the UI thread after a
     * successful match.
     */
    public void add_spdata(Context c, String s, String d) {
        SecureSharedPreferences sharedPreferences = new SecureSharedPreferences(c);
        sharedPreferences.edit().putString(s, d).apply();
    }
    /**
     * Reads otpInput and the Intent on a worker thread, then switches back to the UI thread for
     * every view change.
     */
    public void method_for_match_otp() {
        progress.showProgress(Enter_otp.this);
        new Thread(new Runnable() {

            public void run() {
                HttpClient client = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(Main_url.urll+"elasuntara");
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>(4);
                    // The number comes from the extra that launched this screen.
                    pairs.add(new BasicNameValuePair("xxx", getIntent().getStringExtra("number")));
                    pairs.add(new BasicNameValuePair("otp", otpInput.getText().toString()));
                    pairs.add(new BasicNameValuePair("DeviceId", deviceId));
                    pairs.add(new BasicNameValuePair("DeviceType", "Android"));
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs);
                    httppost.setEntity(entity);
                    ResponseHandler<String> handler = new BasicResponseHandler();
                    // A non-2xx reply makes BasicResponseHandler throw, which lands in the outer
                    // catch and shows a network error toast.
                    String responsed = client.execute(httppost, handler);


                    try {
                        // Wraps the single reply object in brackets so it parses as a one-element
                        // array. For example, {"XCNF1":"0X1",...} becomes [{...}] with length 1.
                        JSONArray jsonArray = new JSONArray("[" + responsed + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                            statusCode = jsonObj.getString("XCNF1");
                            errorMessage = jsonObj.getString("XCNF2");
                            if (statusCode.equalsIgnoreCase("0X1")) {

                                sessionId = jsonObj.getString("q1");
                                try {
                                    // If User_Detail holds several entries, each overwrites the
                                    // same fields, so the last one wins.
                                    JSONArray jsonArray1 = new JSONArray(jsonObj.getString("User_Detail"));
                                    for (int j = 0; j < jsonArray1.length(); j++) {
                                        JSONObject jsonObj1 = (JSONObject) jsonArray1.get(j);

                                        retailerName = jsonObj1.getString("RetailerName");
                                        circleName = jsonObj1.getString("circlename");
                                        userType = jsonObj1.getString("utype");
                                        imagePath = jsonObj1.getString("imagepath");
                                        weekOff = jsonObj1.getString("OfficeWeeklyOff");
                                        // Type B users take their contact number from TMNo, and
                                        // all others from RMNo.
                                        if (userType.equalsIgnoreCase("B")) {
                                            fosMobile = jsonObj1.getString("TMNo");
                                        } else {
                                            fosMobile = jsonObj1.getString("RMNo");
                                        }
                                        profileUpdate = jsonObj1.getString("isprofileupdate");

                                        firstStep = jsonObj1.getString("FirstStep");
                                        thirdStep = jsonObj1.getString("ThirdStep");
                                        fourthStep = jsonObj1.getString("FourthStep");
                                        fifthStep = jsonObj1.getString("FifthStep");

                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {

                    }


                    // Preference writes and navigation happen here, on the UI thread, after
                    // parsing ends.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progress.hideProgress();
                            if ("0X1".equalsIgnoreCase(statusCode)) {
                                add_spdata(getApplicationContext(), "retailername0", retailerName);
                                add_spdata(getApplicationContext(), "gotohome1", "no");
                                add_spdata(getApplicationContext(), "session_id", sessionId);
                                add_spdata(getApplicationContext(), "circlename", circleName);
                                add_spdata(getApplicationContext(), "imagepath", imagePath);
                                add_spdata(getApplicationContext(), "mobile", getIntent().getStringExtra("number"));
                                // The entered code itself is saved under rn.
                                add_spdata(getApplicationContext(), "rn", otpInput.getText().toString());
                                add_spdata(getApplicationContext(), "utype", userType);
                                add_spdata(getApplicationContext(), "weekoff", weekOff);
                                add_spdata(getApplicationContext(), "fostmmobile", fosMobile);
                                add_spdata(getApplicationContext(), "profile_status", profileUpdate);
                                // Copies the name by reading back the retailername0 key saved
                                // above.
                                add_spdata(getApplicationContext(), "retailername", get_spdata(getApplicationContext(), "retailername0"));
                                add_spdata(getApplicationContext(), "p_status1", firstStep);
                                add_spdata(getApplicationContext(), "p_status3",thirdStep);
                                add_spdata(getApplicationContext(), "p_status4", fourthStep);
                                add_spdata(getApplicationContext(), "p_status5",fifthStep);
                                add_spdata(getApplicationContext(), "temp_name", retailerName);

                                // Overwrites the profile_status saved from the server. It becomes
                                // "Y" only when all four step flags equal "1"; for example, steps
                                // 1,1,0,1 give "N".
                                if (activity.get_spdata(getApplicationContext(), "p_status1").equals("1")) {
                                    if (activity.get_spdata(getApplicationContext(), "p_status3").equals("1")) {
                                        if (activity.get_spdata(getApplicationContext(), "p_status4").equals("1")) {
                                            if (activity.get_spdata(getApplicationContext(), "p_status5").equals("1")) {
                                                activity.add_spdata(getApplicationContext(), "profile_status", "Y");
                                            } else {
                                                activity.add_spdata(getApplicationContext(), "profile_status", "N");
                                            }
                                        } else {
                                            activity.add_spdata(getApplicationContext(), "profile_status", "N");
                                        }
                                    } else {
                                        activity.add_spdata(getApplicationContext(), "profile_status", "N");
                                    }
                                } else {
                                    activity.add_spdata(getApplicationContext(), "profile_status", "N");
                                }
                                // Opens the home page only after all the values above have been
                                // written.
                                new Open_home_page().open_home_page(Enter_otp.this);
                            } else {
                                // On a failed match the server's message appears as an error on
                                // the input, and the user stays on this screen.
                                otpInput.setError(errorMessage);
                            }
                        }
                    });


                } catch (Exception e) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progress.hideProgress();
                            Toast.makeText(Enter_otp.this, "Network Error", Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Releases the client's connections after both success and failure.
                    client.getConnectionManager().shutdown();
                }

            }

        }).start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_otp);
        prefs = getApplicationContext().getSharedPreferences("login", 0);
        progress = new CShowProgress();
        progressBar = (ProgressBar) findViewById(R.id.pb_otp);
        otpInput = (EditText) findViewById(R.id.et_otp);
        submitButton = (TextView) findViewById(R.id.tv_submit);
        welcomeText = (TextView) findViewById(R.id.tv_number);
        welcomeText.setText("Welcome :-" + getIntent().getStringExtra("number"));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Empty input is rejected locally, and any non-empty code of any length goes to
                // the server.
                if (otpInput.getText().toString().length() > 0) {
                    displayFirebaseRegId();
                } else {
                    otpInput.setError("Enter OTP");
                }
            }
        });
        otpInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    // Hides the spinner as soon as anything is typed.
                    progressBar.setVisibility(View.INVISIBLE);
                }
                // At exactly four characters the keyboard is dismissed, but the code is not
                // submitted automatically.
                if (s.length() == 4) {
                    InputMethodManager imgr = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imgr.hideSoftInputFromWindow(otpInput.getWindowToken(), 0);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                            int count) {

            }
        });
        // Polls every second for an OTP stored elsewhere and fills it in
        final Handler handler = new Handler();
        otpHandler = handler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only fills an empty input, so a code the user is typing is never replaced.
                if (otpInput.length() == 0) {
                    if (!get_spdata(getApplicationContext(), "otp").equalsIgnoreCase("")) {
                        otpInput.setText(get_spdata(getApplicationContext(), "otp"));
                        // Clears the stored code after use, so the same code is not filled in
                        // again on a later tick.
                        activity.add_spdata(getApplicationContext(), "otp", "");
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
                // Reschedules itself, so the loop keeps running until onDestroy removes it.
                handler.postDelayed(this, 1000);
            }
        }, 1000);

        // Shows the message passed by the previous screen in a dialog on arrival.
        new Connection_dialog().showAlertDialog(Enter_otp.this, "Success", getIntent().getStringExtra("msg"), true);
    }

    @Override
    protected void onDestroy() {
        if (otpHandler != null) {
            // Passing null removes every pending callback on this handler, ending the polling loop
            // so it stops touching views after the activity is gone.
            otpHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

}
