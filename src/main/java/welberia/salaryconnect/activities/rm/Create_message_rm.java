/*
 * Screen where a user writes a message, picks a message type and an audience, and posts it to the
 * server's InsertMessageByRM endpoint. Choosing "Individual" starts a chain of lookups. get_asm
 * fills asmSpinner, whose selection runs get_csm to fill csmSpinner, whose selection runs get_dst
 * to fill the multi-select contactSpinner. Each request runs on its own thread, posts the stored
 * mobile number, circle name and session key, and reads XCNF1/XCNF2 from the reply, where "0X1"
 * means success. Results go into shared parallel arrays that the next step and the send handler
 * index by spinner position, so the lookups must finish in that order before a send.
 */
package welberia.salaryconnect.activities.rm;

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

public class Create_message_rm extends BaseActivity {
    Spinner messageTypeSpinner, sendTypeSpinner, csmSpinner, asmSpinner;
    EditText messageInput;
    MultiSpinnerSearch contactSpinner;
    LinearLayout contactsLayout;
    TextView sendTextView;
    ProgressBar progressBar;
    ProgressDialog progressDialog;
    /**
     * Labels shown in the message-type spinner; send_message posts the selected label itself as
     * MessageType.
     */
    String[] messageTypes = {"Message", "Appreciation", "Warning"};
    /**
     * Labels for the audience spinner; its listener maps them to ActionType codes, e.g. "All TL"
     * becomes "AllTM" and "All Champ" becomes "AllFOS", while "Individual" is sent as the label
     * text.
     */
    String[] sendTypes = {"All", "All TL", "All Champ", "Individual"};
    /**
     * Parallel arrays filled by the network calls. tmNames/tmNumbers come from get_asm and are
     * indexed by asmSpinner position. distributorNames/distributorNos come from get_csm and are
     * indexed by csmSpinner position. displayNames/mobileNos/receiverTypeCodes come from get_dst,
     * where slot 0 is the selected distributor itself.
     */
    String[] distributorNames = null, distributorNos = null, displayNames = null, mobileNos = null, receiverTypeCodes = null, tmNames, tmNumbers;
    /**
     * responseCode and responseMessage are shared by all four requests: a worker thread writes
     * them and the UI-thread callback reads them. selectedReceiver holds the contact picker's
     * text; get_dst resets it to "" so that a send is refused until a new pick.
     */
    String responseCode, responseMessage, actionType, receiverTypes, receiverMobileNos, selectedReceiver = "0";
    /**
     * Indexes into mobileNos/receiverTypeCodes for the chosen receivers, rebuilt on every send
     * click and read by send_message.
     */
    ArrayList<Integer> selectedIndices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts this screen's layout inside frameLayout, which comes from BaseActivity, so the
        // views below are found in that inflated content.
        getLayoutInflater().inflate(R.layout.activity_create_message_rm, frameLayout);

        messageTypeSpinner = (Spinner) findViewById(R.id.sp_messagetype);
        sendTypeSpinner = (Spinner) findViewById(R.id.sp_sendtype);
        messageInput = (EditText) findViewById(R.id.et_message);
        contactsLayout = (LinearLayout) findViewById(R.id.ll_contacts);
        progressBar = (ProgressBar) findViewById(R.id.pb_cm);
        sendTextView = (TextView) findViewById(R.id.tv_send);
        asmSpinner = (Spinner) findViewById(R.id.sp_asm);

        // One dialog is shared by get_asm, get_csm and send_message; get_dst shows the inline
        // progressBar instead.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");

        contactSpinner = (MultiSpinnerSearch) findViewById(R.id.searchMultiSpinnerUnlimited);
        csmSpinner = (Spinner) findViewById(R.id.sp_csm);

        ArrayAdapter<String> messageTypeAdapter = new ArrayAdapter<String>(Create_message_rm.this, android.R.layout.simple_spinner_item, messageTypes);
        messageTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        messageTypeSpinner.setAdapter(messageTypeAdapter);

        ArrayAdapter<String> sendTypeAdapter = new ArrayAdapter<String>(Create_message_rm.this, android.R.layout.simple_spinner_item, sendTypes);
        sendTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sendTypeSpinner.setAdapter(sendTypeAdapter);
        sendTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only "Individual" shows the contact pickers and starts the lookup chain. Every
                // other choice collapses contactsLayout to 0x0 so that its pickers take no space.
                if (sendTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Individual")) {
                    actionType = sendTypeSpinner.getSelectedItem().toString();
                    // FILL_PARENT is the older name for MATCH_PARENT, so the pickers span the full
                    // width and take their natural height.
                    contactsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Reloads the first list each time "Individual" is chosen, which in turn
                    // drives the csm and contact lookups.
                    get_asm();
                } else if (sendTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("All TL")) {
                    actionType = "AllTM";
                    contactsLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                } else if (sendTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("All Distributors")) {
                    actionType = "AllDistributor";
                    contactsLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                } else if (sendTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("All Champ")) {
                    actionType = "AllFOS";
                    contactsLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                } else {
                    actionType = "All";
                    contactsLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        asmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any change in this spinner refetches the distributor list for the newly chosen
                // entry, using its position in tmNumbers.
                get_csm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        csmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any change here refetches the receivers for the newly chosen distributor, using
                // its position in distributorNos.
                get_dst();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        contactSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Takes the text from the picker's row view. The send handler parses this text as
                // one or more comma-separated "Name/- MobileNo" entries.
                TextView textView = (TextView) view.findViewById(R.id.listTextViewSpinner);
                selectedReceiver = textView.getText().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared first so that indexes from an earlier send do not carry over into this
                // one.
                selectedIndices.clear();
                if (messageTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Invitation")) {
                    Toast.makeText(Create_message_rm.this, "Coming Soon...", Toast.LENGTH_SHORT).show();
                } else if (sendTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Individual")) {
                    // Both problems can be reported at once. "" is the value that get_dst leaves
                    // before any pick, and "Select Champ" is treated as the placeholder text.
                    if (selectedReceiver.equalsIgnoreCase("") || selectedReceiver.equalsIgnoreCase("Select Champ") || messageInput.length() <= 0) {
                        if (messageInput.length() == 0) {
                            messageInput.setError("Fill Message");
                        }
                        if (selectedReceiver.equalsIgnoreCase("") || selectedReceiver.equalsIgnoreCase("Select Champ")) {
                            Toast.makeText(Create_message_rm.this, "Select Receiver", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Entries look like "Name/- MobileNo"; match each number against the receiver list
                        try {
                            // Example: "A/- 111, B/- 222" splits on "," into "A/- 111" and " B/-
                            // 222". Each part splits on "/-", and the second piece loses its
                            // spaces to give "111" and "222". Every mobileNos slot equal to one of
                            // these adds its index, so a repeated number adds more than one index.
                            if (selectedReceiver.contains(",")) {
                                String[] tempSplit = selectedReceiver.split(",");
                                for (int i = 0; i < tempSplit.length; i++) {
                                    String[] securitySplit = tempSplit[i].split("/-");
                                    for (int k = 0; k < mobileNos.length; k++) {
                                        // An entry without "/-" or a null mobileNos throws here.
                                        // The empty catch keeps the indexes gathered so far, and
                                        // the send still goes ahead.
                                        if (mobileNos[k].equalsIgnoreCase(securitySplit[1].replace(" ", ""))) {
                                            selectedIndices.add(k);
                                        }
                                    }
                                }
                            } else {
                                // A single entry such as "X(Shop)/- 555" gives " 555", then "555",
                                // which matches mobileNos[0] for the distributor's own slot.
                                String[] tempSplit = selectedReceiver.split("/-");
                                for (int k = 0; k < mobileNos.length; k++) {
                                    if (mobileNos[k].equalsIgnoreCase(tempSplit[1].replace(" ", ""))) {
                                        selectedIndices.add(k);
                                    }
                                }
                            }
                        } catch (Exception ce) {

                        }
                        // Runs even when no number matched; in that case the receiver fields are
                        // sent as empty strings.
                        send_message();
                    }
                } else {
                    // Broadcast audiences need only message text, because the receivers are
                    // implied by actionType.
                    if (messageInput.length() > 0) {
                        send_message();
                    } else {
                        messageInput.setError("Fill Message");
                    }
                }
            }
        });
    }

    /**
     * Loads the list for asmSpinner. It shows the shared dialog, posts three form fields on a
     * worker thread, and fills tmNames/tmNumbers as parallel arrays that get_csm later indexes by
     * spinner position.
     */
    public void get_asm() {
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                try {
                    // Main_url.urll is the base address, and the endpoint name is appended to it.
                    HttpPost request = new HttpPost(Main_url.urll+"RMWiseTMList");
                    final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", BaseActivity.get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    // BasicResponseHandler throws for HTTP status 300 or above, which lands in the
                    // outer catch and shows the connectivity dialog.
                    String response = client.execute(request, responseHandler);
                    System.out.println("Response : " + response);
                    try {
                        // Wrapping the body in brackets lets a single JSON object parse as a
                        // one-element array. If the server already sent an array, the cast to
                        // JSONObject fails and the inner catch sets the generic error.
                        JSONArray ja = new JSONArray("[" + response + "]");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = (JSONObject) ja.get(i);
                            responseCode = jo.getString("XCNF1");
                            responseMessage = jo.getString("XCNF2");

                            if ("0X1".equalsIgnoreCase(responseCode)) {
                                try {
                                    // Each entry's TMName and TMNo go into the same index, so a
                                    // spinner position in tmNames maps to the matching number in
                                    // tmNumbers.
                                    JSONArray tmlist = new JSONArray(jo.getString("dstlists"));
                                    tmNames = new String[tmlist.length()];
                                    tmNumbers = new String[tmlist.length()];
                                    for (int j = 0; j < tmlist.length(); j++) {
                                        JSONObject dobj = (JSONObject) tmlist.get(j);
                                        tmNames[j] = dobj.getString("TMName");
                                        tmNumbers[j] = dobj.getString("TMNo");
                                    }

                                } catch (Exception e2) {
                                    // A bad list leaves empty arrays rather than null, so the
                                    // adapter below still builds on success.
                                    tmNames = new String[0];
                                    tmNumbers = new String[0];
                                }
                            }
                        }

                    } catch (Exception cte) {
                        // Blanking the code makes the UI callback take the error branch and show
                        // this message.
                        responseCode = "";
                        responseMessage = "Something went wrong. Please try again.";
                    }
                    // View updates must run on the main thread, so the result is handed back
                    // through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            if ("0X1".equalsIgnoreCase(responseCode)) {
                                // Filling asmSpinner lets its selection listener run get_csm for
                                // the chosen entry.
                                ArrayAdapter<String> tmListAdapter = new ArrayAdapter<>(Create_message_rm.this, android.R.layout.simple_spinner_item, tmNames);
                                tmListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                asmSpinner.setAdapter(tmListAdapter);
                            } else {
                                Toast.makeText(Create_message_rm.this, responseMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception cte) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            Connection_dialog errorDialog = new Connection_dialog();
                            errorDialog.showAlertDialog(Create_message_rm.this, "Error!!", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    // Shutting down in finally releases the client's connections on success, parse
                    // failure and network failure alike.
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Loads the distributors for the asmSpinner selection into csmSpinner. It relies on tmNumbers
     * from get_asm having the same order as the spinner's items.
     */
    public void get_csm() {
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                try {
                    HttpPost request = new HttpPost(Main_url.urll+"RMWiseTMWiseDistributorListWithFOSCount");
                    final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", BaseActivity.get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    // Position N in asmSpinner is tmNames[N], so tmNumbers[N] is the matching
                    // number sent to the server.
                    nameValuePairs.add(new BasicNameValuePair("TMMobileNo", tmNumbers[asmSpinner.getSelectedItemPosition()]));
                    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String response = client.execute(request, responseHandler);
                    System.out.println("Response : " + response);
                    try {
                        JSONArray ja = new JSONArray("[" + response + "]");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = (JSONObject) ja.get(i);

                            responseCode = jo.getString("XCNF1");
                            responseMessage = jo.getString("XCNF2");

                            if ("0X1".equalsIgnoreCase(responseCode)) {
                                try {
                                    // Fills distributorNames and distributorNos in step. get_dst
                                    // later looks up distributorNos at the csmSpinner position.
                                    JSONArray dstlist = new JSONArray(jo.getString("dstlists"));
                                    distributorNames = new String[dstlist.length()];
                                    distributorNos = new String[dstlist.length()];

                                    for (int j = 0; j < dstlist.length(); j++) {
                                        JSONObject dobj = (JSONObject) dstlist.get(j);
                                        distributorNames[j] = dobj.getString("DistributorName");
                                        distributorNos[j] = dobj.getString("DistributorNo");
                                    }

                                } catch (Exception e2) {

                                }
                            }
                        }

                    } catch (Exception cte) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            if ("0X1".equalsIgnoreCase(responseCode)) {
                                // The spinner shows distributorNames in the same order as
                                // distributorNos, which keeps positions aligned for get_dst.
                                ArrayAdapter<String> dstListAdapter = new ArrayAdapter<>(Create_message_rm.this, android.R.layout.simple_spinner_item, distributorNames);
                                dstListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                csmSpinner.setAdapter(dstListAdapter);
                            } else {
                                Toast.makeText(Create_message_rm.this, responseMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception cte) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            Connection_dialog errorDialog = new Connection_dialog();
                            errorDialog.showAlertDialog(Create_message_rm.this, "Error!!", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Loads the receivers under the selected distributor into the multi-select picker. The picker
     * is hidden and the inline progress bar shown while the request runs.
     */
    public void get_dst() {
        progressBar.setVisibility(View.VISIBLE);
        contactSpinner.setVisibility(View.INVISIBLE);
        // Forces the user to pick again, because the old selection text may refer to another
        // distributor's list.
        selectedReceiver = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                try {
                    HttpPost request = new HttpPost(Main_url.urll+"RMWiseDistributorWiseFOSList");
                    final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", BaseActivity.get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    // The distributor number comes from the csmSpinner position, which matches the
                    // order get_csm filled.
                    nameValuePairs.add(new BasicNameValuePair("DistributorNo", distributorNos[csmSpinner.getSelectedItemPosition()]));
                    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String response = client.execute(request, responseHandler);
                    System.out.println("Response : " + response);

                    try {
                        JSONArray ja = new JSONArray("[" + response + "]");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = (JSONObject) ja.get(i);

                            responseCode = jo.getString("XCNF1");
                            responseMessage = jo.getString("XCNF2");

                            if ("0X1".equalsIgnoreCase(responseCode)) {
                                try {
                                    JSONArray dstlist = new JSONArray(jo.getString("dstlists"));
                                    // The arrays are one longer than the reply so that slot 0 can
                                    // hold the distributor itself. With 2 receivers the length is
                                    // 3, slot 0 is the shop with code "C", and slots 1 and 2 are
                                    // receivers with code "B".
                                    displayNames = new String[dstlist.length() + 1];
                                    mobileNos = new String[dstlist.length() + 1];
                                    receiverTypeCodes = new String[dstlist.length() + 1];

                                    // Display text follows the "Name/- Number" pattern that the
                                    // send handler splits on "/-" to recover the number.
                                    displayNames[0] = csmSpinner.getSelectedItem().toString() + "(Shop)/- " + distributorNos[csmSpinner.getSelectedItemPosition()];
                                    mobileNos[0] = distributorNos[csmSpinner.getSelectedItemPosition()];
                                    receiverTypeCodes[0] = "C";
                                    for (int j = 0; j < dstlist.length(); j++) {
                                        JSONObject dobj = (JSONObject) dstlist.get(j);

                                        displayNames[j + 1] = (dobj.getString("Name") + "/- " + dobj.getString("MobileNo"));
                                        mobileNos[j + 1] = dobj.getString("MobileNo");
                                        receiverTypeCodes[j + 1] = "B";
                                    }

                                } catch (Exception e2) {
                                }
                            }
                        }

                    } catch (Exception cte) {

                    }
                    // The picker is filled on the main thread from displayNames, whose order
                    // matches mobileNos and receiverTypeCodes.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);

                            if ("0X1".equalsIgnoreCase(responseCode)) {
                                final List<KeyPairBoolData> listArray1 = new ArrayList<KeyPairBoolData>();
                                contactSpinner.setVisibility(View.VISIBLE);
                                for (int k = 0; k < displayNames.length; k++) {
                                    KeyPairBoolData h = new KeyPairBoolData();
                                    // Ids run from 1, so entry k in displayNames gets id k+1; for
                                    // 3 names the ids are 1, 2 and 3.
                                    h.setId(k + 1);
                                    h.setName(displayNames[k]);
                                    h.setSelected(false);
                                    listArray1.add(h);
                                }

                                // This callback does nothing with the items; selectedReceiver is
                                // set by the item-selected listener registered in onCreate.
                                contactSpinner.setItems(listArray1, -1, new SpinnerListener() {
                                    @Override
                                    public void onItemsSelected(List<KeyPairBoolData> items) {
                                        for (int i = 0; i < items.size(); i++) {
                                            if (items.get(i).isSelected()) {

                                            }
                                        }

                                    }
                                });

                            } else {
                                // When the lookup does not succeed, the picker still offers the
                                // distributor alone, in slot 0 with receiver type "T" instead of
                                // "C".
                                contactSpinner.setVisibility(View.VISIBLE);
                                displayNames = new String[1];
                                mobileNos = new String[1];
                                receiverTypeCodes = new String[1];
                                displayNames[0] = csmSpinner.getSelectedItem().toString() + "(Shop)/- " + distributorNos[csmSpinner.getSelectedItemPosition()];
                                mobileNos[0] = distributorNos[csmSpinner.getSelectedItemPosition()];
                                receiverTypeCodes[0] = "T";
                                final List<KeyPairBoolData> listArray1 = new ArrayList<KeyPairBoolData>();

                                for (int k = 0; k < displayNames.length; k++) {
                                    KeyPairBoolData h = new KeyPairBoolData();
                                    h.setId(k + 1);
                                    h.setName(displayNames[k]);
                                    h.setSelected(false);
                                    listArray1.add(h);
                                }

                                contactSpinner.setItems(listArray1, -1, new SpinnerListener() {
                                    @Override
                                    public void onItemsSelected(List<KeyPairBoolData> items) {
                                        for (int i = 0; i < items.size(); i++) {
                                            if (items.get(i).isSelected()) {
                                            }
                                        }

                                    }
                                });
                            }
                        }
                    });
                } catch (Exception cte) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            Connection_dialog errorDialog = new Connection_dialog();
                            errorDialog.showAlertDialog(Create_message_rm.this, "Error!!", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Builds the receiver fields on the UI thread, then posts the message with nine form fields on
     * a worker thread. The result is shown in a success or error dialog.
     */
    public void send_message() {
        progressDialog.show();
        receiverMobileNos = "";
        receiverTypes = "";
        if (sendTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Individual")) {
            // Joins the chosen numbers and type codes in selectedIndices order. For indexes [0,2]
            // with mobileNos [555,111,222] and codes [C,B,B], this gives "555,222" and "C,B". For
            // broadcast audiences both stay "".
            for (int i = 0; i < selectedIndices.size(); i++) {
                // The first pass sets both strings without a comma. Later passes see a non-empty
                // receiverTypes and prefix a comma, which holds because every type code is a
                // non-empty letter.
                if (receiverTypes.length() > 0) {
                    receiverMobileNos = receiverMobileNos + "," + mobileNos[selectedIndices.get(i)];
                    receiverTypes = receiverTypes + "," + receiverTypeCodes[selectedIndices.get(i)];
                } else {
                    receiverMobileNos = mobileNos[selectedIndices.get(i)];
                    receiverTypes = receiverTypeCodes[selectedIndices.get(i)];
                }
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                try {
                    HttpPost request = new HttpPost(Main_url.urll+"InsertMessageByRM");

                    // ActionType comes from the audience listener, MessageType is the raw spinner
                    // label, and SenderType is the stored "utype" value.
                    final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", BaseActivity.get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", actionType));
                    nameValuePairs.add(new BasicNameValuePair("MessageData", messageInput.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("SenderType", get_spdata(getApplicationContext(), "utype")));
                    nameValuePairs.add(new BasicNameValuePair("MessageType", messageTypeSpinner.getSelectedItem().toString()));
                    nameValuePairs.add(new BasicNameValuePair("ReceiverMobileNo", receiverMobileNos));
                    nameValuePairs.add(new BasicNameValuePair("ReceiverType", receiverTypes));

                    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String response = client.execute(request, responseHandler);
                    System.out.println("Response : " + response);
                    try {
                        // Same single-object wrapping as the lookups; only the status code and
                        // message are read from the reply.
                        JSONArray ja = new JSONArray("[" + response + "]");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = (JSONObject) ja.get(i);
                            responseCode = jo.getString("XCNF1");
                            responseMessage = jo.getString("XCNF2");
                        }

                    } catch (Exception cte) {
                        // A reply that cannot be parsed is shown as a generic failure through the
                        // "Oops!!" dialog below.
                        responseCode = "";
                        responseMessage = "Something went wrong. Please try again.";
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            // On success the text box is cleared so the same message is not sent
                            // twice by accident, and the server's message is shown.
                            if ("0X1".equalsIgnoreCase(responseCode)) {
                                messageInput.setText("");
                                Connection_dialog errorDialog = new Connection_dialog();
                                errorDialog.showAlertDialog(Create_message_rm.this, "Success!!", responseMessage, true);
                            } else {
                                Connection_dialog errorDialog = new Connection_dialog();
                                errorDialog.showAlertDialog(Create_message_rm.this, "Oops!!", responseMessage, false);
                            }
                        }
                    });
                } catch (Exception cte) {
                    // Any failure while building or executing the request, including an HTTP error
                    // status, is reported as a connectivity problem.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            Connection_dialog errorDialog = new Connection_dialog();
                            errorDialog.showAlertDialog(Create_message_rm.this, "Error!!", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
}
