/*
 * Activity screen that lets the signed-in user write a message and send it to receivers picked
 * from a server-supplied list, using form-encoded HTTP POSTs. onCreate wires up the spinners, the
 * date and time pickers and the send button, then calls get_dst_from_server to fill the
 * multi-select receiver spinner with "name:mobile" entries. The send handler validates the form,
 * rebuilds receiverMobiles from the current selection, and starts method_for_post_concern or
 * method_for_post_invitation depending on the selected message type. Each network method runs on a
 * new thread and writes the reply into shared fields such as responseCode and responseMessage. It
 * then uses runOnUiThread to hide the progress indicator and show a result dialog.
 */
package welberia.salaryconnect.activities.distributor;

import welberia.salaryconnect.constants.Main_url;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;
import welberia.salaryconnect.utils.KeyPairBoolData;
import welberia.salaryconnect.utils.MultiSpinnerSearch;
import welberia.salaryconnect.utils.SpinnerListener;

import java.text.ParseException;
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

/**
 * Fields hold the views plus state that click handlers, worker threads and UI callbacks share, so
 * each request reads whatever the last selection or reply left in them.
 */
public class Create_message_distributor extends BaseActivity {
    /**
     * Entries shown in messageTypeSpinner; the chosen string is sent as MessageType and also picks
     * which extra layout the type listener in onCreate expands.
     */
    String[] messageTypes = {"Message", "Appreciation", "Warning"};
    String[] warningTypes = {"Discipline", "Performance", "Behaviour", "Integrity"};
    /**
     * Text of the receiver spinner's current selection, set by its item listener; the initial
     * "Select Champ" value counts as nothing selected in the send validation, which splits this
     * text on "," and then ":".
     */
    String selectedChamp = "Select Champ";
    EditText messageInput,placeInput;
    Spinner messageTypeSpinner,warningTypeSpinner;
    TextView sendButton,dateView,fromTimeView,toTimeView;
    MultiSpinnerSearch receiverSpinner;
    /**
     * responseCode and the two message fields are written by worker threads and read later in
     * UI-thread callbacks; timeTarget tells the shared time listener which view to fill.
     */
    String responseCode, statusMessage, responseMessage,timeTarget;
    /**
     * Parallel arrays filled by get_dst_from_server, one slot per entry in the fetched list;
     * dstNames holds "RetailerName:MobileNo" labels for the spinner.
     */
    String[] dstNames = null;
    String[] dstMobiles = null;
    /**
     * Rebuilt from selectedChamp on each valid send and read by both post methods on their worker
     * threads.
     */
    ArrayList<String> receiverMobiles = new ArrayList<String>();
    String[] selectedParts = null;
    String[] dateParts = null;
    Calendar dateCalendar,timeCalendar;
    LinearLayout invitationLayout,warningLayout;
    /**
     * Set by the send handler to "AllFOS" when every fetched entry is selected and to "Individual"
     * otherwise; only method_for_post_concern sends it.
     */
    String actionType = "AllFOS";
    CShowProgress progressHelper;
    /**
     * Size of the last fetched list, compared with the number of selected receivers to choose
     * actionType; it stays 0 if no list was parsed.
     */
    int fosCount = 0;
    /**
     * One listener serves both time views; timeTarget, set just before a picker opens, decides
     * which view gets the result.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker timePicker, int hr, int min)
        {
            try {
                // hr and min are joined without padding, e.g. 14 and 5 give "14:5", which the
                // HH:mm parser still accepts; in an English locale the hh:mm a format then shows
                // "02:05 PM".
                String _24HourTime = hr+":"+min;
                SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
                SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
                Date _24HourDt = _24HourSDF.parse(_24HourTime);
                System.out.println(_24HourDt);
                System.out.println(_12HourSDF.format(_24HourDt));
                // The click handlers set timeTarget to "From" or "To", so the else branch fills
                // the end time.
                if(timeTarget.equalsIgnoreCase("From")){
                    fromTimeView.setText(_12HourSDF.format(_24HourDt));
                }
                else{
                    toTimeView.setText(_12HourSDF.format(_24HourDt));
                }
            } catch (Exception e) {
                // A parse failure is only printed, and neither time view changes.
                e.printStackTrace();
            }
        }
    };
    /**
     * Opens a custom dialog with a DatePicker that starts at dateCalendar's date, blocks days
     * before now, and on Set writes the choice into dateView as D/M/YYYY.
     */
    private void Month_dialog() {
        System.out.println("Inside Dialog Box");
        final Dialog dialog = new Dialog(Create_message_distributor.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_date_picker);
        dialog.show();
        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
        Button dateTimeSet = (Button) dialog.findViewById(R.id.date_time_set);
        Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);
        // The change listener is null, so the picked date is read only when the Set button is
        // pressed.
        datePicker.init(dateCalendar.get(Calendar.YEAR),dateCalendar.get(Calendar.MONTH),dateCalendar.get(Calendar.DAY_OF_MONTH), null);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -18);
        c.add(Calendar.DAY_OF_MONTH, -1);
        Date newDate = c.getTime();
        System.out.println(new SimpleDateFormat("MMM dd yyyy").format(newDate));
        String dob = new SimpleDateFormat("MMM dd yyyy").format(newDate);
        SimpleDateFormat formatter2 = new SimpleDateFormat("MMM dd yyyy");
        long joindn=0;
        try {
            Date datdnjoin = formatter2.parse(dob);
            joindn = datdnjoin.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Runs after init, so any day before today is disabled no matter where the picker started.
        datePicker.setMinDate(System.currentTimeMillis());
        dateTimeSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // DatePicker months are zero-based, so the month at index 2 is written as 3.
                Integer month = datePicker.getMonth() + 1;
                Integer year = datePicker.getYear();
                Integer day = datePicker.getDayOfMonth();
                String monthStr = month.toString();
                if (monthStr.length() == 1) {
                    monthStr = "0" + monthStr;
                }
                String yearStr = year.toString();
                // Written without zero padding, e.g. day 5 of the month at index 2 gives "5/3/"
                // plus the year; method_for_post_invitation splits this text on "/" and relies on
                // exactly this day, month, year order.
                dateView.setText(day + "/" + month + "/" + year);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling closes the dialog and leaves dateView as it was.
                dialog.cancel();
            }
        });
    }
    /**
     * Fetches the receiver list from DistributorWiseFosList on a background thread, sending the
     * stored session key, mobile number and circle name, then fills receiverSpinner on the UI
     * thread.
     */
    public void get_dst_from_server() {
        progressHelper.showProgress(Create_message_distributor.this);
        // INVISIBLE keeps the spinner's space in the layout; it is made visible again only when
        // the reply's code is 0X1.
        receiverSpinner.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {
            public void run() {

                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(Main_url.urll+"DistributorWiseFosList");
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler1 = new BasicResponseHandler();
                    // BasicResponseHandler returns the body as a string and throws for status
                    // codes of 300 or above, which lands in the outer catch and its connectivity
                    // alert.
                    String response_str = httpclient.execute(httppost, responseHandler1);
                    System.out.println("Response : " + response_str);
                    try {
                        // The service returns a single object; wrap it so it parses as an array
                        JSONArray array_menu_list = new JSONArray("[" + response_str + "]");
                        for (int i = 0; i < array_menu_list.length(); i++) {
                            JSONObject jsonObject = (JSONObject) array_menu_list.get(i);
                            // XCNF1 is the status code the UI callback checks, and XCNF2 is the
                            // text shown in the failure dialog.
                            responseCode = jsonObject.getString("XCNF1");
                            statusMessage = jsonObject.getString("XCNF2");
                            if("0X1".equalsIgnoreCase(responseCode)){
                                // dstlists is read as a string holding JSON, so it is parsed a
                                // second time as an array.
                                String dstArray = jsonObject.getString("dstlists");
                                try{
                                    JSONArray list = new JSONArray(dstArray);
                                    // fosCount and both arrays are sized from the same list, so
                                    // the loop fills matching slots in dstNames and dstMobiles.
                                    fosCount = list.length();
                                    dstNames = new String[list.length()];
                                    dstMobiles = new String[list.length()];
                                    for(int j=0;j<list.length();j++){
                                        JSONObject dstObj = (JSONObject)list.get(j);
                                        // A name N and mobile M give the label "N:M"; the send
                                        // handler later splits the selected text on ":" and sends
                                        // the part after it as the receiver number.
                                        dstNames[j] = dstObj.getString("RetailerName") + ":" + dstObj.getString("MobileNo");
                                        dstMobiles[j] = "" + dstObj.getString("MobileNo");
                                    }
                                }
                                catch (Exception e){
                                }
                            }
                        }
                    } catch (Exception e) {}
                    // The spinner and dialogs may be touched only on the main thread, so all
                    // results are handed back through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressHelper.hideProgress();
                            List<KeyPairBoolData> listArray1 = new ArrayList<KeyPairBoolData>();
                            if("0X1".equalsIgnoreCase(responseCode)){
                                receiverSpinner.setVisibility(View.VISIBLE);
                                for (int i = 0; i <dstNames.length ; i++) {
                                    KeyPairBoolData h = new KeyPairBoolData();
                                    // Ids start at 1 and follow the order of the fetched list.
                                    h.setId(i+ 1);
                                    h.setName(dstNames[i]);
                                    h.setSelected(false);
                                    listArray1.add(h);
                                }
                                receiverSpinner.setItems(listArray1, -1, new SpinnerListener() {

                                    @Override
                                    public void onItemsSelected(List<KeyPairBoolData> items) {
                                        for (int i = 0; i < items.size(); i++) {
                                            if (items.get(i).isSelected()) {
                                            }
                                        }
                                    }
                                });
                            }
                            else{
                                // A non-success reply shows the server's own XCNF2 text.
                                new Connection_dialog( ).showAlertDialog(Create_message_distributor.this, "OOps!!", statusMessage, false);
                            }

                        }
                    });

                } catch (Exception e) {

                    // Any exception from building, sending or reading the request ends here, and
                    // the user gets the generic connectivity alert.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressHelper.hideProgress();
                            new Connection_dialog().showAlertDialog(Create_message_distributor.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });

                } finally {
                    // A new client is created per call, and the finally block shuts its connection
                    // manager down on both the success and error paths.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
    /**
     * Sends the typed message to InsertMessageByDistributor for the receivers the send handler put
     * in receiverMobiles, along with actionType; the reply code and text then drive the success or
     * failure dialog.
     */
    public void method_for_post_concern() {
        progressHelper.showProgress(Create_message_distributor.this);
        new Thread(new Runnable() {
            public void run() {

                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(Main_url.urll+"InsertMessageByDistributor");
                    // The list is an ArrayList, so the initial capacity only sizes it at first;
                    // all nine pairs below are still added.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("MessageData", messageInput.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    // Receiver numbers as a comma-separated list without brackets or spaces
                    nameValuePairs.add(new BasicNameValuePair("ReceiverMobileNo", (receiverMobiles + "").substring(1, (receiverMobiles + "").length() - 1).replace(" ", "")));
                    nameValuePairs.add(new BasicNameValuePair("SenderType", get_spdata(getApplicationContext(), "utype")));
                    // The receiver type sent here, "B", differs from the "D" that
                    // method_for_post_invitation sends.
                    nameValuePairs.add(new BasicNameValuePair("ReceiverType", "B"));
                    nameValuePairs.add(new BasicNameValuePair("MessageType", messageTypeSpinner.getSelectedItem().toString()));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", actionType));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler1 = new BasicResponseHandler();
                    String response_str = httpclient.execute(httppost, responseHandler1);
                    System.out.println("Response : " + response_str);
                    try {
                        // Wrapped in brackets for the same reason as in get_dst_from_server, so
                        // the single reply object parses as a one-item array.
                        JSONArray array_menu_list = new JSONArray("[" + response_str + "]");
                        for (int i = 0; i < array_menu_list.length(); i++) {
                            JSONObject jsonObject = (JSONObject) array_menu_list.get(i);
                            responseCode = jsonObject.getString("XCNF1");
                            responseMessage = jsonObject.getString("XCNF2");
                        }
                    } catch (Exception e) {
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressHelper.hideProgress();
                            // On success only the message text is cleared, so the chosen receivers
                            // and message type stay ready for another send.
                            if("0X1".equalsIgnoreCase(responseCode)){
                                messageInput.setText("");
                                new Connection_dialog( ).showAlertDialog(Create_message_distributor.this, "Success!!", responseMessage, true);
                            }
                            else{
                                // Failure shows whatever XCNF2 text the reply carried.
                                new Connection_dialog( ).showAlertDialog(Create_message_distributor.this, "OOps!!", responseMessage, false);
                            }

                        }
                    });

                } catch (Exception e) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressHelper.hideProgress();
                            new Connection_dialog( ).showAlertDialog(Create_message_distributor.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });

                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
    /**
     * Posts a scheduled entry to InsertSchedule, taking the date, place and both times from the
     * form together with the receivers collected in receiverMobiles.
     */
    public void method_for_post_invitation() {
        // The date text is split on the calling thread before the worker starts; an empty dateView
        // splits into one part, so reading dateParts[2] throws inside the try and the connectivity
        // alert is shown.
        dateParts = ("" + dateView.getText().toString()).split("/");
        progressHelper.showProgress(Create_message_distributor.this);
        new Thread(new Runnable() {
            public void run() {

                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(Main_url.urll+"InsertSchedule");
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("MessageData", messageInput.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    // For receiverMobiles holding 111 and 222, toString gives "[111, 222]", the
                    // substring drops the brackets and the replace removes the space, giving
                    // "111,222"; an empty list gives "".
                    nameValuePairs.add(new BasicNameValuePair("ReceiverMobileNo", (receiverMobiles + "").substring(1, (receiverMobiles + "").length() - 1).replace(" ", "")));
                    nameValuePairs.add(new BasicNameValuePair("SenderType", get_spdata(getApplicationContext(), "utype")));
                    nameValuePairs.add(new BasicNameValuePair("ReceiverType", "D"));
                    nameValuePairs.add(new BasicNameValuePair("MessageType", messageTypeSpinner.getSelectedItem().toString()));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("Place", placeInput.getText().toString()));
                    // The D/M/YYYY text is reordered to YYYY-M-D with no padding, so "5/3/Y" is
                    // sent as "Y-3-5".
                    nameValuePairs.add(new BasicNameValuePair("ScheduleDate", dateParts[2]+"-"+dateParts[1]+"-"+dateParts[0]));
                    // ExpiryDate is built from the same parts, so it always equals ScheduleDate.
                    nameValuePairs.add(new BasicNameValuePair("ExpiryDate", dateParts[2]+"-"+dateParts[1]+"-"+dateParts[0]));
                    // Both times are sent as displayed in 12-hour form, e.g. "02:05 PM", or as
                    // empty text if never picked.
                    nameValuePairs.add(new BasicNameValuePair("FromTime", fromTimeView.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("ToTime", toTimeView.getText().toString()));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler1 = new BasicResponseHandler();
                    String response_str = httpclient.execute(httppost, responseHandler1);
                    System.out.println("Response : " + response_str);
                    try {
                        JSONArray array_menu_list = new JSONArray("[" + response_str + "]");
                        for (int i = 0; i < array_menu_list.length(); i++) {
                            JSONObject jsonObject = (JSONObject) array_menu_list.get(i);
                            responseCode = jsonObject.getString("XCNF1");
                            responseMessage = jsonObject.getString("XCNF2");
                        }
                    } catch (Exception e) {
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressHelper.hideProgress();
                            // On success every invitation field is cleared so a new schedule
                            // starts from a blank form.
                            if("0X1".equalsIgnoreCase(responseCode)){
                                messageInput.setText("");
                                new Connection_dialog( ).showAlertDialog(Create_message_distributor.this, "Success!!", responseMessage, true);
                                placeInput.setText("");
                                dateView.setText("");
                                fromTimeView.setText("");
                                toTimeView.setText("");
                            }
                            else{
                                new Connection_dialog( ).showAlertDialog(Create_message_distributor.this, "Oops!!", responseMessage, false);
                            }

                        }
                    });

                } catch (Exception e) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressHelper.hideProgress();
                            new Connection_dialog( ).showAlertDialog(Create_message_distributor.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });

                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
    /**
     * Builds the screen inside the base activity's frameLayout, finds the views, attaches adapters
     * and listeners, and then starts the receiver fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into the inherited frameLayout container, so the views
        // must be looked up after this call.
        inflater.inflate(R.layout.activity_create_message_distributor, frameLayout);
        messageTypeSpinner=(Spinner)findViewById(R.id.sp_messagetype);
        ArrayAdapter<String> adapterTypes=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,messageTypes);
        adapterTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // tv_head is the heading view provided by BaseActivity.
        tv_head.setText("Create Message");
        messageInput = (EditText)findViewById(R.id.et_message);
        progressHelper = new CShowProgress();
        invitationLayout = (LinearLayout)findViewById(R.id.ll_invitation);
        dateView = (TextView)findViewById(R.id.tv_date);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Month_dialog();
            }
        });
        fromTimeView = (TextView)findViewById(R.id.tv_from);
        toTimeView = (TextView)findViewById(R.id.tv_to);
        placeInput = (EditText)findViewById(R.id.et_place);
        warningLayout = (LinearLayout)findViewById(R.id.ll_warningtype);
        // Both calendars are captured once here, so the pickers open at the time the screen was
        // created.
        dateCalendar = Calendar.getInstance();
        timeCalendar = Calendar.getInstance();
        warningTypeSpinner=(Spinner)findViewById(R.id.sp_warningtype);
        ArrayAdapter<String> adapterWarning=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,warningTypes);
        adapterWarning.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        warningTypeSpinner.setAdapter(adapterWarning);
        messageTypeSpinner.setAdapter(adapterTypes);
        sendButton = (TextView)findViewById(R.id.tv_send);
        fromTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeTarget = "From";
                // The last argument turns off 24-hour view, so the picker uses AM and PM.
                new TimePickerDialog(Create_message_distributor.this, timeSetListener, timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE), false).show();
            }
        });
        toTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeTarget = "To";
                new TimePickerDialog(Create_message_distributor.this, timeSetListener, timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE), false).show();
            }
        });
        receiverSpinner = (MultiSpinnerSearch)findViewById(R.id.searchMultiSpinnerUnlimited);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validate the input and send, or flag the missing fields
                if(!messageTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Invitation")){
                    // For the message types in messageTypes, a send needs non-empty text and a
                    // receiver selection other than the initial "Select Champ".
                    if(messageInput.length() > 0 && !selectedChamp.equalsIgnoreCase("Select Champ")){
                        receiverMobiles.clear();
                        // A selection such as "A:111,B:222" splits into two entries, and the part
                        // after ":" in each, 111 and 222, goes into receiverMobiles; an entry
                        // without ":" makes parts[1] throw.
                        selectedParts = selectedChamp.split(",");
                        for(int i=0;i<selectedParts.length;i++){
                            String[] parts = selectedParts[i].split(":");
                            receiverMobiles.add(parts[1]);
                        }
                        // For example, with 4 fetched entries, selecting all 4 sends "AllFOS" and
                        // selecting 2 sends "Individual".
                        if(fosCount == receiverMobiles.size()){
                            actionType = "AllFOS";
                        }
                        else{
                            actionType = "Individual";
                        }
                        method_for_post_concern();
                    }
                    else{
                        // Each missing field is flagged separately, so the user sees every problem
                        // at once.
                        if(messageInput.length() == 0){
                            messageInput.setError("Fill Message");
                        }
                        if(selectedChamp.equalsIgnoreCase("Select Champ")){
                            Toast.makeText(Create_message_distributor.this, "Select Champ", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else{
                    // This branch also needs place text and both times before
                    // method_for_post_invitation is called.
                    if(messageInput.length() > 0 && !selectedChamp.equalsIgnoreCase("Select Champ") && placeInput.length() > 0 && fromTimeView.length() > 0 && toTimeView.length() > 0){
                        receiverMobiles.clear();
                        selectedParts = selectedChamp.split(",");
                        for(int i=0;i<selectedParts.length;i++){
                            String[] parts = selectedParts[i].split(":");
                            receiverMobiles.add(parts[1]);
                        }
                        method_for_post_invitation();
                    }
                    else{
                        if(messageInput.length() == 0){
                            messageInput.setError("Fill Message");
                        }
                        if(selectedChamp.equalsIgnoreCase("Select Champ")){
                            Toast.makeText(Create_message_distributor.this, "Select Champ", Toast.LENGTH_SHORT).show();
                        }
                        if(placeInput.length() == 0){
                            placeInput.setError("Fill Place");
                        }
                        if(dateView.length() == 0){
                            dateView.setError("Select Date");
                        }
                        if(fromTimeView.length() == 0){
                            fromTimeView.setError("Start Time");
                        }
                        if(toTimeView.length() == 0){
                            toTimeView.setError("End Time");
                        }
                    }
                }
            }
        });
        // Called after receiverSpinner is found, because the fetch hides it at once and shows it
        // again from the UI callback.
        get_dst_from_server();
        receiverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long long_val) {
                // The selected row's text comes from its listTextViewSpinner child, and it
                // replaces selectedChamp in full.
                TextView tv = (TextView) view.findViewById(R.id.listTextViewSpinner);
                String text = tv.getText().toString();
                selectedChamp = text;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        messageTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Sections are hidden by giving them 0-by-0 layout params, which collapses them
                // but keeps them in the view hierarchy.
                if(messageTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Invitation")){
                    warningLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                    invitationLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                else if(messageTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Appreciation") || messageTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Warning")){
                    // Appreciation and Warning both expand the warning section and collapse the
                    // invitation section.
                    warningLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    invitationLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
                else{
                    // Any other type, including Message, collapses both extra sections.
                    invitationLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                    warningLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
}
