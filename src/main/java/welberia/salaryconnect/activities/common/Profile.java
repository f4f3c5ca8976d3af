/*
 * Shows a four-page ViewPager with dot tabs, loads the user's profile from a server on start, and
 * then guides the user through a series of dialogs chosen from stored "p_status" flags. A
 * background thread posts the stored mobile number and session id to Display_Profile. It copies
 * the returned fields into temp_* entries through BaseActivity.add_spdata, then calls open_dialog
 * back on the UI thread. Photos come from the camera or the gallery through
 * startActivityForResult; onActivityResult halves the image and hands it to
 * Async_BitmapWorkerTask, which JPEG-encodes it to Base64 off the UI thread and stores it under a
 * key picked by photoType. update_profile posts family-number data and marks the profile complete
 * when all status flags are "1". The methods share currentPage, photoType, imageUri,
 * resultCode/resultMessage and a single progressDialog.
 */
package welberia.salaryconnect.activities.common;

import welberia.salaryconnect.constants.Main_url;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.adapter.Adapter_home_banner;
import welberia.salaryconnect.constants.Open_home_page;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.dialoges.Dialog_p1;
import welberia.salaryconnect.dialoges.Dialog_p3;
import welberia.salaryconnect.dialoges.Dialog_p4;
import welberia.salaryconnect.dialoges.Dialog_p5;
import welberia.salaryconnect.dialoges.Logout_dialog;

import java.io.ByteArrayOutputStream;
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

public class Profile extends AppCompatActivity{

    /**
     * Request code for runtime permission requests, matched in onRequestPermissionsResult; it
     * belongs to a separate code space from the activity-result codes CAMERA_REQUEST and 2.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    ProgressDialog progressDialog;
    String resultCode, resultMessage;
    ViewPager viewPager;
    /**
     * Activity-result code for camera captures; gallery picks use the literal 2, and
     * onActivityResult tells the two sources apart by these values.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * MediaStore entry created just before the camera is launched; the camera writes the full
     * image there, and onActivityResult reads it back, so it must hold the same Uri between the
     * two calls.
     */
    Uri imageUri;
    ImageView backButton, logoutButton;
    Handler handler;
    final long shortDelay = 500, longDelay = 3000; // 0.5 second or 3 seconds

    /**
     * One drawable per pager page; its length of 4 is also the page count at which open_next_page
     * wraps back to the first page.
     */
    int[] categoryIcons = {R.drawable.personal, R.drawable.current,
            R.drawable.profile_piccc, R.drawable.familybg};
    /**
     * Holds the selected page index plus one, as set by onPageSelected, so 1 means the first page
     * is showing; open_dialog and open_next_page read it to choose a page and a dialog.
     */
    int currentPage = 0;
    /**
     * Set by open_camera and selectImage before an image is taken; storeEncodedImage compares it,
     * ignoring case, with "Profile", "Front", "Back" and "Aadhar", and stores nothing for any
     * other value.
     */
    String photoType = "";
    public Bitmap sendbitmapprofile = null;
    public Bitmap sendbitmapfront = null;
    public Bitmap sendbitmapback = null;
    public Bitmap sendbitmapaadhar = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick returns RESULT_CANCELED and is ignored here, so no progress
        // dialog or encode task starts.
        if (resultCode == RESULT_OK) {
            // When an Image is picked
            if (requestCode == CAMERA_REQUEST) {
                try{
                    // Reads the full image the camera wrote to imageUri; any failure here, such as
                    // an unreadable Uri, lands in the empty catch and the pick is silently
                    // dropped.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    // Halves each side before encoding, e.g. 4000x3000 becomes 2000x1500, a
                    // quarter of the pixels, which shrinks the Base64 string that is later stored.
                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
                    new Async_BitmapWorkerTask(bitmap).execute();
                }catch (Exception e){

                }
            }else if (requestCode == 2) {
                // Gallery result: the picked content Uri is resolved to a file path through the
                // MediaStore DATA column, then decoded from that path.
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };


                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // A null cursor means the provider could not answer the query, so nothing is
                // decoded.
                if (cursor == null) return;
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                // decodeFile returns null when the path is missing or not an image, and the method
                // then stops before scaling.
                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                if (bitmap == null) return;
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
                new Async_BitmapWorkerTask(bitmap).execute();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // One progress dialog is shared by the profile fetch, update_profile and the bitmap task,
        // each of which shows it and cancels it when done.
        progressDialog = new ProgressDialog(Profile.this);
        progressDialog.setMessage("Please wait..");
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        backButton = (ImageView) findViewById(R.id.iv_back);
        logoutButton = (ImageView) findViewById(R.id.iv_logout);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Logout_dialog().dialog_for_logout(Profile.this);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDots);
        // Passing true makes the dot tabs follow the adapter's pages, one dot for each of the four
        // icons.
        tabLayout.setupWithViewPager(viewPager, true);

        Adapter_home_banner adapter_profile_category = new Adapter_home_banner(Profile.this, categoryIcons);
        viewPager.setAdapter(adapter_profile_category);

        handler = new Handler();
        // Only onPageSelected does anything; it keeps currentPage one ahead of the selected index
        // whether the page changed by a swipe or by setCurrentItem.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position+1;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Starts the background fetch; its reply leads to open_dialog, which shows the first
        // dialog.
        get_profile_details_from_server();
    }

    /**
     * Only logs the outcome; neither branch retries or changes the UI.
     */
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
     * Creates an empty MediaStore image row and tells the camera to write its full-size output
     * there; the result comes back under CAMERA_REQUEST, and photoType is recorded first so the
     * encoded image gets the right key.
     */
    public void open_camera(String photo_type) {
        photoType = photo_type;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    /**
     * Picks where to resume from the stored flags, checking p_status4 first, then p_status3, then
     * p_status1. For example, with only p_status1 set to "1", the pager moves to page index 1 and
     * Dialog_p3 appears 700 ms later. When p_status4 is "1" or no flag is set, the pager moves to
     * page currentPage, which is 0 if the user has not swiped yet, and the post-increment raises
     * it to 1 before Dialog_p1 is shown.
     */
    public void open_dialog() {
        if (BaseActivity.get_spdata(getApplicationContext(),"p_status4").equals("1")){
            viewPager.setCurrentItem(currentPage++, true);
            // The dialog is posted 700 ms later, so it appears after the smooth scroll to the
            // chosen page has started.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Dialog_p1().showDialog(Profile.this);
                }
            }, 700);
        }
        else {
            if (BaseActivity.get_spdata(getApplicationContext(),"p_status3").equals("1")){
                viewPager.setCurrentItem(2, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Dialog_p4().showDialog(Profile.this);
                    }
                }, 700);
            }
            else {
                if (BaseActivity.get_spdata(getApplicationContext(),"p_status1").equals("1")){
                    viewPager.setCurrentItem(1, true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Dialog_p3().showDialog(Profile.this);
                        }
                    }, 700);
                }
                else {
                    viewPager.setCurrentItem(currentPage++, true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Dialog_p1().showDialog(Profile.this);
                        }
                    }, 700);
                }
            }
        }
    }

    /**
     * Runs two independent timers on the UI thread: the page advances at 1000 ms and the dialog is
     * chosen at longDelay - 1500 = 1500 ms, so the dialog always reads currentPage after the move.
     * For example, with currentPage 2 (second page showing), the pager moves to index 2,
     * currentPage becomes 3 and Dialog_p4 appears. On the last page, currentPage 4 wraps to 0, the
     * pager returns to index 0, and Dialog_p1 follows.
     */
    public void open_next_page() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentPage == categoryIcons.length)
                    currentPage = 0;
                viewPager.setCurrentItem(currentPage++, true);
            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentPage==1){
                    new Dialog_p1().showDialog(Profile.this);
                }
                else if (currentPage==2){
                    new Dialog_p3().showDialog(Profile.this);
                }
                else if (currentPage==3){
                    new Dialog_p4().showDialog(Profile.this);
                }else if (currentPage==4){
                    new Dialog_p5().showDialog(Profile.this);
                }
            }
        }, longDelay - 1500);
    }

    /**
     * Offers the camera path, which is the same as open_camera and returns under CAMERA_REQUEST,
     * or a gallery pick under request code 2; both results end in onActivityResult with photoType
     * already set.
     */
    public void selectImage(String photo_type) {
        photoType = photo_type;
        final CharSequence[] options = { "Take Photo", "Choose from Gallery","Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(Profile.this);
        builder.setTitle("Add Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo"))
                {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(cameraIntent, CAMERA_REQUEST);
                }
                else if (options[item].equals("Choose from Gallery"))
                {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, 2);
                }
                else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * The status flag only picks the success or error icon; the OK button always opens the home
     * page through Open_home_page and then cancels the dialog. Any exception while building the
     * dialog is swallowed, and then no dialog is shown.
     */
    public void showAlertDialog(Context context, String title,
                                String message, Boolean status) {
        try{
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView im_alert = (ImageView) dialog.findViewById(R.id.iv_alert);
        TextView tv_heading = (TextView) dialog.findViewById(R.id.tv_heading);
        TextView tv_message = (TextView) dialog.findViewById(R.id.tv_message);

        tv_heading.setText(title);
        tv_message.setText(message);

        TextView tv_ok = (TextView) dialog.findViewById(R.id.tv_ok);

        // Setting alert dialog icon
        if (status == true) {
            im_alert.setImageResource(R.drawable.icon_successful);
        }
        else {
            im_alert.setImageResource(R.drawable.icon_error);
        }

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Open_home_page().open_home_page(Profile.this.getApplicationContext());
                dialog.cancel();
            }
        });

        dialog.show();
        }catch (Exception e){

        }
    }


    String resultmsg = "", responseText = "", statusText = "", detailText = "", encodedImage = "";

    /**
     * This returns true only when every listed permission is already granted. Otherwise it
     * requests the missing ones under PERMISSION_REQUEST_CODE and returns false; the answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean checkPermissions_location(String[] permissions) {
        try {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String p : permissions) {
                int result = ContextCompat.checkSelfPermission(this, p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(p);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                        PERMISSION_REQUEST_CODE);
                return false;
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Instance used only for add_spdata calls; reads go through the static
     * BaseActivity.get_spdata.
     */
    BaseActivity baseActivity = new BaseActivity();
    /**
     * Shows the progress dialog, then does the network call on a new thread, because the blocking
     * HttpClient call cannot run on the UI thread. Every outcome cancels the dialog back on the UI
     * thread.
     */
    public void get_profile_details_from_server() {
        progressDialog.show();
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Each call gets its own client, and the finally block shuts down its connection
                // manager whether the request succeeded or not.
                HttpClient client = new DefaultHttpClient();
                try{
                    HttpPost httpPost = new HttpPost(
                            Main_url.urll+"Display_Profile");

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    // The stored "mobile" value is sent as the Emp_Id field, together with the
                    // stored session id as s_key.
                    nameValuePairs.add((new BasicNameValuePair("Emp_Id",BaseActivity.get_spdata(Profile.this.getApplicationContext(),"mobile"))));
                    nameValuePairs.add((new BasicNameValuePair("s_key",BaseActivity.get_spdata(Profile.this.getApplicationContext(),"session_id"))));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    // BasicResponseHandler returns the body as a string and throws for non-2xx
                    // statuses; such errors reach the outer catch and show "Network Error".
                    String response = client.execute(httpPost, responseHandler);
                    System.out.println("Response : " + response);

                    try{
                        // The reply is wrapped in brackets so that a single JSON object parses as
                        // a one-element array. The loop then reads that object exactly once. If
                        // the reply does not parse, the catch below clears resultCode and
                        // stores the parse error as resultMessage.
                        String newresponse = "["+response+"]";
                        JSONArray jsonArray = new JSONArray(newresponse);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            resultCode = obj.getString("XCNF1");
                            resultMessage = obj.getString("message");
                            // Only a resultCode of "0X1" leads to the Welcome_message field, which
                            // holds a JSON array as a string, being parsed and copied into temp_*
                            // entries.
                            if (resultCode.equalsIgnoreCase("0X1")){
                                try{
                                    String welcomeMessage = obj.getString("Welcome_message");
                                    // Every element writes the same keys, so with several elements
                                    // the last one's values remain.
                                    JSONArray jsonArray1 = new JSONArray(welcomeMessage);
                                    for (int m = 0; m < jsonArray1.length(); m++) {
                                        JSONObject obj1 = (JSONObject) jsonArray1.get(m);
                                        baseActivity.add_spdata(getApplicationContext(),"temp_name",obj1.getString("RetailerName"));
                                        // Some keys are reset to an empty string instead of being
                                        // read from the reply, which clears values left by an
                                        // earlier session.
                                        baseActivity.add_spdata(getApplicationContext(),"temp_surname","");
                                        baseActivity.add_spdata(getApplicationContext(),"temp_dob",obj1.getString("DOB"));
                                        baseActivity.add_spdata(getApplicationContext(),"temp_mstatus",obj1.getString("ismarries"));
                                        baseActivity.add_spdata(getApplicationContext(),"temp_gender",obj1.getString("Gender"));
                                        baseActivity.add_spdata(getApplicationContext(),"temp_doa",obj1.getString("anniversarydate"));
                                        baseActivity.add_spdata(getApplicationContext(),"temp_msafe","");
                                        baseActivity.add_spdata(getApplicationContext(),"temp_amobile","");
                                        baseActivity.add_spdata(getApplicationContext(),"temp_bn","");
                                        baseActivity.add_spdata(getApplicationContext(),"temp_cityY",obj1.getString("City"));
                                        baseActivity.add_spdata(getApplicationContext(),"temp_doj","");
                                        baseActivity.add_spdata(getApplicationContext(),"temp_pin",obj1.getString("Zip"));
                                        baseActivity.add_spdata(getApplicationContext(),"temp_state",obj1.getString("State"));

                                        baseActivity.add_spdata(getApplicationContext(),"temp_city","");
                                        baseActivity.add_spdata(getApplicationContext(),"temp_area",obj1.getString("Area"));
                                        baseActivity.add_spdata(getApplicationContext(),"temp_doorno",obj1.getString("DoorNo"));
                                        baseActivity.add_spdata(getApplicationContext(),"temp_street",obj1.getString("Street"));
                                        baseActivity.add_spdata(getApplicationContext(),"temp_locality",obj1.getString("Locality"));
                                        baseActivity.add_spdata(getApplicationContext(),"temp_landmark",obj1.getString("Landmark"));

                                        baseActivity.add_spdata(getApplicationContext(),"temp_profileURL",obj1.getString("imagepath"));
                                        baseActivity.add_spdata(getApplicationContext(),"temp_frontURL","");
                                        baseActivity.add_spdata(getApplicationContext(),"temp_backURL","");
                                        baseActivity.add_spdata(getApplicationContext(),"temp_aadharURL",obj1.getString("IdProof"));

                                        baseActivity.add_spdata(getApplicationContext(),"temp_familyno",obj1.getString("FamilyNumber"));
                                        baseActivity.add_spdata(getApplicationContext(),"temp_relation",obj1.getString("FamilyRelation"));
                                    }
                                }catch (Exception e){

                                }
                            }
                        }
                    }catch(Exception e){
                        resultCode = "";
                        resultMessage = e.getMessage();
                    }

                    Profile.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.cancel();
                            // Both branches call open_dialog, so the dialog flow starts even after
                            // a rejected or unparseable reply; any code other than "0X1",
                            // including the "" set on a parse error, also shows resultMessage in a
                            // snackbar.
                            if (resultCode.equalsIgnoreCase("0X1")) {
                                open_dialog();
                            }
                            else {
                                open_dialog();
                                show_snakebar(resultMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached on a transport or HTTP-status failure; unlike the branch above, it
                    // does not call open_dialog.
                    Profile.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.cancel();
                            show_snakebar("Network Error");
                        }
                    });
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        });
        t.start();
    }

    /**
     * Shows a long snackbar on the activity's root content view; the CLOSE action's empty listener
     * still dismisses the bar, because a Snackbar closes itself when its action is tapped.
     */
    public void show_snakebar(String message) {
        Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setAction("CLOSE", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

        snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
        snackbar.show();
    }

    /**
     * Posts seven form fields to the URL the caller passes in: the stored mobile number, session
     * id, circle name and user type, plus the given family number, its OTP and the relation. The
     * result is reported through a dialog on the UI thread.
     */
    public void update_profile(final String url, final String fmobile, final String relation, final String otpfmobile) {
        progressDialog.show();
        Thread t = new Thread(new Runnable() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                try{
                    HttpPost httpPost = new HttpPost(url);

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
                    nameValuePairs.add((new BasicNameValuePair("MobileNo",BaseActivity.get_spdata(Profile.this,"mobile"))));
                    nameValuePairs.add((new BasicNameValuePair("s_key",BaseActivity.get_spdata(Profile.this.getApplicationContext(),"session_id"))));
                    nameValuePairs.add((new BasicNameValuePair("FamilyNumber",fmobile)));
                    nameValuePairs.add((new BasicNameValuePair("FamilyNumberOtp",otpfmobile)));
                    nameValuePairs.add((new BasicNameValuePair("FamilyRelation",relation)));
                    nameValuePairs.add((new BasicNameValuePair("CircleName",BaseActivity.get_spdata(Profile.this.getApplicationContext(),"circlename"))));
                    nameValuePairs.add((new BasicNameValuePair("utype",BaseActivity.get_spdata(Profile.this.getApplicationContext(),"utype"))));

                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String response = client.execute(httpPost, responseHandler);
                    System.out.println("Response : " + response);

                    try{
                        String newresponse = "["+response+"]";
                        JSONArray jsonArray = new JSONArray(newresponse);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            resultCode = obj.getString("XCNF1");
                            // This endpoint's message is read from XCNF2, not from the "message"
                            // field used by Display_Profile.
                            resultMessage = obj.getString("XCNF2");
                        }
                    }catch(Exception e){
                        resultCode = "";
                        resultMessage = e.getMessage();
                    }

                    Profile.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.cancel();
                            if (resultCode.equalsIgnoreCase("0X1")) {
                                // p_status5 is written just before the nested checks, so reaching
                                // profile_status "Y" depends on p_status1, p_status3 and p_status4
                                // all being "1". Only then is the local showAlertDialog used,
                                // whose OK opens the home page; every other outcome uses
                                // Connection_dialog.
                                baseActivity.add_spdata(getApplicationContext(), "p_status5", "1");
                                if (BaseActivity.get_spdata(getApplicationContext(),"p_status1").equals("1")){
                                    if (BaseActivity.get_spdata(getApplicationContext(),"p_status3").equals("1")){
                                        if (BaseActivity.get_spdata(getApplicationContext(),"p_status4").equals("1")){
                                            if (BaseActivity.get_spdata(getApplicationContext(),"p_status5").equals("1")){
                                                baseActivity.add_spdata(getApplicationContext(), "profile_status", "Y");
                                                showAlertDialog(Profile.this, "Success!!", resultMessage, true);
                                            }
                                            else {
                                                new Connection_dialog().showAlertDialog(Profile.this, "Success!!", resultMessage, true);
                                            }
                                        }
                                        else {
                                            new Connection_dialog().showAlertDialog(Profile.this, "Success!!", resultMessage, true);
                                        }
                                    }
                                    else {
                                        new Connection_dialog().showAlertDialog(Profile.this, "Success!!", resultMessage, true);
                                    }
                                }
                                else {
                                    new Connection_dialog().showAlertDialog(Profile.this, "Success!!", resultMessage, true);
                                }
                            }
                            else {
                                new Connection_dialog().showAlertDialog(Profile.this, "Oops!!", resultMessage, false);
                            }
                        }
                    });

                } catch (Exception e) {
                    // Any network, HTTP-status or encoding failure shows the exception's message
                    // in an error dialog after cancelling the progress dialog.
                    Profile.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.cancel();
                            new Connection_dialog().showAlertDialog(Profile.this, "Error", e.getMessage(), false);
                        }
                    });
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        });
        t.start();
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground JPEG-encodes the
     * bitmap to Base64 on a worker thread, and onPostExecute stores the string on the UI thread
     * and shows Dialog_p4.
     */
    class Async_BitmapWorkerTask extends AsyncTask<Integer, Void, String> {
        private final Bitmap bitmap;
        private int data = 0;

        public Async_BitmapWorkerTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        protected String encodeBitmap(Integer... params) {
            try{
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 50 keeps the JPEG small; Base64.DEFAULT wraps its output with line
                // breaks, so the stored string contains newlines.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                byte[] imageBytes = baos.toByteArray();
                // The result also goes into the shared encodedImage field, which this method
                // returns.
                encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            }catch (Exception e){
                progressDialog.cancel();
            }
            return encodedImage;
        }

        protected void storeEncodedImage(String r) {
            // The key comes from photoType, read when the task finishes, not when it started; with
            // an unrecognised photoType nothing is stored, but the dialog below still appears.
            if (photoType.equalsIgnoreCase("Profile")) {
                baseActivity.add_spdata(Profile.this,"temp_profile",r);
            }
            else if(photoType.equalsIgnoreCase("Front")) {
                baseActivity.add_spdata(Profile.this,"temp_front",r);
            }
            else if(photoType.equalsIgnoreCase("Back")){
                baseActivity.add_spdata(Profile.this,"temp_back",r);
            }
            else if(photoType.equalsIgnoreCase("Aadhar")){
                baseActivity.add_spdata(Profile.this,"temp_aadhar",r);
            }
            // Every finished task cancels the shared progress dialog and shows Dialog_p4,
            // whichever image type was stored.
            progressDialog.cancel();
            new Dialog_p4().showDialog(Profile.this);
        }

        @Override
        protected String doInBackground(Integer... params) {
            return encodeBitmap(params);
        }

        @Override
        protected void onPostExecute(String result) {
            storeEncodedImage(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
    }
}
