/*
 * Runs the fourth step of a multi-step profile flow as a slide-in dialog that shows a profile
 * image and an Aadhar image, using values read from shared-preference keys through
 * BaseActivity.get_spdata. Taps on the images either open a full view or ask the hosting Profile
 * activity to capture or pick an image, depending on profile_status, utype and granted
 * permissions. showDialog must run first, because it sets the context, dialog and progressDialog
 * that show_snakebar and update_profile1 use. update_profile1 posts the stored values on a worker
 * thread, reads the JSON reply, and then returns to the main thread to mark the step done and
 * either show a success alert or move Profile to its next page.
 */
package welberia.salaryconnect.dialoges;

import welberia.salaryconnect.constants.Main_url;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.Profile;
import welberia.salaryconnect.activities.common.Profile_image;
import welberia.salaryconnect.constants.Open_home_page;
import welberia.salaryconnect.utils.CircleTransform_new;

import com.bumptech.glide.Glide;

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
 * The context handed in must be a Profile activity, because the listeners cast it to Profile to
 * open the camera, pick images, request permissions and advance pages.
 */
public class Dialog_p4 {
    /**
     * Set by showDialog and read later by the listeners, show_snakebar and update_profile1.
     */
    Context context;
    Dialog dialog;
    /**
     * Written by the worker thread in update_profile1 and read afterwards by the runnable it posts
     * to the main thread; both are reset to null before each parse.
     */
    String resultCode, resultMessage;
    ProgressDialog progressDialog;
    /**
     * Used only as a helper for get_spdata and add_spdata, which read and write stored key/value
     * pairs for the given context.
     */
    BaseActivity baseActivity = new BaseActivity();

    public ImageView iv_profile_image, iv_aadhar;
    LinearLayout aadharLayout, cameraLayout;
    TextView aadharLabel;


    /**
     * Passed to Profile.checkPermissions_location on API 23 and above when the needed permission
     * is missing; the camera set adds CAMERA to the two storage permissions.
     */
    String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    String[] cameraPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * Shows a result alert whose icon depends on state: the success icon when true, the error icon
     * otherwise. Any exception thrown while building the alert is caught and ignored, so in that
     * case no alert appears.
     */
    public void showAlertDialog(final Context context, String heading, String content, Boolean state) {
        try {
            final Dialog mDialog_alert = new Dialog(context);
            mDialog_alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog_alert.setContentView(R.layout.dialog_alert);
            mDialog_alert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            ImageView iv_icon = (ImageView) mDialog_alert.findViewById(R.id.iv_alert);
            TextView tv_heading = (TextView) mDialog_alert.findViewById(R.id.tv_heading);
            TextView tv_content = (TextView) mDialog_alert.findViewById(R.id.tv_message);
            tv_heading.setText(heading);
            tv_content.setText(content);

            TextView tv_ok = (TextView) mDialog_alert.findViewById(R.id.tv_ok);

            if (state)
                iv_icon.setImageResource(R.drawable.icon_successful);
            else
                iv_icon.setImageResource(R.drawable.icon_error);

            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK opens the home page first and then cancels the alert, so it leaves the
                    // profile flow instead of going back to the dialog.
                    new Open_home_page().open_home_page(context);
                    mDialog_alert.cancel();
                }
            });
            mDialog_alert.show();
        } catch (Exception e) {

        }
    }

    public void showDialog(Context context) {
        try {
            this.context = context;
            // Created here, so update_profile1 can only show progress after showDialog has run.
            progressDialog = new ProgressDialog(this.context);
            dialog = new Dialog(this.context, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_dialog_p4);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            iv_profile_image = (ImageView) dialog.findViewById(R.id.iv_profile_image);
            iv_aadhar = (ImageView) dialog.findViewById(R.id.iv_aadhar);

            aadharLayout = (LinearLayout) dialog.findViewById(R.id.ll_aadhar);

            aadharLabel = (TextView) dialog.findViewById(R.id.tv_aadhar);

            cameraLayout = (LinearLayout) dialog.findViewById(R.id.ll_cameraaaa);
            // For utype B or D, the camera area is hidden unless step four is already marked "1".
            // The comparison ignores case.
            if (baseActivity.get_spdata(context, "utype").equalsIgnoreCase("B") || baseActivity.get_spdata(context, "utype").equalsIgnoreCase("D")) {
                if (baseActivity.get_spdata(context, "p_status4").equals("1")) {
                } else {
                    // Setting width and height to zero on the existing layout params collapses the
                    // view without removing it. The change takes effect at the first layout, which
                    // happens when the dialog is shown.
                    cameraLayout.getLayoutParams().width = 0;
                    cameraLayout.getLayoutParams().height = 0;
                }
            }

            // Tapping the view with id viewwww simply dismisses the dialog.
            dialog.findViewById(R.id.viewwww).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            // The dialog is shown before the click listeners and images are attached. They still
            // apply because they are set on the same view objects.
            dialog.show();


            /** Profile - Image **/
            iv_profile_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Once profile_status is "Y", which update_profile1 sets after every checked
                    // step is done, a tap only opens the stored image URL in Profile_image rather
                    // than replacing it.
                    if (baseActivity.get_spdata(context, "profile_status").equals("Y")) {
                        Intent intent = new Intent(context, Profile_image.class);
                        intent.putExtra("imglink", baseActivity.get_spdata(context, "temp_profileURL"));
                        intent.putExtra("heading", "Profile Picture");
                        context.startActivity(intent);
                    } else {
                        // For utype B or D, tapping the profile image does nothing until the
                        // profile is complete.
                        if (baseActivity.get_spdata(context, "utype").equalsIgnoreCase("B") || baseActivity.get_spdata(context, "utype").equalsIgnoreCase("D"))
                        {

                        }
                        else {

                            // The permission is checked through the PackageManager for this
                            // package. When it is granted, Profile opens the camera and this
                            // dialog closes so the activity can handle the captured image.
                            if (context.getPackageManager().checkPermission(Manifest.permission.CAMERA, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                                ((Profile) context).open_camera("Profile");
                                dialog.cancel();
                            } else {
                                // Only API 23 and above can request permissions at runtime. On
                                // older versions permissions are fixed at install, so the user
                                // just gets an alert.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    ((Profile) context).checkPermissions_location(cameraPermissions);
                                } else
                                    new Connection_dialog().showAlertDialog(context, "Oops!!", "Please approve camera request", false);
                            }
                        }
                    }
                }
            });

            /** Profile - Aadhar **/
            aadharLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (baseActivity.get_spdata(context, "profile_status").equals("Y")) {
                        Intent intent = new Intent(context, Profile_image.class);
                        intent.putExtra("imglink", baseActivity.get_spdata(context, "temp_aadharURL"));
                        intent.putExtra("heading", "Id-Proof");
                        context.startActivity(intent);
                    } else {

                        // The Aadhar image is picked from storage, so only READ_EXTERNAL_STORAGE
                        // is checked here. If it is missing, the storage set is requested.
                        if (context.getPackageManager().checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                            ((Profile) context).selectImage("Aadhar");
                            dialog.cancel();
                        } else {
                            if (Build.VERSION.SDK_INT >= 23) {
                                ((Profile) context).checkPermissions_location(storagePermissions);
                            } else
                                new Connection_dialog().showAlertDialog(context, "Oops!!", "Please approve camera request", false);
                        }
                    }
                }
            });

            TextView proceedButton = (TextView) dialog.findViewById(R.id.tv_proceed4);

            // When step four is already done, the button reads "Next" and a tap only advances the
            // flow without resubmitting.
            if (baseActivity.get_spdata(context, "p_status4").equals("1")) {
                proceedButton.setText("Next");
            }
            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Example: with utype "B", p_status4 "0" and a non-empty temp_aadhar, the step
                    // is submitted. With an empty temp_aadhar, a snackbar asks for the image.
                    // Other user types need both temp_profile and temp_aadhar before submitting.
                    if (baseActivity.get_spdata(context, "p_status4").equals("1")) {
                        ((Profile) context).open_next_page();
                        dialog.cancel();
                    } else if (baseActivity.get_spdata(context, "utype").equalsIgnoreCase("B") || baseActivity.get_spdata(context, "utype").equalsIgnoreCase("D")) {
                        if (!baseActivity.get_spdata(context, "temp_aadhar").equals("")) {
                           update_profile1(Main_url.urll+"FourthStepUpdate_Profile");
                        } else {
                            if (baseActivity.get_spdata(context, "temp_aadhar").equals(""))
                                show_snakebar("Add aadhar image");

                        }
                    } else if (!baseActivity.get_spdata(context, "temp_profile").equals("") && !baseActivity.get_spdata(context, "temp_aadhar").equals("")) {

                        update_profile1(Main_url.urll+"FourthStepUpdate_Profile");
                    } else {
                        // The two checks run independently, so a message is shown for each image
                        // that is missing.
                        if (baseActivity.get_spdata(context, "temp_profile").equals(""))
                            show_snakebar("Add profile image");

                        if (baseActivity.get_spdata(context, "temp_aadhar").equals(""))
                            show_snakebar("Add aadhar image");
                    }
                }
            });

            //Profile Pic
            if (!baseActivity.get_spdata(context, "temp_profileURL").equalsIgnoreCase("") && !baseActivity.get_spdata(context, "temp_profileURL").equalsIgnoreCase("null"))
                Glide.with(context).load(baseActivity.get_spdata(context, "temp_profileURL")).asBitmap().thumbnail(0.3f).error(R.drawable.stub)
                        .transform(new CircleTransform_new(context)).into(iv_profile_image);
            else if (!baseActivity.get_spdata(context, "temp_profile").equalsIgnoreCase("")) {
                byte[] decodedString = Base64.decode(baseActivity.get_spdata(context, "temp_profile").getBytes(), Base64.DEFAULT);
                Glide.with(context).load(decodedString).asBitmap().thumbnail(0.3f).error(R.drawable.stub)
                        .transform(new CircleTransform_new(context)).into(iv_profile_image);
            }

            //Aadhar Pic
            if (!baseActivity.get_spdata(context, "temp_aadharURL").equalsIgnoreCase("") && !baseActivity.get_spdata(context, "temp_aadharURL").equalsIgnoreCase("null"))
                Glide.with(context).load(baseActivity.get_spdata(context, "temp_aadharURL")).asBitmap().error(R.drawable.stub).into(iv_aadhar);
            else if (!baseActivity.get_spdata(context, "temp_aadhar").equalsIgnoreCase("")) {
                byte[] decodedString = Base64.decode(baseActivity.get_spdata(context, "temp_aadhar").getBytes(), Base64.DEFAULT);
                Glide.with(context).load(decodedString).asBitmap().thumbnail(0.3f).error(R.drawable.stub)
                        .transform(new CircleTransform_new(context)).into(iv_aadhar);
            }

            // remove background shader
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // Keeping FLAG_DIM_BEHIND but with a dim amount of 0 leaves the screen behind the
            // dialog undarkened.
            params.dimAmount = 0.0f;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        } catch (Exception e) {

        }
    }

    /**
     * The snackbar is anchored to the dialog's content view, so it needs showDialog to have run
     * first. The CLOSE action has an empty listener and exists only to offer a button; Snackbar
     * dismisses itself when the action is tapped.
     */
    public void show_snakebar(String message) {
        Snackbar.make(dialog.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).
                setAction("CLOSE", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }).
                setActionTextColor(context.getResources().getColor(android.R.color.holo_red_light)).show();
    }

    // UPDATE - RETAILER PROFILE
    public void update_profile1(final String url) {
        // The progress dialog is shown on the calling thread before the network work starts on a
        // new thread.
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {

                // A new client is made for each call, and the finally block shuts it down.
                HttpClient httpClient = new DefaultHttpClient();
                try {

                    HttpPost httpPost = new HttpPost(url);

                    // Six form fields are sent: EmployeeId taken from "mobile", s_key from
                    // session_id, the name, both Base64 images as ImagePath and IdProof, and
                    // utype.
                    List<NameValuePair> params = new ArrayList<NameValuePair>(6);
                    params.add(new BasicNameValuePair("EmployeeId", baseActivity.get_spdata(context, "mobile")));
                    params.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(context, "session_id")));
                    params.add(new BasicNameValuePair("RetailerName", baseActivity.get_spdata(context, "temp_name")));
                    params.add(new BasicNameValuePair("ImagePath", baseActivity.get_spdata(context, "temp_profile")));
                    params.add(new BasicNameValuePair("IdProof", baseActivity.get_spdata(context, "temp_aadhar")));
                    params.add(new BasicNameValuePair("utype", baseActivity.get_spdata(context, "utype")));

                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                    // BasicResponseHandler returns the body as a string and throws for a status of
                    // 300 or above, so that case goes to the outer catch.
                    String responseBody = httpClient.execute(httpPost, new BasicResponseHandler());

                    System.out.println("Response : " + responseBody);

                    resultCode = null;
                    resultMessage = null;
                    try {

                        // The reply is wrapped in brackets so that a single JSON object parses as
                        // a one-element array. Example: {"XCNF1":"0X1","message":"Saved"} becomes
                        // resultCode "0X1" and resultMessage "Saved". If the array had several
                        // elements, the last one would win.
                        String final_data = "[" + responseBody + "]";
                        JSONArray jsonarr = new JSONArray(final_data);

                        for (int i = 0; i < jsonarr.length(); i++) {
                            JSONObject jsonObj = (JSONObject) jsonarr.get(i);
                            resultCode = jsonObj.getString("XCNF1");
                            resultMessage = jsonObj.getString("message");
                        }
                    } catch (Exception e) {
                        throw e;
                    }

                    // Dialogs and views must be touched on the main thread, so the result is
                    // handled in a runnable posted to the main looper.
                    android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        public void run() {
                            progressDialog.cancel();
                            // p_status4 is set to "1" before the check, so the check counts this
                            // step. Example: with p_status1, p_status3 and p_status5 all "1",
                            // profile_status becomes "Y" and a success alert shows. Otherwise,
                            // Profile opens its next page and this dialog closes. p_status2 is not
                            // checked.
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                baseActivity.add_spdata(context, "p_status4", "1");

                                if (baseActivity.get_spdata(context, "p_status1").equals("1") && baseActivity.get_spdata(context, "p_status3").equals("1") && baseActivity.get_spdata(context, "p_status4").equals("1") && baseActivity.get_spdata(context, "p_status5").equals("1")) {
                                    baseActivity.add_spdata(context, "profile_status", "Y");
                                    showAlertDialog(context, "Success!!", resultMessage, true);
                                } else {
                                    ((Profile) context).open_next_page();
                                    dialog.cancel();
                                }
                            } else
                                new Connection_dialog().showAlertDialog(context, "Oops!!", resultMessage, false);
                        }
                    });
                } catch (final Exception e) {
                    // Network, status and JSON failures all land here. The exception's own message
                    // is shown in an error alert on the main thread, and the exception is final so
                    // the runnable can use it.
                    android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        public void run() {
                            progressDialog.cancel();
                            new Connection_dialog().showAlertDialog(context, "Error", e.getMessage(), false);
                        }
                    });
                } finally {
                    // Runs after both success and failure, releasing the connections held by this
                    // call's client.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
}
