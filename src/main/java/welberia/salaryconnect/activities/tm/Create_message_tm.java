/*
 * Lets a user write a message, choose its type and audience, and post it to the server's
 * InsertMessageByTM endpoint. onCreate wires three spinners. The send-type spinner sets
 * actionType, and for Individual it loads the distributor list through get_csm_list. Picking a
 * distributor in csmSpinner calls get_csm_list again to load that distributor's champs into the
 * multi-select spinner. The send click parses the selected text back into indexes of mobileNos,
 * and send_message joins the matching mobiles and type codes before posting; both network methods
 * work on a background thread, write shared fields and update views through runOnUiThread.
 */
package welberia.salaryconnect.activities.tm;

import welberia.salaryconnect.constants.Main_url;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.KeyPairBoolData;
import welberia.salaryconnect.utils.MultiSpinnerSearch;
import welberia.salaryconnect.utils.SpinnerListener;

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

/**
 * Screen built on BaseActivity, whose frameLayout, tv_head and get_spdata are used here; all state
 * lives in the fields below and is shared between the UI thread and the worker threads started by
 * get_csm_list and send_message.
 */
public class Create_message_tm extends BaseActivity
{
    Spinner messageTypeSpinner,sendTypeSpinner;
    /**
     * The chosen label is posted unchanged as the MessageType field.
     */
    String[] messageTypes={"Message","Appreciation","Warning"};
    /**
     * The chosen label decides actionType and whether the contacts area is shown.
     */
    String[] sendTypes={"All","All Champ","Individual"};
    EditText messageEditText;
    TextView sendText;
    /**
     * Written by whichever worker thread last parsed a response and read back in its runOnUiThread
     * callback; 0X1 is the code the code treats as success.
     */
    String responseCode,responseMessage;
    ProgressDialog progressDialog;
    MultiSpinnerSearch multiSpinner;
    Spinner csmSpinner;
    LinearLayout contactsLayout;
    ProgressBar progressBar;
    /**
     * distributorNames and distributorNos are parallel arrays from the TL1 list; csmSpinner
     * positions index straight into distributorNos.
     */
    String[] distributorNames = null;
    String[] distributorNos = null;
    /**
     * Entries read "name/- mobile"; slot 0 is always the selected distributor itself, and the
     * champs follow from slot 1.
     */
    String[] displayNames = null;
    /**
     * Holds the text of the multi-spinner's picked row; get_csm_list resets it to "" each time a
     * list starts loading.
     */
    String selectedReceiver = "0";
    /**
     * Parallel to displayNames and receiverTypeCodes, so one index gives the label, the mobile and
     * the receiver type code of a receiver.
     */
    String[] mobileNos = null;
    /**
     * Posted as ActionType by send_message.
     */
    String actionType;
    /**
     * Comma-joined receiver mobiles and type codes, rebuilt from selectedIndexes on every send.
     */
    String receiverMobileNos,receiverTypes;
    String[] receiverTypeCodes=null;
    /**
     * Positions into mobileNos recovered from selectedReceiver; cleared at the start of every send
     * click.
     */
    ArrayList<Integer> selectedIndexes=new ArrayList<Integer>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen layout goes into the base activity's frame rather than through
        // setContentView.
        getLayoutInflater().inflate(R.layout.activity_create_message_tm, frameLayout);
        tv_head.setText("Create Message");
        messageTypeSpinner= findViewById(R.id.sp_messagetype);
        sendTypeSpinner=findViewById(R.id.sp_sendtype);
        messageEditText=findViewById(R.id.et_message);
        contactsLayout=findViewById(R.id.ll_contacts);
        progressBar=findViewById(R.id.pb_cm);
        sendText=findViewById(R.id.tv_send);
        // Shown by send_message and cancelled when the post finishes or fails.
        progressDialog=new ProgressDialog(Create_message_tm.this);
        progressDialog.setMessage("Please Wait...");
        multiSpinner = findViewById(R.id.searchMultiSpinnerUnlimited);
        csmSpinner=findViewById(R.id.sp_csm);
        ArrayAdapter<String> messageTypeAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,messageTypes);
        messageTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        messageTypeSpinner.setAdapter(messageTypeAdapter);

        ArrayAdapter<String> sendTypeAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,sendTypes);
        sendTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sendTypeSpinner.setAdapter(sendTypeAdapter);
        sendTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Individual keeps "Individual" as actionType, expands the contacts area and loads
                // the distributor list for csmSpinner.
                if(sendTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Individual"))
                {
                    actionType=sendTypeSpinner.getSelectedItem().toString();
                    // WRAP_CONTENT makes the contacts area visible; the other branches give it a
                    // size of 0 by 0 to hide it.
                    contactsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Type TL1 with an empty DistributorNo fills distributorNames and
                    // distributorNos; setting the resulting adapter selects position 0, which
                    // fires csmSpinner's listener and in turn loads that distributor's champs.
                    get_csm_list("TL1","",Main_url.urll+"TMWiseDistributorList");
                }
                else if(sendTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("All Shop"))
                {
                    // The label All Shop maps to the server action AllDistributor and collapses
                    // the contacts area.
                    actionType="AllDistributor";
                    contactsLayout.setLayoutParams(new LinearLayout.LayoutParams(0,0));
                }
                else if(sendTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("All Champ"))
                {
                    // All Champ maps to the server action AllFOS.
                    actionType="AllFOS";
                    contactsLayout.setLayoutParams(new LinearLayout.LayoutParams(0,0));
                }
                else
                {
                    // Any other label, such as All, is sent as the action name exactly as shown.
                    actionType=sendTypeSpinner.getSelectedItem().toString();
                    contactsLayout.setLayoutParams(new LinearLayout.LayoutParams(0,0));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // distributorNos is indexed by the spinner position, so the TL1 list must have loaded
        // before this listener fires.
        csmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Loads the champs of the chosen distributor; for example position 2 posts
                // distributorNos[2] as DistributorNo.
                get_csm_list("Fos",distributorNos[csmSpinner.getSelectedItemPosition()],Main_url.urll+"TMWiseDistributorWiseFOSList");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Works with the send handler, which splits this text on commas and on "/-" to find the
        // chosen mobiles.
        multiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position,long id) {
                TextView holder = arg1.findViewById(R.id.listTextViewSpinner);
                // Only the text shown in the row's listTextViewSpinner view is kept, not an index.
                selectedReceiver = holder.getText().toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without clearing, indexes from an earlier send would be added again to the next
                // one.
                selectedIndexes.clear();
                // A message type of Invitation only shows a toast and posts nothing.
                if(messageTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Invitation"))
                {
                    Toast.makeText(Create_message_tm.this, "Coming Soon...", Toast.LENGTH_SHORT).show();
                }
                else if(sendTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Individual"))
                {
                    // The receiver must not be empty or the "Select Champ" text, and the message
                    // must not be empty; when both fail, both the field error and the toast
                    // appear.
                    if(selectedReceiver.equalsIgnoreCase("")||selectedReceiver.equalsIgnoreCase("Select Champ") || messageEditText.length()<=0)
                    {
                        if(messageEditText.length()==0)
                            messageEditText.setError("Fill Message");
                        if(selectedReceiver.equalsIgnoreCase("")||selectedReceiver.equalsIgnoreCase("Select Champ"))
                            Toast.makeText(Create_message_tm.this, "Select Receiver", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Each selected entry reads "name/- mobile"; map mobiles back to their indexes
                        try
                        {
                            // Example: "A/- 111, B(Shop)/- 222" splits into two entries, each
                            // entry's part after "/-" loses its spaces to give 111 and 222, and
                            // every mobileNos slot equal to it adds its index, so a number stored
                            // twice adds two indexes.
                            if(selectedReceiver.contains(","))
                            {
                                String []selectList=selectedReceiver.split(",");
                                for(int i=0;i<selectList.length;i++)
                                {
                                    String singleData[]=selectList[i].split("/-");
                                    for(int j=0;j<mobileNos.length;j++)
                                    {
                                        // singleData[1] is the mobile after "/-"; spaces are
                                        // removed so " 111" matches the stored "111".
                                        if (mobileNos[j].equalsIgnoreCase(singleData[1].replace(" ", "")))
                                        {
                                            selectedIndexes.add(j);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // A single selection has no comma and is matched the same way.
                                String singleData[]=selectedReceiver.split("/-");
                                for(int j=0;j<mobileNos.length;j++)
                                {
                                    if (mobileNos[j].equalsIgnoreCase(singleData[1].replace(" ", "")))
                                    {
                                        selectedIndexes.add(j);
                                    }
                                }
                            }
                        }
                        catch(Exception e)
                        {

                        }
                        // Runs whatever the parsing matched; with no matched index the receiver
                        // fields are posted as empty strings.
                        send_message();
                    }
                }
                else
                {
                    // The other send types need only the message text, because the receivers
                    // follow from actionType.
                    if(messageEditText.length()>0)
                    {
                        send_message();
                    }
                    else
                        messageEditText.setError("Fill Message");
                }
            }
        });
    }

    /**
     * Posts the user's stored mobile, session key and circle plus distributorNo to url. Type Fos
     * fills displayNames, mobileNos and receiverTypeCodes for the multi-spinner; any other type
     * fills distributorNames and distributorNos for csmSpinner. The views change only inside
     * runOnUiThread.
     */
    public void get_csm_list(final String type,final String distributorNo, final String url){
        progressBar.setVisibility(View.VISIBLE);
        multiSpinner.setVisibility(View.INVISIBLE);
        // Cleared so that a selection from the previous list cannot be sent while the new list
        // loads.
        selectedReceiver="";
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // A new client is made on each call and its connections are closed in the finally
                // block.
                HttpClient httpclient = new DefaultHttpClient();
                try
                {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo",get_spdata(getApplicationContext(),"mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key",get_spdata(getApplicationContext(),"session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName",get_spdata(getApplicationContext(),"circlename")));
                    nameValuePairs.add(new BasicNameValuePair("DistributorNo",distributorNo));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> rshndlr = new BasicResponseHandler();
                    // BasicResponseHandler returns the body as a string and throws for an HTTP
                    // error status, which ends in the connectivity dialog below.
                    String response=httpclient.execute(httppost, rshndlr);
                    System.out.println("Response : "+response);
                    try
                    {
                        // Wrapping the body in brackets lets a single JSON object parse as a
                        // one-element array, so the loop runs once per object.
                        JSONArray jsonMainList = new JSONArray("[" + response + "]");
                        for (int g = 0; g < jsonMainList.length(); g++)
                        {
                            JSONObject jsonObjectFeeds = (JSONObject) jsonMainList.get(g);
                            responseCode = jsonObjectFeeds.getString("XCNF1");
                            responseMessage = jsonObjectFeeds.getString("XCNF2");
                            // The dstlists array is read only when the code is 0X1; otherwise the
                            // server message is kept for the dialog.
                            if(responseCode.equalsIgnoreCase("0X1"))
                            {
                                try
                                {
                                    JSONArray dataArray = new JSONArray(jsonObjectFeeds.getString("dstlists"));
                                    if(type.equalsIgnoreCase("Fos"))
                                    {
                                        // Fos arrays get one extra slot for the distributor; for
                                        // example 3 champs give arrays of length 4, with the shop
                                        // "D(Shop)/- no" at 0 coded C and the champs at 1 to 3
                                        // coded B.
                                        displayNames=new String[dataArray.length()+1];
                                        mobileNos = new String[dataArray.length()+1];
                                        receiverTypeCodes = new String[dataArray.length()+1];
                                        displayNames[0]=csmSpinner.getSelectedItem().toString()+"(Shop)/- "+distributorNos[csmSpinner.getSelectedItemPosition()];
                                        mobileNos[0]=distributorNos[csmSpinner.getSelectedItemPosition()];
                                        receiverTypeCodes[0]="C";
                                    }
                                    else
                                    {
                                        // The distributor arrays are replaced with ones sized
                                        // exactly to the returned list.
                                        distributorNames=new String[dataArray.length()];
                                        distributorNos=new String[dataArray.length()];
                                    }
                                    for (int h = 0; h < dataArray.length(); h++)
                                    {
                                        JSONObject jsonSingleData = (JSONObject) dataArray.get(h);
                                        if(type.equalsIgnoreCase("Fos"))
                                        {
                                            displayNames[h+1] = jsonSingleData.getString("Name")+"/- "+jsonSingleData.getString("MobileNo");
                                            mobileNos[h+1] = jsonSingleData.getString("MobileNo");
                                            receiverTypeCodes[h+1]="B";
                                        }
                                        else
                                        {
                                            distributorNames[h] = jsonSingleData.getString("DistributorName");
                                            distributorNos[h] = jsonSingleData.getString("DistributorNo");
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    // Clearing the code makes the UI step treat a malformed list
                                    // as a failure.
                                    responseCode = "";
                                    responseMessage = "Unable to load the list. Please try again.";
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        responseCode = "";
                        responseMessage = "Unable to load the list. Please try again.";
                    }
                    // View changes must run on the main thread, so the results are handed over
                    // here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            progressBar.setVisibility(View.INVISIBLE);
                            if (responseCode.equalsIgnoreCase("0X1"))
                            {
                                // Each label becomes an unselected KeyPairBoolData with ids
                                // counting up from 1.
                                List<KeyPairBoolData> listArray1 = new ArrayList<>();
                                if(type.equalsIgnoreCase("Fos"))
                                {
                                    multiSpinner.setVisibility(View.VISIBLE);
                                    for (int i = 0; i < displayNames.length; i++)
                                    {
                                        KeyPairBoolData h = new KeyPairBoolData();
                                        h.setId(i + 1);
                                        h.setName(displayNames[i]);
                                        h.setSelected(false);
                                        listArray1.add(h);
                                    }
                                    multiSpinner.setItems(listArray1, -1, new SpinnerListener()
                                    {
                                        @Override
                                        public void onItemsSelected(List<KeyPairBoolData> items)
                                        {
                                            for (int i = 0; i < items.size(); i++)
                                            {
                                                if (items.get(i).isSelected())
                                                {

                                                }
                                            }
                                        }
                                    });
                                }
                                else
                                {
                                    // Setting this adapter also brings on the champ load through
                                    // csmSpinner's listener.
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(Create_message_tm.this, android.R.layout.simple_spinner_item, distributorNames);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    // Apply the adapter to the spinner
                                    csmSpinner.setAdapter(adapter);
                                }
                            }
                            else
                            {
                                // When the champ list fails, the chosen distributor is still
                                // offered alone, coded T, so it can still be messaged.
                                if(type.equalsIgnoreCase("Fos"))
                                {
                                    multiSpinner.setVisibility(View.VISIBLE);
                                    displayNames=new String[1];
                                    mobileNos = new String[1];
                                    receiverTypeCodes = new String[1];
                                    displayNames[0]=csmSpinner.getSelectedItem().toString()+"(Shop)/- "+distributorNos[csmSpinner.getSelectedItemPosition()];
                                    mobileNos[0]=distributorNos[csmSpinner.getSelectedItemPosition()];
                                    receiverTypeCodes[0]="T";
                                    List<KeyPairBoolData> listArray1 = new ArrayList<>();
                                    for(int i=0;i<displayNames.length;i++)
                                    {
                                        KeyPairBoolData h = new KeyPairBoolData();
                                        h.setId(i + 1);
                                        h.setName(displayNames[i]);
                                        h.setSelected(false);
                                        listArray1.add(h);
                                    }
                                    multiSpinner.setItems(listArray1, -1, new SpinnerListener() {
                                        @Override
                                        public void onItemsSelected(List<KeyPairBoolData> items) {
                                            for (int i = 0; i < items.size(); i++) {
                                                if (items.get(i).isSelected()) {

                                                }
                                            }
                                        }
                                    });
                                }
                                else
                                {
                                    // A failed distributor list only shows the server's message or
                                    // the parse error text.
                                    Connection_dialog cdd = new Connection_dialog();
                                    cdd.showAlertDialog(Create_message_tm.this, "Oops!!", responseMessage, false);
                                }
                            }

                        }
                    });
                }
                catch (final Exception e)
                {
                    // Any network or HTTP error hides the progress bar and reports missing
                    // connectivity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            progressBar.setVisibility(View.INVISIBLE);
                            Connection_dialog cdd = new Connection_dialog();
                            cdd.showAlertDialog(Create_message_tm.this, "Error!!", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                }
                finally
                {
                    // Runs on success and on failure, so each call's connections are released.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
    /**
     * Builds the receiver strings from selectedIndexes, then posts nine form fields on a worker
     * thread. Example: indexes [0,2] with mobileNos {"222","111","333"} and codes {"C","B","B"}
     * give "222,333" and "C,B". Non-Individual sends post both receiver fields as "".
     */
    public void send_message()
    {
        progressDialog.show();
        receiverMobileNos="";
        receiverTypes="";
        if(sendTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Individual"))
        {
            for(int i=0;i<selectedIndexes.size();i++)
            {
                // An empty receiverTypes marks the first receiver, which is written without a
                // leading comma.
                if(receiverTypes.length()>0)
                {
                    receiverMobileNos=receiverMobileNos+","+mobileNos[selectedIndexes.get(i)];
                    receiverTypes=receiverTypes+","+receiverTypeCodes[selectedIndexes.get(i)];
                }
                else
                {
                    receiverMobileNos=mobileNos[selectedIndexes.get(i)];
                    receiverTypes=receiverTypeCodes[selectedIndexes.get(i)];
                }
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                HttpClient httpclient = new DefaultHttpClient();
                try
                {
                    // Same session fields as get_csm_list, plus the action, the message, the
                    // sender type from stored data, the message type and the receivers.
                    HttpPost httppost = new HttpPost(Main_url.urll+"InsertMessageByTM");
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo",get_spdata(getApplicationContext(),"mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key",get_spdata(getApplicationContext(),"session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName",get_spdata(getApplicationContext(),"circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType",actionType));
                    nameValuePairs.add(new BasicNameValuePair("MessageData",messageEditText.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("SenderType",get_spdata(getApplicationContext(),"utype")));
                    nameValuePairs.add(new BasicNameValuePair("MessageType",messageTypeSpinner.getSelectedItem().toString()));
                    nameValuePairs.add(new BasicNameValuePair("ReceiverMobileNo",receiverMobileNos));
                    nameValuePairs.add(new BasicNameValuePair("ReceiverType",receiverTypes));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> rshndlr = new BasicResponseHandler();
                    String response=httpclient.execute(httppost, rshndlr);
                    System.out.println("Response : "+response);
                    try
                    {
                        // The same bracket wrapping as in get_csm_list; the last object's code and
                        // message win.
                        JSONArray jsonMainList = new JSONArray("[" + response + "]");
                        for (int g = 0; g < jsonMainList.length(); g++)
                        {
                            JSONObject jsonObjectFeeds = (JSONObject) jsonMainList.get(g);
                            responseCode = jsonObjectFeeds.getString("XCNF1");
                            responseMessage = jsonObjectFeeds.getString("XCNF2");
                        }
                    }
                    catch (Exception ex)
                    {
                        // A body that is not JSON is reported as a failed send.
                        responseCode = "";
                        responseMessage = "Unable to send the message. Please try again.";
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            progressDialog.cancel();
                            // Only on success is the typed message cleared, so on failure it stays
                            // in place for another try.
                            if (responseCode.equalsIgnoreCase("0X1"))
                            {
                                messageEditText.setText("");
                                Connection_dialog cdd = new Connection_dialog();
                                cdd.showAlertDialog(Create_message_tm.this, "Success!!", responseMessage, true);
                            }
                            else
                            {
                                Connection_dialog cdd = new Connection_dialog();
                                cdd.showAlertDialog(Create_message_tm.this, "Oops!!", responseMessage, false);
                            }
                        }
                    });
                }
                catch (final Exception e)
                {
                    // Transport errors cancel the dialog and show the connectivity message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            progressDialog.cancel();
                            Connection_dialog cdd = new Connection_dialog();
                            cdd.showAlertDialog(Create_message_tm.this, "Error!!", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                }
                finally
                {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
}
