/*
 * Shows a distributor's details taken from the starting intent and lets the user enter a champ's
 * name, ten-digit mobile and basic salary, then posts them with the device's last known
 * coordinates. Submitting checks the fields and calls get_loaction, which stores flLatitude and
 * flLongitude and, when they are not both zero, dispatches to add_dst or add_distributor_timing
 * according to its flowtype. Each post runs on a worker thread, reads XCNF1 and XCNF2 from the
 * reply and reports back through runOnUiThread, where status "0X1" counts as success. Office
 * timings return from Add_distributor_timing through onActivityResult, which also computes working
 * hours and fills the mobile field from a picked contact.
 */
package welberia.salaryconnect.activities.tm;

import welberia.salaryconnect.constants.Main_url;

import android.Manifest;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.connection.GPSTracker;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;

import com.github.rtoshiro.secure.SecureSharedPreferences;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;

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

//This activity is for add fos details

public class Add_fos extends BaseActivity {

    /**
     * The distributor labels are filled from intent extras in onCreate. dialogOpenTime and
     * dialogCloseTime stay null until show_dialog_edit_timing assigns them from its dialog.
     */
    TextView nameText, mobileText, openTimeText, closeTimeText, workingHourText, addressText, submitText , dialogOpenTime , dialogCloseTime , nearText;
    EditText nameEdit, mobileEdit , basicSalaryEdit;
    ImageView editIcon , phonebookIcon;
    Uri imageUri;
    private GoogleMap mMap;
    LinearLayout addFosLayout;
    CShowProgress progress;

    private static final int CAMERA_REQUEST = 1888;
    private final int PICK_IMAGE_GALLERY = 2;

    //permission Array
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * These are requested through checkPermissions when get_loaction finds fine location not
     * granted on API 23 or later.
     */
    String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * The phonebook click passes this array to checkPermissions_location when contacts access is
     * missing.
     */
    String[] contactPermissions = {Manifest.permission.READ_CONTACTS};

    //TimePickerDialog
    Dialog editTimingDialog;
    /**
     * Holds the last picked time so each new time picker opens at it. Before any pick, it holds
     * the moment the activity was created.
     */
    Calendar calendar;
    /**
     * "open" sends the next picked time to dialogOpenTime. Any other value, including this initial
     * empty string, sends it to dialogCloseTime.
     */
    String timePickerTarget = "";
    /**
     * Request code for the Add_distributor_timing screen. onActivityResult tells it apart from
     * code 1, which the contact picker uses.
     */
    private static final int TIME_REQUEST = 1999;

    /**
     * The status and message fields are written on a worker thread and read in the runOnUiThread
     * block that follows. fosCountValue is set back to "0" after a champ is saved.
     */
    String timingStatus , timingMessage , dstStatus , dstMessage , fosCountValue="0";
    /**
     * Two-digit hour and minute strings built by timeSetListener, for example "07" and "05".
     */
    String hourText , minuteText;

    /**
     * Refreshed from LocationManager on each get_loaction call that passes the permission and
     * tracker checks.
     */
    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    /**
     * Zero in both fields means no location. The values persist between calls, so a failed lookup
     * keeps the previous coordinates.
     */
    public float flLongitude = 0;
    public float flLatitude = 0;

    /**
     * Map shown inside the edit-timing dialog. show_dialog_edit_timing forwards lifecycle calls to
     * it by hand.
     */
    MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into frameLayout, and tv_head is the title view. Both come from
        // BaseActivity.
        getLayoutInflater().inflate(R.layout.activity_add_fos, frameLayout);
        tv_head.setText("Fill Champ Details");

        progress = new CShowProgress();
        nameText = (TextView) findViewById(R.id.tv_name);
        mobileText = (TextView) findViewById(R.id.tv_mobile);
        openTimeText = (TextView) findViewById(R.id.tv_opentime);
        closeTimeText = (TextView) findViewById(R.id.tv_closetime);
        workingHourText = (TextView) findViewById(R.id.tv_workinghour);
        addressText = (TextView) findViewById(R.id.tv_address);
        submitText = (TextView) findViewById(R.id.tv_submit);
        nameEdit = (EditText) findViewById(R.id.et_name);
        mobileEdit = (EditText) findViewById(R.id.et_mobile);
        editIcon = (ImageView) findViewById(R.id.iv_edit);
        nearText = (TextView) findViewById(R.id.tv_near);
        phonebookIcon = (ImageView) findViewById(R.id.iv_phonebook);
        addFosLayout = (LinearLayout)findViewById(R.id.ll_addfos);
        basicSalaryEdit = (EditText) findViewById(R.id.et_basicsalary);

        // A non-empty "fosmobile" extra means an existing champ is being edited. get_loaction
        // later uses it to choose the update URL over the insert URL.
        mobileEdit.setText(getIntent().getStringExtra("fosmobile"));
        nameEdit.setText(getIntent().getStringExtra("fosname"));

        // The starting intent must carry "fosmobile". A missing extra makes getStringExtra return
        // null and this call throw. When a number is given, the field is locked so the champ's
        // number can't be changed.
        if(!getIntent().getStringExtra("fosmobile").equalsIgnoreCase(""))
            mobileEdit.setFocusable(false);

        calendar = Calendar.getInstance();

        // Distributor fields shown read-only. The "mobile" extra is also sent as
        // DistributorMobileNo in both posts.
        nameText.setText(getIntent().getStringExtra("name"));
        mobileText.setText(getIntent().getStringExtra("mobile"));
        openTimeText.setText(getIntent().getStringExtra("OfficeOpenTime"));
        closeTimeText.setText(getIntent().getStringExtra("OfficeCloseTime"));
        workingHourText.setText(getIntent().getStringExtra("workinghour"));
        addressText.setText(getIntent().getStringExtra("address"));

        phonebookIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks the contacts permission directly. When it is granted, the system contact
                // picker opens. On API 23 and later the permission is requested instead, and below
                // 23 a missing permission does nothing.
                if (getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, getPackageName()) == PackageManager.PERMISSION_GRANTED) {

                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    // The pick comes back to onActivityResult under request code 1.
                    startActivityForResult(contactPickerIntent, 1);

                } else if (Build.VERSION.SDK_INT >= 23) {
                    // Requests with code 100, which onRequestPermissionsResult does not handle.
                    // After granting, the user taps the icon again to open the picker.
                    checkPermissions_location(contactPermissions);
                }

            }
        });

        // A "FosCount" of "0", "null" or empty shows the near text. Any other count collapses the
        // view instead of hiding it.
        if(getIntent().getStringExtra("FosCount").equalsIgnoreCase("0") || getIntent().getStringExtra("FosCount").equalsIgnoreCase("null")
                || getIntent().getStringExtra("FosCount").equalsIgnoreCase("")){
            nearText.setVisibility(View.VISIBLE);
        }else{
            // Zeroing the layout params makes the view take no space at the first layout pass
            // while staying VISIBLE.
            nearText.getLayoutParams().height = 0;
            nearText.getLayoutParams().width = 0;
        }

        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the timing screen with the distributor's name and mobile and an empty
                // type. Its result returns under TIME_REQUEST.
                Intent intent = new Intent(getApplicationContext(), Add_distributor_timing.class);
                intent.putExtra("name", getIntent().getStringExtra("name"));
                intent.putExtra("mobile", getIntent().getStringExtra("mobile"));
                intent.putExtra("type", "");
                startActivityForResult(intent, TIME_REQUEST);
            }
        });

        submitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires a non-empty name, a mobile of exactly ten characters and a non-empty
                // salary. For example, "98765" has length 5, so the mobile error is set. Every
                // failing field gets its own error in the same pass.
                if (nameEdit.length() > 0 && mobileEdit.length() == 10 && basicSalaryEdit.length() > 0) {
                    // "dst" matches neither "timing" nor "timing_map", so get_loaction ends in
                    // add_dst.
                    get_loaction("dst");
                } else {
                    if (mobileEdit.length() != 10) {
                        mobileEdit.setError("Invalid mobile number");
                    }
                    if (nameEdit.length() == 0) {
                        nameEdit.setError("Add Champ name");
                    }
                    if (basicSalaryEdit.length() == 0) {
                        basicSalaryEdit.setError("Fill basic salary");
                    }
                }
            }
        });

    }

    /**
     * Collects the permissions not yet granted and requests only those, under code 100. For
     * example, with coarse location granted and fine location not, only fine is requested. Returns
     * false when a request was made, and true when everything was granted or the check threw.
     */
    private boolean checkPermissions(String[] permissions) {
        try {
            List<String> permissionsNeeded = new ArrayList<String>();
            for (String p : permissions) {
                int result = ContextCompat.checkSelfPermission(this, p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(p);
                }
            }

            if (!permissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 100);
                return false;
            }
        } catch (Exception e) {
        }


        return true;
    }
    /**
     * Same check and request as checkPermissions. The phonebook click calls it with the contacts
     * permission.
     */
    private boolean checkPermissions_location(String[] permissions) {
        try {
            List<String> permissionsNeeded = new ArrayList<String>();
            for (String p : permissions) {
                int result = ContextCompat.checkSelfPermission(this, p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(p);
                }
            }

            if (!permissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 100);
                return false;
            }
        } catch (Exception e) {
        }


        return true;
    }

    /**
     * Reads a string from encrypted shared preferences, with "" for an absent key. This class
     * reads the keys "mobile", "session_id" and "circlename".
     */
    public static String get_spdata(Context context, String key) {
        return new SecureSharedPreferences(context).getString(key, "");
    }

    /**
     * Scales by the smaller of the two ratios so the longer side becomes maxImageSize and the
     * aspect ratio holds. For example, 4000x3000 with 1000 gives min(0.25, 0.333) = 0.25, so
     * 1000x750. An image smaller than the limit is enlarged: 500x250 gives ratio 2, so 1000x500.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());
        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }

    private void selectImage() {
        try {
            if (getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName()) == PackageManager.PERMISSION_GRANTED) {

                final CharSequence[] options = {"Take Photo", "Choose From Gallery", "Cancel"};

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Select Option");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (options[item].equals("Take Photo")) {
                            dialog.dismiss();
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, "New Picture");
                            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                            imageUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            startActivityForResult(intent, CAMERA_REQUEST);
                        } else if (options[item].equals("Choose From Gallery")) {
                            dialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, PICK_IMAGE_GALLERY);
                        } else if (options[item].equals("Cancel")) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            } else {
                Toast.makeText(this, "Camera Permission error", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Toast.makeText(this, "Camera Permission error", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Posts the office times typed in the edit-timing dialog. show_dialog_edit_timing must have
     * run first, because this reads dialogOpenTime and dialogCloseTime and closes
     * editTimingDialog. The coordinates come from the get_loaction call that led here.
     */
    public void add_distributor_timing() {

        // The progress indicator is shown on the calling thread before the worker starts. Every
        // outcome below hides it on the UI thread.
        progress.showProgress(Add_fos.this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {

                    // Main_url.urll is the base address, and the endpoint name is appended
                    // directly.
                    HttpPost httppost = new HttpPost(Main_url.urll+"UpdateWorkingTimeByTM");
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Add_fos.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Add_fos.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("DistributorMobileNo", getIntent().getStringExtra("mobile")));
                    // Removes the spaces from the "HH : mm" text, so "09 : 30" is sent as "09:30".
                    nameValuePairs.add(new BasicNameValuePair("OfficeOpenTime", dialogOpenTime.getText().toString().replaceAll(" ", "")));
                    nameValuePairs.add(new BasicNameValuePair("OfficeCloseTime", dialogCloseTime.getText().toString().replaceAll(" ", "")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Add_fos.this, "circlename")));
                    // String concatenation turns each float into text, for example 12.5 becomes
                    // "12.5".
                    nameValuePairs.add(new BasicNameValuePair("Latitude", flLatitude + ""));
                    nameValuePairs.add(new BasicNameValuePair("Longitude", flLongitude + ""));

                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // BasicResponseHandler returns the body as a string and throws for a status of
                    // 300 or more. That case lands in the outer catch, which shows the
                    // connectivity message.
                    String resp = httpclient.execute(httppost, new BasicResponseHandler());

                    System.out.println("Response : " + resp);

                    try {
                        // Wrapping the body in brackets lets a single JSON object parse as a
                        // one-element array. The loop keeps the last element's values. A reply
                        // that doesn't parse leaves timingStatus and timingMessage as they were.
                        JSONArray ja = new JSONArray("[" + resp + "]");

                        for (int i=0; i<ja.length();i++){
                            JSONObject e=(JSONObject) ja.get(i);
                            timingStatus = e.getString("XCNF1");
                            timingMessage = e.getString("XCNF2");
                        }

                    } catch (Exception e) {
                    }

                    // Widgets and dialogs may only be touched on the main thread, so the outcome
                    // is handed back here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progress.hideProgress();
                            // Putting the literal first keeps the comparison from throwing when
                            // timingStatus is null. On success the new times are copied to the
                            // main labels, the dialog is closed and the edit icon is hidden.
                            if("0X1".equalsIgnoreCase(timingStatus)) {
                                openTimeText.setText(dialogOpenTime.getText().toString());
                                closeTimeText.setText(dialogCloseTime.getText().toString());
                                editTimingDialog.cancel();
                                editIcon.setVisibility(View.INVISIBLE);
                                new Connection_dialog().showAlertDialog(Add_fos.this, "Success!!", timingMessage, true);
                            }else{
                                new Connection_dialog().showAlertDialog(Add_fos.this, "Oops!!", timingMessage, false);
                            }
                        }
                    });


                } catch (Exception e) {

                    // Any failure in the request, including an error status, shows the same
                    // connectivity message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progress.hideProgress();
                            new Connection_dialog().showAlertDialog(Add_fos.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);

                        }
                    });
                } finally {
                    // Runs in every case, so the client's connections are released whether the
                    // request succeeded or threw.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
    /**
     * Posts the champ to resturl, which get_loaction sets to either the insert or the update
     * endpoint. The times come from the main labels, which onActivityResult fills. The typed name
     * is sent twice, as RetailerName and as Name.
     */
    public void add_dst(final String resturl) {

        progress.showProgress(Add_fos.this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {

                    HttpPost httppost = new HttpPost(resturl);
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(13);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Add_fos.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Add_fos.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Add_fos.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("DistributorMobileNo", getIntent().getStringExtra("mobile")));
                    nameValuePairs.add(new BasicNameValuePair("DSTMobileNo", mobileEdit.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("RetailerName", nameEdit.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("Name", nameEdit.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("Latitude", flLatitude + ""));
                    nameValuePairs.add(new BasicNameValuePair("Longitude", flLongitude + ""));
                    nameValuePairs.add(new BasicNameValuePair("OfficeOpenTime", openTimeText.getText().toString().replace(" ", "")));
                    nameValuePairs.add(new BasicNameValuePair("OfficeCloseTime", closeTimeText.getText().toString().replace(" ", "")));
                    // The starting intent's count is forwarded unchanged.
                    nameValuePairs.add(new BasicNameValuePair("FosCount", getIntent().getStringExtra("FosCount")));
                    nameValuePairs.add(new BasicNameValuePair("BasicSalary", basicSalaryEdit.getText().toString()));

                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    String resp = httpclient.execute(httppost, new BasicResponseHandler());

                    System.out.println("Response : " + resp);

                    try {
                        // Same bracket wrapping and last-element rule as the timing reply.
                        JSONArray ja = new JSONArray("[" + resp + "]");

                        for (int i=0; i<ja.length();i++){
                            JSONObject e=(JSONObject) ja.get(i);
                            dstStatus = e.getString("XCNF1");
                            dstMessage = e.getString("XCNF2");
                        }

                    } catch (Exception e) {
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progress.hideProgress();
                            // On success the three inputs are cleared so another champ can be
                            // entered on the same screen.
                            if("0X1".equalsIgnoreCase(dstStatus)) {
                                mobileEdit.setText("");
                                nameEdit.setText("");
                                basicSalaryEdit.setText("");
                                fosCountValue = "0";
                                new Connection_dialog().showAlertDialog(Add_fos.this, "Success!!", dstMessage, true);
                            }else{
                                new Connection_dialog().showAlertDialog(Add_fos.this, "Oops!!", dstMessage, false);
                            }

                        }
                    });


                } catch (Exception e) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progress.hideProgress();
                            new Connection_dialog().showAlertDialog(Add_fos.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);

                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * apply() writes the value in the background and returns at once.
     */
    @Override
    public void add_spdata(Context context, String key, String value) {
        new SecureSharedPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Reads the DATA column of the first row for the given content URI. The query must return a
     * row, or getString fails. managedQuery leaves the cursor to the activity, so it isn't closed
     * here.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Uses only the last known fixes from the providers and never waits for a fresh one, so this
     * returns straight away. The flowtype decides what happens once coordinates exist: "timing"
     * posts the timing, "timing_map" posts nothing, and any other value posts the champ.
     */
    public void get_loaction(String flowtype){

        // GPSTracker is only asked whether tracking is enabled. When it says no, its settings
        // alert is shown and no coordinates are read.
        if (getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            GPSTracker gps = new GPSTracker(this);

            if (gps.getIsGPSTrackingEnabled()) {
                try {
                    LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
                    // Each provider is queried only if it is enabled, so a disabled provider
                    // leaves its fix null.
                    gpsEnabled = locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);
                    networkEnabled = locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    Location lastKnownLocationGPS = null;
                    if (gpsEnabled) {
                        lastKnownLocationGPS = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    Location lastKnownLocationNW = null;
                    if (networkEnabled) {
                        lastKnownLocationNW = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    // Prefer the more accurate fix when both providers have one
                    if (lastKnownLocationGPS != null && lastKnownLocationNW != null) {
                        // Accuracy is a radius in metres, and smaller is better. For example, GPS
                        // 8 m against network 30 m keeps GPS. 40 m against 30 m keeps network. A
                        // tie goes to GPS.
                        if (!(lastKnownLocationGPS.getAccuracy() > lastKnownLocationNW.getAccuracy())) {
                            lastKnownLocationNW = lastKnownLocationGPS;
                        }

                    } else {
                        // With only one fix, that fix ends up in lastKnownLocationNW. With
                        // neither, the next line throws, the catch shows a toast, and the
                        // coordinates keep their previous values, which are zero on first use.
                        if (lastKnownLocationGPS != null) {
                            lastKnownLocationNW = lastKnownLocationGPS;
                        }
                    }

                    // Converts the double to a float, which keeps about seven significant digits.
                    flLatitude = Float.parseFloat(String.valueOf(lastKnownLocationNW.getLatitude()));

                    flLongitude = Float.parseFloat(String.valueOf(lastKnownLocationNW.getLongitude()));

                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "fdf" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                gps.showSettingsAlert();
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            // The permission request does not wait for an answer. The zero check below runs with
            // whatever coordinates are already stored.
            checkPermissions(locationPermissions);
        } else {
            new Connection_dialog().showAlertDialog(this, "Oops!!", "Location Not Found , Try Again or Check Location Settings. If your location is on, please wait and retry or cancel and reopen app", false);
        }

        // Compares exactly against zero, so only the untouched default, or a fix at exactly 0,0,
        // counts as missing.
        if (flLatitude == 0.0 && flLongitude == 0.0) {
            new Connection_dialog().showAlertDialog(this, "Oops!!", "Location Not Found , Try Again or Check Location Settings. If your location is on, please wait and retry or cancel and reopen app", false);
        }else {
            // The flow only reaches here when a location is stored; otherwise the location error
            // is shown and nothing is posted.
            if(flowtype.equalsIgnoreCase("timing")){
                add_distributor_timing();
            }else if(!flowtype.equalsIgnoreCase("timing_map")) {
                // An empty or literal "null" fosmobile extra adds a new champ. Any other value
                // updates the existing one.
                if(getIntent().getStringExtra("fosmobile").equalsIgnoreCase("") || getIntent().getStringExtra("fosmobile").equalsIgnoreCase("null")){
                    add_dst(Main_url.urll+"InsertDSTByTM");
                }else {
                    add_dst(Main_url.urll+"UpdateDSTByTM");
                }
            }
        }



    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Expects a "time" extra of the form "open/close", for example "09 : 00/18 : 30". A
        // cancelled screen gives a null intent, and the exception is caught before the labels
        // change.
        if (requestCode == TIME_REQUEST) {
            try {
                // Fewer than two parts makes time[1] throw. The catch then returns without
                // revealing the form.
                String[] time = intent.getStringExtra("time").split("/");
                openTimeText.setText(time[0]);
                closeTimeText.setText(time[1]);
                // The add form appears and the edit icon hides only after both times have been
                // set.
                addFosLayout.setVisibility(View.VISIBLE);
                editIcon.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            try {

                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat time12Format = new SimpleDateFormat("hh:mm");
                String sTime12 = time12Format.format(Calendar.getInstance().getTime());

                // The picker writes "HH : mm", so the spaces are stripped to match the pattern.
                // The 24-hour "HH" pattern reads hours 0 to 23 as written.
                Date inTime = timeFormat.parse(openTimeText.getText().toString().replaceAll(" ",""));
                Date outTime = timeFormat.parse(closeTimeText.getText().toString().replaceAll(" ",""));

                // Uses the absolute difference of the two times on the same day. For example,
                // 09:00 and 18:30 differ by 34,200,000 ms, which is 9 hours and 570 % 60 = 30
                // minutes, shown as "9:30 Hrs.". A parse failure leaves the label unchanged.
                long diff = Math.abs(outTime.getTime() - inTime.getTime());
                int diffHours = (int) (diff / (60 * 60 * 1000));
                long diffMinutes = (int) (diff / (60 * 1000)) % 60;
                long diffSeconds = (int) (diff / 1000) % 60;

                workingHourText.setText(diffHours + ":" + diffMinutes + " Hrs.");
            } catch (Exception e) {
            }
        }
        else if (requestCode == 1) {
            try {
                Uri contactData = intent.getData();
                Cursor c = getContentResolver().query(contactData, null, null, null, null);
                // Only the first row of the picked contact is read.
                if (c.getCount() > 0 && c.moveToNext()) {
                    String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    Log.e("Names", name);
                    // HAS_PHONE_NUMBER is stored as text, so it is parsed before the check.
                    int hasPhoneNumber = Integer.parseInt(c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))); //Check if the contact has a phone number
                    if (hasPhoneNumber > 0) {
                        // Fetches every phone row for this contact. The loop writes each one into
                        // the field, so the last number wins.
                        Cursor phoneCur = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null); //This is to read multiple phone numbers associated with the same contact
                        while (phoneCur.moveToNext()) {
                            String phoneNo = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phoneNo = phoneNo.replace(" ","");
                            // After spaces are removed, only the last ten characters are kept. For
                            // example, "+91 98765 43210" becomes "+919876543210", length 13, which
                            // gives "9876543210".
                            if(phoneNo.length()>10){
                                mobileEdit.setText(phoneNo.substring(phoneNo.length() - 10));
                            }else{
                                mobileEdit.setText(phoneNo);
                            }

                        }
                        phoneCur.close();
                    }
                }
                // The contact cursor is closed only when nothing above threw.
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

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
     * Builds a custom alert whose success flag only chooses the icon. Pressing OK always reopens
     * Add_distributor_timing under TIME_REQUEST and then closes the dialog. Errors while building
     * it are swallowed, so no dialog appears.
     */
    public void showAlertDialog(final Context context, String heading , String message , Boolean success) {

        try{
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.dialog_alert);
            // The transparent window background lets the layout's own drawing show without the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ImageView iv_image = (ImageView) dialog.findViewById(R.id.iv_alert);
            TextView tv_heading = (TextView) dialog.findViewById(R.id.tv_heading);
            TextView tv_alertmsg = (TextView) dialog.findViewById(R.id.tv_message);

            tv_heading.setText(heading);
            tv_alertmsg.setText(message);

            TextView tv_ok = (TextView) dialog.findViewById(R.id.tv_ok);

            if(success){
                iv_image.setImageResource(R.drawable.icon_successful);
            }else{
                iv_image.setImageResource(R.drawable.icon_error);
            }

            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        Intent intent = new Intent(getApplicationContext(), Add_distributor_timing.class);
                        intent.putExtra("name", getIntent().getStringExtra("name"));
                        intent.putExtra("mobile", getIntent().getStringExtra("mobile"));
                        intent.putExtra("type", "");
                        startActivityForResult(intent, TIME_REQUEST);
                    dialog.cancel();

                }
            });

            dialog.show();
        }catch (Exception e){

        }
    }
    /**
     * Builds the edit-timing dialog and assigns the editTimingDialog, dialogOpenTime and
     * dialogCloseTime fields that add_distributor_timing and timeSetListener rely on. Submitting
     * with both times set calls get_loaction("timing"), which posts through add_distributor_timing
     * once coordinates exist.
     */
    public void show_dialog_edit_timing() {
        try {
            editTimingDialog = new Dialog(Add_fos.this);
            editTimingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            editTimingDialog.setContentView(R.layout.dialog_edit_timing);
            editTimingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            mapView = (MapView) editTimingDialog.findViewById(R.id.map);

            // A MapView outside a fragment needs Maps initialised and its lifecycle forwarded by
            // hand. onCreate and onResume are called here so it draws.
            MapsInitializer.initialize(this);
            mapView.onCreate(editTimingDialog.onSaveInstanceState());
            mapView.onResume();

            // "timing_map" refreshes the stored coordinates without posting. That is why it can
            // run before the time fields are looked up.
            get_loaction("timing_map");



            dialogOpenTime = (TextView) editTimingDialog.findViewById(R.id.tv_opentime);
            dialogCloseTime = (TextView) editTimingDialog.findViewById(R.id.tv_closetime);
            TextView tv_submit = (TextView) editTimingDialog.findViewById(R.id.tv_submit);

            dialogOpenTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    timePickerTarget = "open";
                    // The picker starts from the last picked time held in calendar, read through
                    // the 24-hour HOUR_OF_DAY field, and shows a 24-hour clock.
                    new TimePickerDialog(Add_fos.this, timeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                }
            });

            // Same picker as the open field, but the result goes to the close field.
            dialogCloseTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    timePickerTarget = "close";
                    new TimePickerDialog(Add_fos.this, timeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                }
            });

            tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both times must be non-empty. Each empty one gets its own error.
                if(dialogOpenTime.length()>0 && dialogCloseTime.length()>0){
                    get_loaction("timing");
                }else{
                    if (dialogOpenTime.length() == 0) {
                        dialogOpenTime.setError("Add Open Time");
                    }
                    if (dialogCloseTime.length() == 0) {
                        dialogCloseTime.setError("Add Close Time");
                    }
                }
            }
        });
    // The dialog is shown only if every step above succeeded. Any exception is swallowed and
    // nothing appears.
    editTimingDialog.show();
}catch(Exception e)

    {

    }


}
    /**
     * Pads the hour to two digits, writes "HH : mm" into the field chosen by timePickerTarget,
     * then stores the time in calendar. For example, hours 7 and minutes 5 give "07 : 05".
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hours, int minutes) {

            if((hours+"").length()<2){
                hourText ="0"+hours;
            }else {
                hourText = hours + "";
            }
            // Making value of minute to 2 digit for set time snappy.
            if((minutes+"").length()<2){
                minuteText ="0"+minutes;
            }else {
                minuteText = minutes + "";
            }

            if(timePickerTarget.equalsIgnoreCase("open")) {
                dialogOpenTime.setText(hourText +" : "+ minuteText);
            }else{
                dialogCloseTime.setText(hourText +" : "+ minuteText);
            }

            // Storing the pick makes the next picker, for either field, open at this time.
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);

        }
    };
}
