/*
 * Lets the user write a message to another user, or reply to a concern, and posts it to the
 * server. show_dialog_method stores the receiver, builds the form and picks the endpoint from
 * type. "Concern" goes to method_for_post_concern_reply, and any other type goes to
 * method_for_post_concern. Both post methods send form fields on a background thread and parse
 * XCNF1 and XCNF2 into responseCode and responseMessage. They then report on the main thread: on
 * "0X1" they clear the text, show a success alert and close the dialog, and otherwise they show an
 * alert. show_dialog_method must run first, because it sets context, progress, messageInput and
 * typeSpinner.
 */
package welberia.salaryconnect.dialoges;

import welberia.salaryconnect.constants.Main_url;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.utils.CShowProgress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class Send_message {
    Dialog dialog;
    Context context;
    BaseActivity baseActivity = new BaseActivity();
    /**
     * Spinner choices for a new message. replyMessageTypes replaces them when op is 2.
     */
    String[] messageTypes = {"Message", "Appreciation", "Warning"};
    String[] replyMessageTypes = {"Message"};
    EditText messageInput;
    Spinner typeSpinner;
    String receiverMobile;
    /**
     * Set on the background thread and read by the main-thread runnable that reports the result.
     */
    String responseCode;
    String responseMessage;
    CShowProgress progress;
    /**
     * rmobile is stored as the receiver. It is sent as ReceiverMobileNo for a new message and as
     * ID for a concern reply. type chooses both the hint and the endpoint, and op 2 limits the
     * type choice to "Message".
     */
    public void show_dialog_method(Context mcontext, String rmobile, String type, int op) {
        try {
            context = mcontext;
            receiverMobile = rmobile;
            dialog = new Dialog(context);
            progress = new CShowProgress();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_send_message);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            ArrayAdapter aa = new ArrayAdapter(context, android.R.layout.simple_spinner_item, messageTypes);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            LinearLayout submit = (LinearLayout) dialog.findViewById(R.id.ll_submit);
            LinearLayout cancel = (LinearLayout) dialog.findViewById(R.id.ll_cancel);
            TextView date = (TextView) dialog.findViewById(R.id.tv_date);
            messageInput = (EditText) dialog.findViewById(R.id.et_message);
            // Any type other than "Concern" becomes the hint text. For "Concern" the field is
            // simply emptied.
            if (!type.equalsIgnoreCase("Concern")) {
                messageInput.setHint(type);
            } else {
                messageInput.setText("");
            }
            typeSpinner = (Spinner) dialog.findViewById(R.id.sp_type);
            typeSpinner.setAdapter(aa);
            // The second adapter replaces the first, so only "Message" can be chosen.
            if (op == 2) {
                ArrayAdapter aa2 = new ArrayAdapter(context, android.R.layout.simple_spinner_item, replyMessageTypes);
                aa2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                typeSpinner.setAdapter(aa2);
            }
            // Shows today's date as day, short month name and four-digit year.
            date.setText(new SimpleDateFormat("dd/MMM/yyyy").format(new Date()));

            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty text only sets an error. Non-empty text is sent to the endpoint chosen
                    // by type.
                    if (messageInput.length() > 0) {
                        if (!type.equalsIgnoreCase("Concern")) {
                            method_for_post_concern();
                        } else {
                            method_for_post_concern_reply();
                        }
                    } else {
                        messageInput.setError("Fill message");
                    }

                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            // Back presses and outside touches do not close it. Only the cancel button or a
            // successful send does.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
        }

    }


    /**
     * Posts a new message to InsertMessage. Eight fields are sent, and the sender's number,
     * session key, user type and circle come from stored data.
     */
    public void method_for_post_concern() {
        progress.showProgress(context);
        Thread logThread = new Thread(new Runnable() {
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpPost httpPost = new HttpPost(Main_url.urll+"InsertMessage");
                    List<NameValuePair> httppost = new ArrayList<NameValuePair>(8);

                    httppost.add(new BasicNameValuePair("MobileNo", baseActivity.get_spdata(context, "mobile")));
                    httppost.add(new BasicNameValuePair("MessageData", messageInput.getText().toString()));
                    httppost.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(context, "session_id")));
                    httppost.add(new BasicNameValuePair("ReceiverMobileNo", receiverMobile));
                    httppost.add(new BasicNameValuePair("SenderType", baseActivity.get_spdata(context, "utype")));
                    // The receiver type is always sent as "B".
                    httppost.add(new BasicNameValuePair("ReceiverType", "B"));
                    // Sends whichever type is selected in the spinner, which is only "Message"
                    // when op was 2.
                    httppost.add(new BasicNameValuePair("MessageType", typeSpinner.getSelectedItem().toString()));
                    httppost.add(new BasicNameValuePair("CircleName", baseActivity.get_spdata(context, "circlename")));

                    httpPost.setEntity(new UrlEncodedFormEntity(httppost));
                    String valll = httpClient.execute(httpPost, new BasicResponseHandler());
                    System.out.println("Response : " + valll);
                    try {
                        // the response is a single JSON object; wrap it so it parses as an array
                        String req_values = "[" + valll + "]";
                        JSONArray array = new JSONArray(req_values);
                        // There is one element here, so the last object's values are the ones
                        // kept.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = (JSONObject) array.get(i);
                            responseCode = object.getString("XCNF1");
                            responseMessage = object.getString("XCNF2");
                        }
                    } catch (Exception e) {
                        // An empty code, not null, lets the main-thread check below run and fall
                        // through to the failure alert with this fixed text.
                        responseCode = "";
                        responseMessage = "Unable to process the server response. Please try again.";

                    }
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            progress.hideProgress();
                            // A code of "0X1", compared case-insensitively, counts as success. Any
                            // other value shows responseMessage as an error.
                            if (responseCode.equalsIgnoreCase("0X1")) {
                                // Clearing the text before cancel means the form is empty if this
                                // instance shows the same dialog again.
                                messageInput.setText("");
                                new Connection_dialog().showAlertDialog(context, "Success!!", responseMessage, true);
                                dialog.cancel();
                            } else {
                                new Connection_dialog().showAlertDialog(context, "Oops!!", responseMessage, false);
                            }
                        }
                    });

                } catch (final Exception cee) {
                    // Cancel the ProgressDialog and show " Slow or no
                    // internet connection" alert
                    Handler handler = new Handler(
                            Looper.getMainLooper());

                    handler.post(new Runnable() {

                        public void run() {
                            progress.hideProgress();
                            new Connection_dialog().showAlertDialog(context, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);

                        }
                    });

                } finally {
                    // Runs on every path, releasing the connections of this one-off client.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        logThread.start();
    }


    /**
     * Posts a reply to a concern to ReplyPostConcernTL1Wise. The text goes in the Message field
     * and the stored receiver is sent as ID. Parsing and reporting work the same way as in
     * method_for_post_concern.
     */
    public void method_for_post_concern_reply() {
        progress.showProgress(context);
        Thread logThread = new Thread(new Runnable() {
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {

                    HttpPost httpPost = new HttpPost(Main_url.urll+"ReplyPostConcernTL1Wise");
                    List<NameValuePair> httppost = new ArrayList<NameValuePair>(5);

                    httppost.add(new BasicNameValuePair("MobileNo", baseActivity.get_spdata(context, "mobile")));
                    httppost.add(new BasicNameValuePair("Message", messageInput.getText().toString()));
                    httppost.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(context, "session_id")));
                    // Here the value passed to show_dialog_method as rmobile is used as the
                    // concern's ID.
                    httppost.add(new BasicNameValuePair("ID", receiverMobile));
                    httppost.add(new BasicNameValuePair("CircleName", baseActivity.get_spdata(context, "circlename")));

                    httpPost.setEntity(new UrlEncodedFormEntity(httppost));
                    String valll = httpClient.execute(httpPost, new BasicResponseHandler());
                    System.out.println("Response : " + valll);
                    try {
                        // the response is a single JSON object; wrap it so it parses as an array
                        String req_values = "[" + valll + "]";
                        JSONArray array = new JSONArray(req_values);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = (JSONObject) array.get(i);
                            responseCode = object.getString("XCNF1");
                            responseMessage = object.getString("XCNF2");
                        }
                    } catch (Exception e) {
                        // An empty code keeps the comparison below from throwing and leads to the
                        // failure alert.
                        responseCode = "";
                        responseMessage = "Unable to process the server response. Please try again.";

                    }
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            progress.hideProgress();
                            // The success test and the follow-up steps match those for a new
                            // message.
                            if (responseCode.equalsIgnoreCase("0X1")) {
                                messageInput.setText("");
                                new Connection_dialog().showAlertDialog(context, "Success!!", responseMessage, true);
                                dialog.cancel();
                            } else {
                                new Connection_dialog().showAlertDialog(context, "Oops!!", responseMessage, false);
                            }
                        }
                    });

                } catch (final Exception cee) {
                    // Cancel the ProgressDialog and show " Slow or no
                    // internet connection" alert
                    Handler handler = new Handler(
                            Looper.getMainLooper());

                    // Any failure is reported with the same connectivity message, whatever its
                    // actual cause.
                    handler.post(new Runnable() {

                        public void run() {
                            progress.hideProgress();
                            new Connection_dialog().showAlertDialog(context, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);

                        }
                    });


                } finally {
                    // Shuts the client down whether the request succeeded or failed.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        logThread.start();
    }
}
