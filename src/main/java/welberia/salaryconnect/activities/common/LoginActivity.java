/*
 * Validates a 10-digit mobile number and asks the server to send an OTP for it. onCreate warns
 * when no connection is found, wires the button and the input watcher, and opens the home page
 * directly when a user type is already stored. A valid number triggers method_for_generate_otp,
 * which posts the number on a worker thread. Back on the UI thread, it either opens Enter_otp with
 * the number and the server message or shows that message as an error on the input.
 * showAlertDialog builds the simple OK dialog used for the connection warning.
 */
package welberia.salaryconnect.activities.common;

import welberia.salaryconnect.constants.Main_url;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.connection.ConnectionDetector;
import welberia.salaryconnect.constants.Open_home_page;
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

public class LoginActivity extends AppCompatActivity {

    TextView generateOtpButton;
    EditText mobileNumberInput;

    ConnectionDetector connectionDetector;

    // Process dialog
    CShowProgress progress;

    /**
     * These are written by the worker thread in method_for_generate_otp and read afterwards in its
     * runOnUiThread block.
     */
    String statusCode, statusMessage;

    private final static int PERMISSION_REQUEST_CODE = 1;

    /**
     * This matches only strings made entirely of digits, because String.matches tests the whole
     * input.
     */
    String numberPattern = "\\d+";
    Boolean internetConnected = false;
    String defaultCode = "0";

    /**
     * This is used only for its get_spdata preference lookup.
     */
    BaseActivity baseHelper = new BaseActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        connectionDetector = new ConnectionDetector(getApplicationContext());
        // The connection is checked once at start-up; the dialog warns but does not stop the rest
        // of onCreate, so the form is still set up.
        internetConnected = connectionDetector.isConnectingToInternet();
            if (internetConnected == false) {
                showAlertDialog(this, "No Internet Connection", "You don't have internet connection.", false);
            }

        progress = new CShowProgress();
        generateOtpButton = (TextView)findViewById(R.id.tv_generate_otp);
        mobileNumberInput = (EditText)findViewById(R.id.et_mobile_number);

        generateOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length is checked first and content second: "12345abcde" has ten characters but
                // fails the digit pattern, so it gets "Enter valid mobile number".
                if(mobileNumberInput.getText().toString().length() == 10){
                    if(mobileNumberInput.getText().toString().matches(numberPattern)){
                        method_for_generate_otp();
                    }else{
                        mobileNumberInput.setError("Enter valid mobile number");
                    }

                }else{
                    mobileNumberInput.setError("Enter 10 digit mobile number");
                }
            }
        });

        mobileNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The keyboard is hidden as soon as the text reaches ten characters.
                if(s.length()==10){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mobileNumberInput.getWindowToken(), 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // When a user type is already stored, the home page opens directly, after the views above
        // have been wired.
        if (!baseHelper.get_spdata(this, "utype").equalsIgnoreCase("")) {
            new Open_home_page().open_home_page(this);
        }
    }


    // For generate otp
    public void method_for_generate_otp() {
        // The progress dialog is shown on the UI thread before the worker starts, and both worker
        // outcomes hide it through runOnUiThread.
        progress.showProgress(this);
        new Thread(new Runnable()
        {
            public void run()
            {
                HttpClient client = new DefaultHttpClient();
                try{
                    HttpPost post = new HttpPost(Main_url.urll+"Send_OTP");
                    List<NameValuePair> pairs = null;
                        pairs = new ArrayList<NameValuePair>(1);
                        // The number is sent to the Send_OTP endpoint under the form key "xxx".
                        pairs.add(new BasicNameValuePair("xxx", mobileNumberInput.getText().toString()));
                    post.setEntity(new UrlEncodedFormEntity(pairs));
                    BasicResponseHandler handler = new BasicResponseHandler();
                    final String response = client.execute(post, handler);
                    System.out.println("Response : " + response);

                    // The values are reset before parsing, so a reply that does not parse leaves a
                    // null code and this default message, which then appears as the input's error.
                    statusCode = null;
                    statusMessage = "Invalid response from server";
                    try {
                        // Bracket wrapping lets a single JSON object reply parse as a one-element
                        // array.
                        JSONArray jArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jsonResponse = (JSONObject) jArray.get(i);
                            statusCode = jsonResponse.getString("XCNF1");
                            statusMessage = jsonResponse.getString("XCNF2");
                        }
                    } catch (Exception e) {
                        statusCode = null;
                    }

                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            progress.hideProgress();
                            // Putting the constant first allows for a null code. Any code other
                            // than "0X1" shows the server's message on the input instead of moving
                            // on.
                            if("0X1".equalsIgnoreCase(statusCode)){

                                Intent goToEnterOtp = new Intent(getApplicationContext(), Enter_otp.class);
                                goToEnterOtp.putExtra("number", mobileNumberInput.getText().toString());
                                goToEnterOtp.putExtra("msg", statusMessage);
                                startActivity(goToEnterOtp);
                                // finish removes the login screen from the back stack, so pressing
                                // Back from Enter_otp does not return here.
                                finish();
                            }else{
                                mobileNumberInput.setError(statusMessage);
                            }
                        }
                    });

                }catch (final Exception e)
                {
                    // Transport failures and response statuses of 300 or above land here; the
                    // toast appends the exception message to its text.
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            progress.hideProgress();
                            Toast.makeText(getApplicationContext(), "Network Errorr"+ e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }finally
                {
                    // This runs on every path and releases the client's connections.
                    client.getConnectionManager().shutdown();
                }
            }

        }).start();
    }





    /**
     * The status flag only picks the icon: true shows success and false shows fail. The OK button
     * has no action of its own beyond the dialog's default dismissal. Any exception while building
     * or showing the dialog is ignored, so onCreate carries on.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setIcon((status)?R.drawable.success:R.drawable.fail);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertDialog.show();
        }catch (Exception e){
        }
    }

}
