/*
 * Adds a shop for the signed-in user. The user enters a shop name and a 10-digit mobile number, or
 * picks a contact from the phone book to fill the number. On submit, the form is posted with
 * session values to the server on a background thread. The JSON reply decides between a success
 * dialog and an error dialog. Confirming the success dialog opens Add_distributor_timing with the
 * same name and number and closes this screen.
 */
package welberia.salaryconnect.activities.tm;

import welberia.salaryconnect.constants.Main_url;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.dialoges.Connection_dialog;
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

public class Add_distributor extends BaseActivity {


    /**
     * basicSalaryLayout is part of the shared layout and is shrunk to zero size in onCreate so
     * this screen does not show it.
     */
    LinearLayout basicSalaryLayout, addFosLayout;

    TextView titleText;
    ImageView phonebookButton;
    TextView nameLabel, mobileLabel, openTimeLabel, closeTimeLabel, workingHourLabel, addressLabel, submitButton, nearLabel;

    EditText nameEdit, mobileEdit;
    ImageView editIcon;
    /**
     * Shows a progress indicator when add_dst starts and hides it on the UI thread in both the
     * reply path and the error path.
     */
    CShowProgress progressHelper;
    /**
     * responseCode and responseMessage are written by the network thread and read in the
     * runOnUiThread callback that follows. resultCode is set to "0" only on a successful reply.
     */
    String responseCode, responseMessage, resultCode = "0";
    /**
     * The request code passed to requestPermissions, which onRequestPermissionsResult matches. It
     * shares the value 1 with the contact-pick request, but the two arrive in different callbacks.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    String[] requiredPermissions = {Manifest.permission.READ_CONTACTS};
    /**
     * Requests only the permissions not yet granted and returns false when it asks. It returns
     * true when every permission is already granted, when the array is empty, or when an exception
     * is swallowed.
     */
    private boolean checkPermissions_location(String[] permissions) {
        try {
            List<String> permissionsNeeded = new ArrayList<>();
            for (String p : permissions) {
                int result = ContextCompat.checkSelfPermission(this, p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(p);
                }
            }
            if (!permissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), PERMISSION_REQUEST_CODE);
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Posts the form to url on a new thread so the HTTP call stays off the UI thread. All dialog
     * and progress updates are sent back through runOnUiThread.
     */
    public void add_dst(final String url) {
        progressHelper.showProgress(Add_distributor.this);
        Thread networkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {

                    HttpPost method = new HttpPost(url);

                    // Five form fields: the user's mobile, session key and circle from stored
                    // preferences, then the typed number and the trimmed shop name.
                    List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(5);

                    urlParameters.add(new BasicNameValuePair("MobileNo", BaseActivity.get_spdata(Add_distributor.this, "mobile")));
                    urlParameters.add(new BasicNameValuePair("s_key", BaseActivity.get_spdata(Add_distributor.this, "session_id")));
                    urlParameters.add(new BasicNameValuePair("CircleName", BaseActivity.get_spdata(Add_distributor.this, "circlename")));
                    urlParameters.add(new BasicNameValuePair("DistributorMobileNo", mobileEdit.getText().toString()));
                    urlParameters.add(new BasicNameValuePair("RetailerName", nameEdit.getText().toString().trim()));

                    method.setEntity(new UrlEncodedFormEntity(urlParameters));

                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    // BasicResponseHandler returns the body as a string and throws for status
                    // codes of 300 or above. Those cases reach the outer catch and show the
                    // connectivity dialog.
                    String response = httpClient.execute(method, responseHandler);
                    System.out.println("Response : " + response);

                    // the service answers with a single JSON object
                    try {
                        // Wrapping the body in brackets lets a single object parse as a
                        // one-element array. The loop therefore runs once, and with more elements
                        // the last one would win.
                        JSONArray jsonArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            responseCode = jsonObject.getString("XCNF1");
                            responseMessage = jsonObject.getString("XCNF2");
                        }
                    } catch (Exception je) {
                        // If parsing fails, the exception text becomes the dialog message.
                        // responseCode keeps whatever value it held before, which is null before
                        // any reply.
                        Log.e("Add_distributor", "Invalid response: " + response, je);
                        responseMessage = je.getMessage();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressHelper.hideProgress();
                            // Only a code equal to "0X1", ignoring case, counts as success. Any
                            // other value, including null, shows the Connection_dialog error with
                            // the server's message.
                            if ("0X1".equalsIgnoreCase(responseCode)) {
                                resultCode = "0";
                                showAlertDialog(Add_distributor.this, "Success!!", responseMessage, true);
                            } else {

                                Connection_dialog condition = new Connection_dialog();
                                condition.showAlertDialog(Add_distributor.this, "Oops!!", responseMessage, false);
                            }
                        }

                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressHelper.hideProgress();
                            Connection_dialog condition = new Connection_dialog();
                            condition.showAlertDialog(Add_distributor.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    // Runs on both the success and failure paths, so each call's client is
                    // released after its single request.
                    httpClient.getConnectionManager().shutdown();
                }
            }


        });
        networkThread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 is the contact pick started by the phonebook button. data is assumed
            // non-null, and a cancelled pick fails inside the try and is only logged.
            case (1):
                Cursor c = null, pCur = null;
                try {
                    Uri contactData = data.getData();
                    c = getContentResolver().query(contactData, null, null, null, null);
                    if (c.getCount() > 0) {
                        if (c.moveToNext()) {

                            String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                            String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            Log.e("Names", name);
                            // HAS_PHONE_NUMBER is stored as a numeric string, so it is parsed
                            // before the comparison.
                            if (Integer.parseInt(c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                                pCur = getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                                // mobileEdit is set once per phone number, so for a contact with
                                // several numbers the last row returned is what stays in the
                                // field.
                                while (pCur.moveToNext()) {
                                    String phn = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                    // Spaces are removed, then only the last 10 characters are
                                    // kept. For example, "+91 98765 43210" becomes "+919876543210"
                                    // (13 characters) and then "9876543210". Other separators such
                                    // as dashes are left in place.
                                    phn = phn.replace(" ", "");
                                    // keep only the last 10 digits
                                    if (phn.length() > 10) {
                                        phn = phn.substring(phn.length() - 10);
                                        mobileEdit.setText(phn);
                                    } else {
                                        mobileEdit.setText(phn);
                                    }
                                }
                                pCur.close();
                            }

                        }
                    }
                    // The cursors are also closed in finally. That covers exit through an
                    // exception, and the null checks there keep it from failing when a query never
                    // ran.
                    c.close();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (pCur != null) pCur.close();
                    if (c != null) c.close();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's content is inflated into frameLayout and tv_head, both of which this
        // activity inherits from BaseActivity.
        getLayoutInflater().inflate(R.layout.activity_add_fos, frameLayout);
        tv_head.setText("Add Shop");
        progressHelper = new CShowProgress();
        nameLabel = (TextView) findViewById(R.id.tv_name);
        mobileLabel = (TextView) findViewById(R.id.tv_mobile);
        openTimeLabel = (TextView) findViewById(R.id.tv_opentime);
        closeTimeLabel = (TextView) findViewById(R.id.tv_closetime);
        workingHourLabel = (TextView) findViewById(R.id.tv_workinghour);
        addressLabel = (TextView) findViewById(R.id.tv_address);
        submitButton = (TextView) findViewById(R.id.tv_submit);
        basicSalaryLayout = (LinearLayout) findViewById(R.id.ll_basicsalary);
        basicSalaryLayout.getLayoutParams().height = 0;
        basicSalaryLayout.getLayoutParams().width = 0;
        nameEdit = (EditText) findViewById(R.id.et_name);
        mobileEdit = (EditText) findViewById(R.id.et_mobile);
        editIcon = (ImageView) findViewById(R.id.iv_edit);
        nearLabel = (TextView) findViewById(R.id.tv_near);
        nearLabel.setText("");
        addFosLayout = (LinearLayout) findViewById(R.id.ll_addfos);
        titleText = (TextView) findViewById(R.id.tv_hd);
        titleText.setText("Fill Shop Details");
        phonebookButton = (ImageView)findViewById(R.id.iv_phonebook);

        phonebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With permission, the contact picker opens for a result under code 1. Without it,
                // a request is made only on API 23 or later, and the user must tap the button
                // again after granting.
                if (getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 1);
                } else {
                    if (Build.VERSION.SDK_INT >= 23) {

                        checkPermissions_location(requiredPermissions);
                    }
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // length() counts characters, so the check is exactly 10 characters and not 10
                // digits. When both fields fail, both error markers are shown at once.
                if (nameEdit.length() > 0 && mobileEdit.length() == 10) {

                    String pathAddFos = Main_url.urll+"InsertDistributorByTM";
                    add_dst(pathAddFos);
                } else {
                    if (mobileEdit.length() != 10) {
                        mobileEdit.setError("Invalid mobile number");
                    }
                    if (nameEdit.length() == 0) {
                        nameEdit.setError("Add Shop name");
                    }

                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted, Now you can save image .");
                } else {
                    Log.e("value", "Permission Denied, You cannot save image.");
                }
                break;
        }
    }

    /**
     * Builds the untitled dialog used on success. status selects the success or error icon, and
     * the transparent window background lets the layout's own shape show. Any exception while
     * building it is swallowed, so no dialog appears in that case.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        try {
            final Dialog customerror = new Dialog(context);
            customerror.requestWindowFeature(Window.FEATURE_NO_TITLE);
            customerror.setContentView(R.layout.dialog_alert);
            customerror.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            ImageView alert = (ImageView) customerror.findViewById(R.id.iv_alert);
            TextView heading = (TextView) customerror.findViewById(R.id.tv_heading);
            TextView description = (TextView) customerror.findViewById(R.id.tv_message);
            heading.setText(title);
            description.setText(message);
            TextView okButton = (TextView) customerror.findViewById(R.id.tv_ok);
            if (status) {
                alert.setImageResource(R.drawable.icon_successful);
            } else {
                alert.setImageResource(R.drawable.icon_error);
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping OK passes the entered name and number, with an empty type, to the
                    // timing screen, then closes the dialog and finishes this activity.
                    Intent intent = new Intent(getApplicationContext(), Add_distributor_timing.class);
                    intent.putExtra("name", nameEdit.getText().toString());
                    intent.putExtra("mobile", mobileEdit.getText().toString());
                    intent.putExtra("type", "");
                    startActivityForResult(intent, TIME_REQUEST);
                    customerror.cancel();
                    Add_distributor.this.finish();
                }
            });
            // The dialog cannot be cancelled, so the OK button is the only way to leave it.
            customerror.setCancelable(false);
            customerror.show();
        } catch (Exception ex) {
        }
    }
    /**
     * The request code used when starting Add_distributor_timing from the success dialog.
     */
    private static final int TIME_REQUEST = 1999;

}
