/*
 * Android activity with a form for adding a TL: name, a 10-digit mobile number (typed or picked
 * from contacts), basic salary, a late allowance, and open and close times chosen in a 24-hour
 * picker dialog. Submit checks the fields and requires the close time to be after the open time.
 * It then posts the form, plus the mobile number, session key and circle name read through
 * get_spdata, to the InsertTMByRM endpoint on a background thread. A reply code of "0X1" shows a
 * success dialog whose OK button finishes the activity; any other reply shows an error dialog. The
 * fields timeTarget, hourText and minuteText carry the picker's choice to the right text view.
 */
package welberia.salaryconnect.activities.rm;

import welberia.salaryconnect.constants.Main_url;

import android.Manifest;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

public class Add_tm extends BaseActivity {

    ImageView phoneBookIcon, editIcon;
    Calendar calendar;
    /**
     * timeTarget is set to "open" or "close" just before the time dialog opens, and the dialog's
     * Set button uses it to pick the view to fill. responseCode and responseMessage are written on
     * the worker thread in add_tm and read afterwards on the UI thread.
     */
    String responseCode, responseMessage, resultCode = "0", timeTarget = "";
    /**
     * Zero-padded two-digit hour and minute built by the time dialog, e.g. 7 becomes "07".
     */
    String hourText, minuteText;
    TextView nameText, mobileText, workingHourText, addressText, submitText, nearText, lateTimeText,closeTimeText,openTimeText;
    EditText nameEdit, mobileEdit, basicSalaryEdit;
    CShowProgress progress;
    LinearLayout addFormLayout;
    TextView headingText;

    /**
     * Same value as the request code 1 passed to startActivityForResult for the contact pick. The
     * two go to different callbacks, onRequestPermissionsResult and onActivityResult, so they do
     * not clash.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int TIME_REQUEST = 1999;
    String[] requiredPermissions = new String[]{
            Manifest.permission.READ_CONTACTS
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The form layout is inflated into the base activity's frameLayout, so it sits inside the
        // shared screen frame.
        getLayoutInflater().inflate(R.layout.activity_add_tm, frameLayout);

        tv_head.setText("Add TL");
        progress = new CShowProgress();
        nameText = (TextView) findViewById(R.id.tv_name);
        mobileText = (TextView) findViewById(R.id.tv_mobile);
        calendar = Calendar.getInstance();

        workingHourText = (TextView) findViewById(R.id.tv_workinghour);
        addressText = (TextView) findViewById(R.id.tv_address);
        submitText = (TextView) findViewById(R.id.tv_submit);
        nameEdit = (EditText) findViewById(R.id.et_name);
        mobileEdit = (EditText) findViewById(R.id.et_mobile);
        editIcon = (ImageView) findViewById(R.id.iv_edit);
        nearText = (TextView) findViewById(R.id.tv_near);
        lateTimeText = (TextView) findViewById(R.id.et_lateallow);
        phoneBookIcon = (ImageView) findViewById(R.id.iv_phonebook);
        openTimeText = (TextView) findViewById(R.id.tv_opentime1);
        closeTimeText = (TextView) findViewById(R.id.tv_closetime1);

        nearText.setText("");

        addFormLayout = (LinearLayout) findViewById(R.id.ll_addfos);
        headingText = (TextView) findViewById(R.id.tv_hd);
        headingText.setText("Fill TL Details");
        basicSalaryEdit = (EditText) findViewById(R.id.et_basicsalary);

        phoneBookIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With READ_CONTACTS granted, the contact picker opens with request code 1,
                // handled in onActivityResult. Otherwise the permission is requested, and since
                // the grant callback only logs, the user has to tap the icon again afterwards.
                if (getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 1);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermissions(requiredPermissions);
                    }
                }
            }
        });


        submitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mobile number must be exactly 10 characters, and every other field must be
                // non-empty, before the times are parsed.
                if (nameEdit.length() > 0 && mobileEdit.length() == 10 && basicSalaryEdit.length() > 0 && lateTimeText.length() > 0 && closeTimeText.length() > 0 && openTimeText.length() > 0) {

                    try {
                        //Open Date

                        String openingtime=openTimeText.getText().toString();
                        // The pattern matches the text that Time_dialog writes, such as "09 : 05".
                        // Both parsed dates fall on the same default day, so comparing them
                        // compares only the time of day.
                        SimpleDateFormat sdf = new SimpleDateFormat("HH : mm");
                        Date date = sdf.parse(openingtime);
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.setTime(date);


                        //Close Date

                        String closingTime=closeTimeText.getText().toString();

                        SimpleDateFormat sdf2 = new SimpleDateFormat("HH : mm");
                        Date date2 = sdf2.parse(closingTime);
                        Calendar calendar2 = Calendar.getInstance();
                        calendar2.setTime(date2);

                        // after() is strict. Open 09 : 00 with close 18 : 30 is sent, but equal
                        // times, or an overnight span such as 22 : 00 to 06 : 00, are rejected
                        // with the toast.
                        if(calendar2.getTime().after(calendar1.getTime()) ) {
                            add_tm(Main_url.urll+"InsertTMByRM");
                        }
                        else {
                            Toast.makeText(Add_tm.this, "Check-in time always before check-out time", Toast.LENGTH_SHORT).show();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // Each failing check sets its own error, so several fields can be flagged in a
                    // single tap.
                    if(mobileEdit.length()!=10)
                    {
                        mobileEdit.setError("Invalid mobile number");
                    }
                    if(nameEdit.length()==0)
                    {
                        nameEdit.setError("Add TL name");
                    }

                    if(basicSalaryEdit.length()==0)
                    {
                        basicSalaryEdit.setError("Add salary");
                    }
                    if(lateTimeText.length()==0)
                    {
                        lateTimeText.setError("Fill details");
                    }


                    if(closeTimeText.length()==0)
                    {
                        closeTimeText.setError("Add close time");
                    }

                    if(openTimeText.length()==0)
                    {
                        openTimeText.setError("Add open time");
                    }
                }
            }
        });


        closeTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared dialog has no other way to know which view it should fill.
                timeTarget = "close";
                Time_dialog();
            }
        });

        openTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeTarget = "open";
                Time_dialog();
            }
        });

    }


    /**
     * A custom dialog holding a TimePicker in 24-hour mode. Set writes "HH : mm" into the open or
     * close view, chosen by timeTarget; Cancel closes the dialog without changing either view.
     */
    private void Time_dialog() {

        System.out.println("Inside Dialog Box");

        final Dialog dialog = new Dialog(Add_tm.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_time_picker);


        dialog.show();

        final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
        final Button payText = (Button) dialog.findViewById(R.id.date_time_set);
        Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);


        timePicker.setIs24HourView(true);
        final Calendar calendar = Calendar.getInstance();
        // This local calendar shadows the field. Only the hour is preset from the current time.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));

        payText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Integer hour = timePicker.getCurrentHour();
                Integer minute = timePicker.getCurrentMinute();
                // Padding example: hour 7 and minute 5 become "07" and "05", so the view shows "07
                // : 05". Two-digit values such as 18 are kept as they are.
                if((hour + "").length() < 2) {
                    hourText = "0" + hour;
                } else {
                    hourText =   hour + "" ;
                }
                if((minute + "").length() < 2) {
                    minuteText = "0" + minute;
                } else {
                    minuteText = minute + "";
                }

                // Any value other than "open" fills the close view.
                if(timeTarget.equalsIgnoreCase("open")){
                    openTimeText.setText(hourText + " : " + minuteText);
                } else {
                    closeTimeText.setText(hourText + " : " + minuteText);
                }

            }
        });


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });

    }

    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            if((hour + "").length() < 2) {
                hourText = "0" + hour;
            } else {
                hourText =   hour + "" ;
            }
            if((minute + "").length() < 2) {
                minuteText = "0" + minute;
            } else {
                minuteText = minute + "";
            }

            if(timeTarget.equalsIgnoreCase("open")){
                openTimeText.setText(hourText + " : " + minuteText);
            } else {
                closeTimeText.setText(hourText + " : " + minuteText);
            }

            calendar.set(Calendar.HOUR, hour);
            calendar.set(Calendar.MINUTE, minute);
        }
    };

    /**
     * Collects only the permissions not yet granted and requests them in one call. It returns
     * false when a request was made, and true when all are already granted or when an exception is
     * swallowed.
     */
    private boolean checkPermissions(String[] permissions) {
        try {
            List<String> result = new ArrayList<>();
            for (String p : permissions) {
                if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    result.add(p);
                }
            }

            if (!result.isEmpty()) {
                ActivityCompat.requestPermissions(this, result.toArray(new String[result.size()]), PERMISSION_REQUEST_CODE);
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Shows the progress indicator on the calling thread, then runs the blocking HTTP POST on a
     * new thread. The result is handed back to the UI thread with runOnUiThread.
     */
    public void add_tm(final String url)
    {
        progress.showProgress(Add_tm.this);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try
                {
                    // Create a new HttpClient and Post Header
                    HttpPost httppost = new HttpPost(url);

                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
                    // The first three values come from stored session data under the keys
                    // "mobile", "session_id" and "circlename". The rest are read from the form
                    // views.
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Add_tm.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Add_tm.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Add_tm.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("TMNo", mobileEdit.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("RetailerName", nameEdit.getText().toString().trim()));
                    // Spaces are stripped from the time text, so "09 : 05" is sent as "09:05".
                    nameValuePairs.add(new BasicNameValuePair("OfficeOpenTime", openTimeText.getText().toString().replaceAll(" ","")));
                    nameValuePairs.add(new BasicNameValuePair("OfficeCloseTime", closeTimeText.getText().toString().replaceAll(" ","")));
                    nameValuePairs.add(new BasicNameValuePair("LateTime", lateTimeText.getText().toString().trim()));
                    nameValuePairs.add(new BasicNameValuePair("BasicSalary",basicSalaryEdit.getText().toString().trim() ));


                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    String responseBody = httpclient.execute(httppost,new BasicResponseHandler());
                    System.out.println("Response : "+responseBody);
                    try {
                        // Wrapping the body in brackets lets a single JSON object be parsed as an
                        // array of one. If the loop met several elements, the last one's values
                        // would win.
                        JSONArray array = new JSONArray("["+responseBody+"]");

                        for (int i=0;i<array.length();i++)
                        {
                            JSONObject obj = (JSONObject) array.get(i);
                            responseCode=obj.getString("XCNF1");
                            responseMessage=obj.getString("XCNF2");
                        }


                    }
                    catch (Exception e){
                        // On a parse failure both values are nulled, so the "0X1" check fails and
                        // the error dialog shows a null message.
                        responseCode = null;
                        responseMessage = null;
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            progress.hideProgress();
                            // The constant is on the left, so a null responseCode falls through to
                            // the error dialog instead of throwing.
                            if("0X1".equalsIgnoreCase(responseCode)) {
                                resultCode = "0";
                                showAlertDialog(Add_tm.this, "Success!!",responseMessage, true);
                            }
                            else {
                                new Connection_dialog().showAlertDialog(Add_tm.this, "Oops!!",responseMessage, false);
                            }
                        }
                    });

                } catch (Exception e)
                {
                    // Any failure in building or running the request, not only a lost connection,
                    // shows this same message.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progress.hideProgress();
                            new Connection_dialog().showAlertDialog(Add_tm.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally
                {
                    // Each call creates its own client, and this releases its connections whether
                    // the request succeeded or failed.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        });
        thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                try {
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    try {
                    if(c.getCount() > 0) {
                        if (c.moveToNext())
                        {
                            // The contact's id is used below to look up its phone rows. The name
                            // is only logged.
                            String contactId = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                            String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            Log.e("Names", name);
                            // HAS_PHONE_NUMBER is read as a string and parsed, and the phone rows
                            // are queried only when it is above zero.
                            if (Integer.parseInt(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER))) > 0) {
                                // Phone rows are selected by CONTACT_ID. The loop sets the field
                                // for every row, so when a contact has several numbers the last
                                // one stays.
                                Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                                while (phoneCursor.moveToNext())
                                {
                                    // Only spaces are removed, so dashes or brackets stay in the
                                    // number and can fail the 10-character check on submit.
                                    String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ","");
                                    // keep only the last 10 digits, dropping any country code
                                    if(phoneNumber.length()>10){
                                        // Example: "+911234567890" (13 characters) becomes
                                        // "1234567890".
                                        mobileEdit.setText(phoneNumber.substring(phoneNumber.length() - 10));
                                    } else {
                                        mobileEdit.setText(phoneNumber);
                                    }
                                }
                                phoneCursor.close();
                            }
                        }
                    }
                    } finally {
                        // The contact cursor is closed even when reading a column throws.
                        c.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs the outcome. The contact picker is not opened automatically after a grant.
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
     * message1 is the heading, message2 the body, and status chooses the success or error icon.
     * The dialog cannot be cancelled, and OK finishes the whole activity rather than just closing
     * the dialog. Any exception while building the dialog is ignored, and no dialog appears.
     */
    public void showAlertDialog(Context context, String message1, String message2, Boolean status) {
        try {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ImageView iv_alert = (ImageView) dialog.findViewById(R.id.iv_alert);
            TextView tv_heading = (TextView) dialog.findViewById(R.id.tv_heading);
            TextView tv_message = (TextView) dialog.findViewById(R.id.tv_message);
            tv_heading.setText(message1);
            tv_message.setText(message2);
            TextView tv_ok = (TextView) dialog.findViewById(R.id.tv_ok);
            if (status) {
                iv_alert.setImageResource(R.drawable.icon_successful);
            } else {
                iv_alert.setImageResource(R.drawable.icon_error);
            }
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
        }
    }
}
