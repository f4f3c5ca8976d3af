/*
 * Lets the user register a family member's mobile number and relation, confirmed by a one-time
 * code. showDialog builds the form, prefilled from stored values, and its proceed button starts
 * generate_otp. generate_otp posts the number on a background thread, then on the main thread
 * either opens showDialog_otp or shows an alert. The code dialog hands the number, the relation
 * and the code to Profile.update_profile. showDialog must run first, because it sets context,
 * progressDialog, mobileInput and relationSpinner, which the later steps read.
 */
package welberia.salaryconnect.dialoges;

import welberia.salaryconnect.constants.Main_url;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.Profile;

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

public class Dialog_p5 {
    Context context;
    Dialog dialog;
    EditText mobileInput, otpInput;
    Spinner relationSpinner;
    ProgressDialog progressDialog;
    String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    String[] cameraPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Written by the background thread in generate_otp and read by the main-thread runnable it
     * posts. confirmMessage also becomes the text of the code dialog.
     */
    String confirmCode,confirmMessage;
    /**
     * Used here only as an accessor for stored key/value data through get_spdata.
     */
    BaseActivity baseActivity = new BaseActivity();
    /**
     * Default relation choices, replaced in showDialog when a relation is already stored.
     */
    String[] relations = {"Father", "Mother", "Wife", "Husband", "Sister", "Brother", "Other"};

    public void showDialog(Context context) {
        try {
            this.context = context;
            progressDialog = new ProgressDialog(this.context);
            dialog = new Dialog(this.context, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_dialog_p5);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            relationSpinner = (Spinner) dialog.findViewById(R.id.sp_relation);
            mobileInput = (EditText) dialog.findViewById(R.id.et_mobile);
            // Prefills the number last stored under temp_familyno.
            mobileInput.setText(baseActivity.get_spdata(context, "temp_familyno"));
            // A stored relation that is neither empty nor the literal text "null" narrows the
            // spinner to that one entry. For example, a stored "Sister" leaves only {"Sister"}.
            // The field is reassigned, so later calls on this instance keep the single entry.
            if (!baseActivity.get_spdata(context, "temp_relation").equalsIgnoreCase("") && !baseActivity.get_spdata(context, "temp_relation").equalsIgnoreCase("null")) {
                relations = new String[]{baseActivity.get_spdata(context, "temp_relation")};
            }

            ArrayAdapter aa = new ArrayAdapter(context, android.R.layout.simple_spinner_item, relations);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            relationSpinner.setAdapter(aa);

            // Tapping this view closes the form.
            dialog.findViewById(R.id.viewwww).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            dialog.show();



            TextView proceed = (TextView) dialog.findViewById(R.id.tv_proceed5);
            // When p_status5 is "1", proceed is hidden, so this dialog offers no way to request a
            // code.
            if (baseActivity.get_spdata(context,"p_status5").equals("1")) {
                proceed.setVisibility(View.GONE);
            }
            proceed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // length() counts characters, so exactly ten characters are needed. For
                    // example, 9 digits only sets an error on the field.
                    if (mobileInput.length() == 10) {
                        generate_otp(Main_url.urll+"UpdateFamilyNumber");
                    } else if (mobileInput.length() != 10) {
                        mobileInput.setError("Inavlid mobile no.");
                    }
                }
            });


            // A dim amount of 0 together with FLAG_DIM_BEHIND leaves the window behind visually
            // undimmed.
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.00f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } catch (Exception e) {
        }
    }

    /**
     * Reassigns the dialog field to the code dialog without closing the form dialog. The submit
     * handler still reads mobileInput and relationSpinner from that form, and the context must be
     * a Profile or the cast fails.
     */
    public void showDialog_otp(Context context) {
        try {
            this.context = context;
            dialog = new Dialog(this.context, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_match_otp);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            otpInput = (EditText) dialog.findViewById(R.id.et_otp);
            TextView confrmMsg = (TextView) dialog.findViewById(R.id.tv_message);
            TextView submit = (TextView) dialog.findViewById(R.id.tv_submit);
            // Shows the message returned by the most recent generate_otp call.
            confrmMsg.setText(confirmMessage);
            dialog.show();

            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a four-character code is passed on. Any other length marks the field
                    // invalid.
                    if (otpInput.length() == 4) {
                        ((Profile) Dialog_p5.this.context).update_profile(Main_url.urll+"UpdateFamilyNumberMatchOtp", mobileInput.getText().toString(), relationSpinner.getSelectedItem().toString(),otpInput.getText().toString());
                    } else {
                        otpInput.setError("Invalid OTP");
                    }

                }
            });
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.00f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } catch (Exception e) {
        }
    }

    /**
     * Anchors the snackbar to the content view of whichever dialog the dialog field currently
     * holds. The CLOSE action has no handler of its own.
     */
    public void show_snakebar(String msg) {
        Snackbar.make(dialog.findViewById(android.R.id.content), msg,
                Snackbar.LENGTH_LONG).setAction("CLOSE", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).setActionTextColor(context.getResources().getColor(android.R.color.holo_red_light)).show();
    }


    /**
     * The network call runs on a new thread. The progress dialog is shown first on the calling
     * thread and is cancelled on the main thread on every outcome.
     */
    public void generate_otp(final String url) {
        progressDialog.show();
        Thread logThread = new Thread(new Runnable() {
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> httppost = new ArrayList<NameValuePair>(4);
                    // Sends the user's own number, session key and circle from stored data,
                    // together with the family number typed in the form.
                    httppost.add(new BasicNameValuePair("MobileNo", baseActivity.get_spdata(context, "mobile")));
                    httppost.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(context, "session_id")));
                    httppost.add(new BasicNameValuePair("FamilyNumber", mobileInput.getText().toString()));
                    httppost.add(new BasicNameValuePair("CircleName", baseActivity.get_spdata(context, "circlename")));

                    httpPost.setEntity(new UrlEncodedFormEntity(httppost));
                    // BasicResponseHandler returns the body as a string and throws for error
                    // statuses, which sends control to the outer catch.
                    String valll = httpClient.execute(httpPost, new BasicResponseHandler());
                    System.out.println("Response : " + valll);
                    // Cleared first, so a result from an earlier call cannot carry over into this
                    // one.
                    confirmCode = null;
                    confirmMessage = null;
                    try {
                        // the response is a single JSON object; wrap it so it parses as an array
                        String req_values = "[" + valll + "]";
                        JSONArray array = new JSONArray(req_values);
                        // There is one element here, so the values from the last object are the
                        // ones kept.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = (JSONObject) array.get(i);
                            confirmCode = object.getString("XCNF1");
                            confirmMessage = object.getString("XCNF2");
                        }
                    } catch (Exception e) {
                        // A parse failure leaves a null code, so the user sees the exception's
                        // message in an alert.
                        confirmCode = null;
                        confirmMessage = e.getMessage();
                    }
                    // Dialogs may only be touched on the main thread, so the outcome is posted to
                    // the main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            progressDialog.cancel();
                            // Calling equalsIgnoreCase on the literal also handles a null code,
                            // which goes to the alert branch.
                            if ("0X1".equalsIgnoreCase(confirmCode)) {

                                showDialog_otp(context);

                            } else {
                                new Connection_dialog().showAlertDialog(context, "Oops!!", confirmMessage, false);
                            }
                        }
                    });

                } catch (final Exception cee) {
                    // Request or HTTP failures show the exception's own message as an error alert.
                    Handler handler = new Handler(
                            Looper.getMainLooper());

                    handler.post(new Runnable() {

                        public void run() {
                            progressDialog.cancel();
                            new Connection_dialog().showAlertDialog(context, "Error", cee.getMessage(), false);
                        }
                    });

                } finally {
                    // Runs on success and on failure, releasing the connections of this one-off
                    // client.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        logThread.start();
    }



}
