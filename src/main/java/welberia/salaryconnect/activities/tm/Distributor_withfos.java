/*
 * Shows one distributor's details, taken from the launching intent, together with a list of that
 * distributor's field staff ("Champs") fetched from the server. Approving or declining a staff
 * member goes through confirmation dialogs into approve_fos. From the screen the user can also
 * open staff details, the profile, holidays, the add-staff screen, a map of recorded coordinates,
 * and a timing editor that reports back through onActivityResult. get_fos fills a set of parallel
 * String arrays on a background thread; the click handlers and approve_fos later read those arrays
 * by list position. salaryAmount is shared between the list clicks, the salary dialog and
 * approve_fos, and holds the last value any of them set.
 */
package welberia.salaryconnect.activities.tm;

import welberia.salaryconnect.constants.Main_url;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.Distributor_profile;
import welberia.salaryconnect.activities.common.MapsActivity;
import welberia.salaryconnect.activities.distributor.Add_holiday;
import welberia.salaryconnect.adapter.Adapter_foslist;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;
import welberia.salaryconnect.utils.MovableFloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

public class Distributor_withfos extends BaseActivity {
    TextView mobileText, nameText, openTimeText, closeTimeText, workingHourText, addressText, errorText;
    MovableFloatingActionButton addFosButton, holidaysButton, profileButton, showLocationButton;
    ListView fosList;
    ProgressBar fosProgress;
    ImageView editImage;
    String statusCode, statusMessage;
    /**
     * Parallel arrays indexed by list position: get_fos allocates every one with the length of the
     * same server array, so index j in each array describes the same staff member. They stay null
     * until the first successful fetch and are replaced as new objects on every later one.
     */
    String[] employeeNames, mobileNumbers, fosNotes, imagePaths, latitudes, longitudes, outLatitudes, outLongitudes, approvalStatuses, distributorLatitudes, distributorLongitudes, basicSalaries;
    EditText amountInput;
    /**
     * These coordinate and name lists are cleared and rebuilt from the arrays above on each tap of
     * the map button, so they only hold rows from the latest fetch.
     */
    ArrayList<String> ciLatitudes = new ArrayList<>();
    ArrayList<String> ciLongitudes = new ArrayList<>();
    ArrayList<String> ciNames = new ArrayList<>();

    ArrayList<String> coLatitudes = new ArrayList<>();
    ArrayList<String> coLongitudes = new ArrayList<>();
    ArrayList<String> coNames = new ArrayList<>();

    ArrayList<String> distLatitudes = new ArrayList<>();
    ArrayList<String> distLongitudes = new ArrayList<>();
    /**
     * Kept as a field so approve_fos can cancel the salary dialog once the server accepts the
     * approval.
     */
    Dialog basicSalaryDialog;
    /**
     * Sent as the BasicSalary form field. The list click handlers preset it to the row's stored
     * salary, and the salary dialog overwrites it with the typed amount.
     */
    String salaryAmount = "";
    CShowProgress progress;

    /**
     * Opens the salary-entry dialog used when a staff member with no recorded salary is being
     * activated. Submitting a non-empty amount stores it in salaryAmount and calls approve_fos
     * with "Approve". The dialog is not closed here; approve_fos cancels it only after a success
     * response.
     */
    public void add_basicsalary(Context context, final int fospos) {
        try {
            // Replaces the shared progress helper that approve_fos will show and hide.
            progress = new CShowProgress();
            basicSalaryDialog = new Dialog(context);
            basicSalaryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            basicSalaryDialog.setContentView(R.layout.dialog_basicsalary);
            basicSalaryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            amountInput = (EditText) basicSalaryDialog.findViewById(R.id.et_amount);
            TextView submitText = (TextView) basicSalaryDialog.findViewById(R.id.tv_submit);
            submitText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty field only sets an error on the input and sends nothing; the branch
                    // on length() == 0 is the only other case reached.
                    if (amountInput.length() > 0) {
                        salaryAmount = amountInput.getText().toString();
                        // User type "E" posts to the RM approval endpoint; every other type posts
                        // to the TM endpoint. The same choice is repeated in
                        // dialog_for_confirmation.
                        if (get_spdata(Distributor_withfos.this, "utype").equalsIgnoreCase("E")) {
                            approve_fos(fospos, "Approve", Main_url.urll+"ApproveDistributorAndDSTByRM");
                        } else {
                            approve_fos(fospos, "Approve", Main_url.urll+"ApproveDistributorAndDSTByTM");
                        }
                    } else if (amountInput.length() == 0) {
                        amountInput.setError("Fill amount");
                    }
                }
            });
            basicSalaryDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Posts six form fields on a new thread and reads the status pair XCNF1 and XCNF2 into
     * statusCode and statusMessage. The result is then handed to the UI thread. Code "0X1" shows a
     * success alert and reloads the list; any other code shows the server's message as an error.
     * Any exception during the request or parsing, including a missing key, ends in the generic
     * "Network Error" alert.
     */
    public void approve_fos(final int pos, final String actionType, final String url) {
        // Shown on the calling (UI) thread before the worker starts; each outcome below hides it
        // again on the UI thread.
        progress.showProgress(Distributor_withfos.this);
        Thread t = new Thread(new Runnable() {
            HttpClient httpclient;
            HttpPost httppost;
            String responseBody;

            @Override
            public void run() {
                httpclient = new DefaultHttpClient();
                try {
                    httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Distributor_withfos.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Distributor_withfos.this, "session_id")));
                    // The staff member is identified to the server by the mobile number at this
                    // list position.
                    nameValuePairs.add(new BasicNameValuePair("EmployeeId", mobileNumbers[pos]));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Distributor_withfos.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", actionType));
                    nameValuePairs.add(new BasicNameValuePair("BasicSalary", salaryAmount));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    responseBody = httpclient.execute(httppost, responseHandler);
                    try {
                        // The body is wrapped in brackets so that a single JSON object parses as a
                        // one-element array. For example, {"XCNF1":"0X1","XCNF2":"Done"} becomes
                        // [{...}], and the loop runs once, setting statusCode "0X1" and
                        // statusMessage "Done".
                        JSONArray jarray = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject jobj = (JSONObject) jarray.get(i);
                            statusCode = jobj.getString("XCNF1");
                            statusMessage = jobj.getString("XCNF2");
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    // Views may only be touched on the UI thread, so the outcome is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                new Connection_dialog().showAlertDialog(Distributor_withfos.this, "Success!!", statusMessage, true);
                                // get_fos only starts its own thread and returns, so the list
                                // refreshes later. The salary check below decides whether the
                                // salary dialog was the path taken for this row.
                                get_fos(Main_url.urll+"TMWiseDistributorWiseFOSList");
                                // A stored salary of "" or "null" is the case in which
                                // add_basicsalary opened the dialog, so only then is there a
                                // dialog to close.
                                if (basicSalaries[pos].equalsIgnoreCase("") || basicSalaries[pos].equalsIgnoreCase("null")) {
                                    basicSalaryDialog.cancel();
                                }
                            } else {
                                new Connection_dialog().showAlertDialog(Distributor_withfos.this, "Oops!!", statusMessage, false);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            new Connection_dialog().showAlertDialog(Distributor_withfos.this, "Oops!!", "Network Error", false);
                        }
                    });
                } finally {
                    // Runs after success and after failure alike, releasing the connection manager
                    // created for this single request.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        });
        t.start();
    }

    /**
     * Shows a YES/NO alert whose YES action is chosen by the message text. Text containing "Do you
     * want to activate" leads to an approval: through the salary dialog when the row has no salary
     * ("" or "null"), otherwise directly. Any other text sends a "Decline". For example, the
     * long-click text "Do you want to deactivate this Champ now ?" does not contain that phrase,
     * so it declines.
     */
    public void dialog_for_confirmation(Context context, final int adapterPosition, final String message) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Alert").setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (message.contains("Do you want to activate")) {
                                if (basicSalaries[adapterPosition].equalsIgnoreCase("") || basicSalaries[adapterPosition].equalsIgnoreCase("null")) {
                                    add_basicsalary(Distributor_withfos.this, adapterPosition);
                                } else {
                                    if (get_spdata(Distributor_withfos.this, "utype").equalsIgnoreCase("E")) {
                                        approve_fos(adapterPosition, "Approve", Main_url.urll+"ApproveDistributorAndDSTByRM");
                                    } else {
                                        approve_fos(adapterPosition, "Approve", Main_url.urll+"ApproveDistributorAndDSTByTM");
                                    }
                                }
                            } else {
                                if (get_spdata(Distributor_withfos.this, "utype").equalsIgnoreCase("E")) {
                                    approve_fos(adapterPosition, "Decline", Main_url.urll+"ApproveDistributorAndDSTByRM");
                                } else {
                                    approve_fos(adapterPosition, "Decline", Main_url.urll+"ApproveDistributorAndDSTByTM");
                                }
                            }
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            Dialog alert = alertDialog.show();
            // The title divider and title are looked up by platform resource names. If a theme
            // lacks them, the lookup yields null and the recoloring throws into the catch below;
            // the dialog has already been shown by then, so it simply keeps its default colors.
            int dividerId = alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = alert.findViewById(dividerId);
            divider.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            TextView tv = (TextView) alert.findViewById(alert.getContext().getResources().getIdentifier("android:id/alertTitle", null, null));
            tv.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the staff list for the distributor whose mobile number came in the intent. The list
     * and map button are hidden and the spinner is shown before the worker thread posts four form
     * fields. On "0X1" the "dstlists" array is parsed into the twelve parallel arrays, and the UI
     * thread then binds them to an Adapter_foslist. Other codes show the server message instead,
     * and exceptions show "Network Error"; in both of those cases the list and map button stay
     * hidden.
     */
    public void get_fos(final String url) {
        fosList.setVisibility(View.INVISIBLE);
        errorText.setText("");
        showLocationButton.setVisibility(View.INVISIBLE);
        fosProgress.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            HttpClient httpclient;
            HttpPost httppost;
            String responseBody;

            @Override
            public void run() {
                httpclient = new DefaultHttpClient();
                try {
                    httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Distributor_withfos.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Distributor_withfos.this, "session_id")));
                    // The distributor is identified by the "mobile" extra of the intent that
                    // opened this screen.
                    nameValuePairs.add(new BasicNameValuePair("DistributorNo", getIntent().getStringExtra("mobile")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Distributor_withfos.this, "circlename")));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    responseBody = httpclient.execute(httppost, responseHandler);
                    try {
                        JSONArray jarray = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject jobj = (JSONObject) jarray.get(i);
                            statusCode = jobj.getString("XCNF1");
                            statusMessage = jobj.getString("XCNF2");
                            // The arrays are only rebuilt on success, so a failing code leaves the
                            // previous arrays in place while the list stays hidden.
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                String arrayData = jobj.getString("dstlists");
                                try {
                                    JSONArray jsonArray = new JSONArray(arrayData);
                                    // All arrays take the same length here, which keeps positions
                                    // aligned for the adapter, the click handlers and the map
                                    // builder.
                                    mobileNumbers = new String[jsonArray.length()];
                                    employeeNames = new String[jsonArray.length()];
                                    imagePaths = new String[jsonArray.length()];
                                    latitudes = new String[jsonArray.length()];
                                    longitudes = new String[jsonArray.length()];
                                    outLatitudes = new String[jsonArray.length()];
                                    outLongitudes = new String[jsonArray.length()];
                                    distributorLatitudes = new String[jsonArray.length()];
                                    distributorLongitudes = new String[jsonArray.length()];
                                    fosNotes = new String[jsonArray.length()];
                                    approvalStatuses = new String[jsonArray.length()];
                                    basicSalaries = new String[jsonArray.length()];
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject object = (JSONObject) jsonArray.get(j);
                                        employeeNames[j] = object.getString("Name");
                                        mobileNumbers[j] = object.getString("MobileNo");
                                        imagePaths[j] = object.getString("imagepath");
                                        latitudes[j] = object.getString("Latitude");
                                        longitudes[j] = object.getString("Longitude");
                                        outLatitudes[j] = object.getString("LatitudeOut");
                                        outLongitudes[j] = object.getString("LongitudeOut");
                                        distributorLatitudes[j] = object.getString("DistributorLatitude");
                                        distributorLongitudes[j] = object.getString("DistributorLongitude");
                                        approvalStatuses[j] = object.getString("UserApprovedStatus");
                                        basicSalaries[j] = object.getString("BasicSalary");
                                        // Every row gets a blank note; the adapter still receives
                                        // the array alongside the other columns.
                                        fosNotes[j] = "";
                                    }
                                } catch (Exception e) {
                                    throw e;
                                }
                            }
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fosProgress.setVisibility(View.INVISIBLE);
                            // statusCode is read again here, after the worker thread has set it;
                            // that thread posts this runnable only once parsing has finished.
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                showLocationButton.setVisibility(View.VISIBLE);
                                fosList.setVisibility(View.VISIBLE);
                                Adapter_foslist adapter_foslist = new Adapter_foslist(Distributor_withfos.this, imagePaths, employeeNames, mobileNumbers, fosNotes, approvalStatuses, "change");
                                fosList.setAdapter(adapter_foslist);
                            } else {
                                errorText.setText(statusMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fosProgress.setVisibility(View.INVISIBLE);
                            errorText.setText("Network Error");
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        });
        t.start();
    }


    /**
     * Request code shared by the edit icon and the alert's OK button; both open the timing screen
     * and are answered in onActivityResult.
     */
    private static final int TIME_REQUEST = 1999;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TIME_REQUEST) {
            String time = "";
            try {
                time = data.getStringExtra("time");
                String[] tgs = time.split("/");
                openTimeText.setText(tgs[0]);
                closeTimeText.setText(tgs[1]);

                addFosButton.setVisibility(View.VISIBLE);
                editImage.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            try {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                String currentTime = format.format(Calendar.getInstance().getTime());
                // Spaces are removed before parsing with the pattern "HH:mm", so the displayed
                // text must reduce to hours and minutes in that form.
                Date date1 = format.parse(openTimeText.getText().toString().replaceAll(" ", ""));
                Date date2 = format.parse(closeTimeText.getText().toString().replaceAll(" ", ""));
                // The absolute difference of two same-day times is used. For example, 09:00 to
                // 18:30 gives 34,200,000 ms, so Hours is 9 and Mins is 30, and the text is "9:30
                // Hrs.". 22:00 and 06:00 give 16 hours, shown as "16:0 Hrs."; minutes are not
                // zero-padded.
                long mills = Math.abs(date2.getTime() - date1.getTime());

                int Hours = (int) (mills / (1000 * 60 * 60));
                int Mins = (int) (mills / (1000 * 60)) % 60;

                long Secs = (int) (mills / 1000) % 60;

                String diff = Hours + ":" + Mins + " Hrs.";
                workingHourText.setText(diff);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_distributor_withfos, frameLayout);
        tv_head.setText(getIntent().getStringExtra("name"));
        progress = new CShowProgress();
        nameText = (TextView) findViewById(R.id.tv_name);
        addFosButton = (MovableFloatingActionButton) findViewById(R.id.fb_addfos);
        // For any user type other than "D", the add button is shrunk to zero size. The visibility
        // changes made later do not restore that size.
        if (!get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
            addFosButton.getLayoutParams().height = 0;
            addFosButton.getLayoutParams().width = 0;
        }
        mobileText = (TextView) findViewById(R.id.tv_mobile);
        openTimeText = (TextView) findViewById(R.id.tv_opentime);
        closeTimeText = (TextView) findViewById(R.id.tv_closetime);
        workingHourText = (TextView) findViewById(R.id.tv_workinghour);
        addressText = (TextView) findViewById(R.id.tv_address);
        holidaysButton = (MovableFloatingActionButton) findViewById(R.id.fb_holidays);
        profileButton = (MovableFloatingActionButton) findViewById(R.id.fb_profile);
        fosList = (ListView) findViewById(R.id.lv_fos);
        fosProgress = (ProgressBar) findViewById(R.id.pb_fos);
        editImage = (ImageView) findViewById(R.id.iv_edit);
        errorText = (TextView) findViewById(R.id.tv_error);
        showLocationButton = (MovableFloatingActionButton) findViewById(R.id.fb_showlocation);

        nameText.setText(getIntent().getStringExtra("name"));
        mobileText.setText(getIntent().getStringExtra("mobile"));
        openTimeText.setText(getIntent().getStringExtra("OfficeOpenTime"));
        closeTimeText.setText(getIntent().getStringExtra("OfficeCloseTime"));
        workingHourText.setText(getIntent().getStringExtra("workinghour") + " Hrs");
        addressText.setText(getIntent().getStringExtra("address"));

        get_fos(Main_url.urll+"TMWiseDistributorWiseFOSList");
        fosList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                salaryAmount = basicSalaries[position];
                if (!approvalStatuses[position].equalsIgnoreCase("2")) {
                    dialog_for_confirmation(Distributor_withfos.this, position, "Do you want to deactivate this Champ now ?");
                }
                return true;
            }
        });
        fosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override

            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                salaryAmount = basicSalaries[position];
                if (approvalStatuses[position].equalsIgnoreCase("0")) {
                    if (get_spdata(Distributor_withfos.this, "utype").equalsIgnoreCase("D")||get_spdata(Distributor_withfos.this, "utype").equalsIgnoreCase("E")){
                        dialog_for_confirmation(Distributor_withfos.this, position, "This Champ is not activated yet. Do you want to activate now ?");
                    }else {
                        new Connection_dialog().showAlertDialog(Distributor_withfos.this, "Oops!!", "This Champ is not activated yet.", false);
                    }
                } else if (approvalStatuses[position].equalsIgnoreCase("2")) {
                    dialog_for_confirmation(Distributor_withfos.this, position, "This Champ is deactivated . Do you want to activate now ?");
                } else {
                    // A missing image path ("null" or "") is treated as a profile the staff member
                    // has not filled in, so no details screen is opened.
                    if (imagePaths[position].equalsIgnoreCase("null") || imagePaths[position].equalsIgnoreCase("")) {
                        new Connection_dialog().showAlertDialog(Distributor_withfos.this, "Alert", "Champ not updated his profile ,so you can not get any information about him", false);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), Single_fos_details.class);
                        intent.putExtra("name", employeeNames[position]);
                        intent.putExtra("mobile", mobileNumbers[position]);
                        startActivity(intent);
                    }
                }
            }
        });

        // Opens the holidays screen with a fixed heading; nothing from this screen's data is
        // passed along.
        holidaysButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Add_holiday.class);
                intent.putExtra("heading", "Holidays");
                startActivity(intent);
            }
        });
        // Passes the open and close times and working hours as currently displayed, so values
        // updated through onActivityResult reach the profile rather than the original extras.
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Distributor_withfos.this, Distributor_profile.class);
                intent.putExtra("name", getIntent().getStringExtra("name"));
                intent.putExtra("mobile", getIntent().getStringExtra("mobile"));
                intent.putExtra("image", getIntent().getStringExtra("image"));
                intent.putExtra("OfficeOpenTime", openTimeText.getText().toString());
                intent.putExtra("OfficeCloseTime", closeTimeText.getText().toString());
                intent.putExtra("address", getIntent().getStringExtra("address"));
                intent.putExtra("Latitude", getIntent().getStringExtra("Latitude"));
                intent.putExtra("Longitude", getIntent().getStringExtra("Longitude"));
                intent.putExtra("workinghour", workingHourText.getText().toString());
                intent.putExtra("FosCount", getIntent().getStringExtra("FosCount"));
                startActivity(intent);
            }
        });
        // Forwards the same distributor extras plus blank staff name and mobile. finish() removes
        // this screen, so returning from the add-staff screen does not come back here.
        addFosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Distributor_withfos.this, Add_fos.class);
                intent.putExtra("name", getIntent().getStringExtra("name"));
                intent.putExtra("mobile", getIntent().getStringExtra("mobile"));
                intent.putExtra("image", getIntent().getStringExtra("image"));
                intent.putExtra("OfficeOpenTime", openTimeText.getText().toString());
                intent.putExtra("OfficeCloseTime", closeTimeText.getText().toString());
                intent.putExtra("address", getIntent().getStringExtra("address"));
                intent.putExtra("Latitude", getIntent().getStringExtra("Latitude"));
                intent.putExtra("Longitude", getIntent().getStringExtra("Longitude"));
                intent.putExtra("workinghour", workingHourText.getText().toString());
                intent.putExtra("FosCount", getIntent().getStringExtra("FosCount"));
                intent.putExtra("fosname", "");
                intent.putExtra("fosmobile", "");
                startActivity(intent);
                finish();
            }
        });

        // Builds the map input from the current arrays. A row is kept when either coordinate
        // string is longer than three characters, so "0" and "" are dropped while "12.97" is kept.
        // Each list is sent as its toString text, for example "[12.97, 13.01]". The distributor's
        // own coordinates are collected per row without names. Before the first successful fetch
        // the arrays are null, and the exception's message is shown as a toast.
        showLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ciLatitudes.clear();
                ciLongitudes.clear();
                coLatitudes.clear();
                coLongitudes.clear();
                distLatitudes.clear();
                distLongitudes.clear();
                ciNames.clear();
                coNames.clear();
                try {
                    // The loop length comes from latitudes; get_fos gives all the arrays that same
                    // length.
                    for (int i = 0; i < latitudes.length; i++) {
                        if (latitudes[i].length() > 3 || longitudes[i].length() > 3) {
                            ciLatitudes.add(latitudes[i]);
                            ciLongitudes.add(longitudes[i]);
                            ciNames.add(employeeNames[i]);
                        }
                        if (outLatitudes[i].length() > 3 || outLongitudes[i].length() > 3) {
                            coLatitudes.add(outLatitudes[i]);
                            coLongitudes.add(outLongitudes[i]);
                            coNames.add(employeeNames[i]);
                        }
                        if (distributorLatitudes[i].length() > 3 || distributorLongitudes[i].length() > 3) {
                            distLatitudes.add(distributorLatitudes[i]);
                            distLongitudes.add(distributorLongitudes[i]);
                        }
                    }
                    Intent sendLocation = new Intent(Distributor_withfos.this, MapsActivity.class);
                    sendLocation.putExtra("send_cilat", "" + ciLatitudes);
                    sendLocation.putExtra("send_cilng", "" + ciLongitudes);

                    sendLocation.putExtra("send_colat", "" + coLatitudes);
                    sendLocation.putExtra("send_colng", "" + coLongitudes);

                    sendLocation.putExtra("send_distlat", "" + distLatitudes);
                    sendLocation.putExtra("send_distlng", "" + distLongitudes);

                    sendLocation.putExtra("ciname", "" + ciNames);
                    sendLocation.putExtra("coname", "" + coNames);

                    sendLocation.putExtra("type", "Multiple");
                    startActivity(sendLocation);
                } catch (Exception e) {
                    Toast.makeText(Distributor_withfos.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A working-hour extra of "null", "" or "0" means the shop timing is missing. The edit
        // icon is then shown, the add button is hidden, and the custom alert below is shown, whose
        // OK button opens the timing screen.
        if (getIntent().getStringExtra("workinghour").equalsIgnoreCase("null") || getIntent().getStringExtra("workinghour").equalsIgnoreCase("") || getIntent().getStringExtra("workinghour").equalsIgnoreCase("0")) {
            editImage.setVisibility(View.VISIBLE);
            addFosButton.setVisibility(View.INVISIBLE);
            showAlertDialog(Distributor_withfos.this, "Oops!!", "Shop's open time , close time and location not available, please add this befor add Champ.", false);
        } else {
            editImage.setVisibility(View.INVISIBLE);
            addFosButton.setVisibility(View.VISIBLE);
        }
        // The edit icon starts the same timing screen for a result as the alert's OK button; both
        // send an empty "type".
        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Add_distributor_timing.class);
                intent.putExtra("name", getIntent().getStringExtra("name"));
                intent.putExtra("mobile", getIntent().getStringExtra("mobile"));
                intent.putExtra("type", "");
                startActivityForResult(intent, TIME_REQUEST);
            }
        });
    }

    /**
     * Shows the custom alert layout, with the success icon when status is true and the error icon
     * otherwise. Whatever the heading or message, its OK button starts the timing screen for a
     * result under TIME_REQUEST and then closes the dialog, so it is only suited to the
     * missing-timing prompt in onCreate.
     */
    public void showAlertDialog(Context context, String heading, String message, Boolean status) {
        try {
            final Dialog alertDialog = new Dialog(context);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(R.layout.dialog_alert);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ImageView iconImage = (ImageView) alertDialog.findViewById(R.id.iv_alert);
            TextView headingText = (TextView) alertDialog.findViewById(R.id.tv_heading);
            TextView messageText = (TextView) alertDialog.findViewById(R.id.tv_message);
            headingText.setText(heading);
            messageText.setText(message);
            TextView okText = (TextView) alertDialog.findViewById(R.id.tv_ok);
            if (status) {
                iconImage.setImageResource(R.drawable.icon_successful);
            } else {
                iconImage.setImageResource(R.drawable.icon_error);
            }
            okText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Add_distributor_timing.class);
                    intent.putExtra("name", getIntent().getStringExtra("name"));
                    intent.putExtra("mobile", getIntent().getStringExtra("mobile"));
                    intent.putExtra("type", "");
                    startActivityForResult(intent, TIME_REQUEST);
                    alertDialog.cancel();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
        }
    }
}
