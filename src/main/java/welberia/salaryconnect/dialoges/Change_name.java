/*
 * Shows a dialog for editing a name tied to a given employee id and posts it to the
 * UpdateDSTNameByTM web method. show_dialog_method stores the context, employee id and views and
 * pre-fills the field, and the submit button then calls method_for_post_concern. That method sends
 * stored session values with the new name on a worker thread. The reply's XCNF1 and XCNF2 values
 * are shown through Connection_dialog on the main thread, and on success the hosting
 * Distributor_withfos screen reloads its list.
 */
package welberia.salaryconnect.dialoges;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.tm.Distributor_withfos;
import welberia.salaryconnect.constants.Main_url;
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

public class Change_name {
    BaseActivity baseActivity=new BaseActivity();
    Dialog dialog;
    Context context;
    CShowProgress progress;
    EditText nameInput;
    /**
     * The response fields are written by the worker thread and keep their values between submits.
     * employeeId is replaced on each show_dialog_method call.
     */
    String responseMessage,responseCode,employeeId;

    public void method_for_post_concern(){
        progress.showProgress(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Created outside the try so the finally block can shut it down on every path,
                // including failures.
                HttpClient client=new DefaultHttpClient();
                try{
                    HttpPost post=new HttpPost(Main_url.urll+"UpdateDSTNameByTM");
                    List<NameValuePair> nameValuePairList=new ArrayList<NameValuePair>(5);

                    String mobile=baseActivity.get_spdata(context,"mobile");
                    nameValuePairList.add(new BasicNameValuePair("MobileNo", mobile));

                    String s_key=baseActivity.get_spdata(context,"session_id");
                    nameValuePairList.add(new BasicNameValuePair("s_key", s_key));

                    // Sent exactly as passed to show_dialog_method, with no checks.
                    nameValuePairList.add(new BasicNameValuePair("EmployeeId", employeeId));

                    String retailerName=nameInput.getText().toString();
                    nameValuePairList.add(new BasicNameValuePair("RetailerName", retailerName));

                    String circleName=baseActivity.get_spdata(context,"circlename");
                    nameValuePairList.add(new BasicNameValuePair("CircleName", circleName));

                    post.setEntity(new UrlEncodedFormEntity(nameValuePairList));
                    ResponseHandler<String> responseHandler=new BasicResponseHandler();
                    // A non-2xx status makes BasicResponseHandler throw, which jumps to the catch
                    // and shows the connectivity message.
                    final String response=client.execute(post,responseHandler);

                    System.out.println("Response : " + response);

                    try {
                        // Brackets turn a single JSON object into a one-element array, and with
                        // several objects the last one's values are kept. A parse failure leaves
                        // the previous values in place.
                        String wrapped = "["+response+"]"; // [{JSON}]
                        JSONArray jsonArray = new JSONArray(wrapped);
                        for (int i=0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                            responseCode=jsonObject.getString("XCNF1");
                            responseMessage=jsonObject.getString("XCNF2");

                        }
                    } catch (Exception e) {
                    }
                    // Result handling touches views, so it is posted to the main thread's Looper.
                    Looper looper=Looper.getMainLooper();
                    Handler handler=new Handler(looper);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            // On success the context is cast to Distributor_withfos, so this
                            // dialog must be opened from that activity. The list reload starts
                            // before the alert is shown.
                            if ("0X1".equalsIgnoreCase(responseCode)){
                                ((Distributor_withfos)context).get_fos(Main_url.urll+"TMWiseDistributorWiseFOSList");
                                new Connection_dialog().showAlertDialog(context,"Success!!", responseMessage,true);
                                dialog.cancel();

                            }else{
                                new Connection_dialog().showAlertDialog(context,"Oops!!", responseMessage,false);
                                dialog.cancel();
                            }
                        }
                    });
                }catch (Exception ex){
                    // After a failure the input dialog stays open, so the name can be sent again.
                    Looper looper=Looper.getMainLooper();
                    Handler handler=new Handler(looper);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            String heading="Error";
                            String message="We can not detect any internet connectivity. Please check your internet connection and try again.";
                            Connection_dialog connection_dialog=new Connection_dialog();
                            connection_dialog.showAlertDialog(context,heading,message,false);
                        }
                    });
                }finally {
                    // Runs once the result Runnable has been posted, not after it executes, and
                    // the posted code does not use the client.
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
    }



   public void show_dialog_method(Context context,String name,String employeeID) {
        try{
             employeeId=employeeID;
            this.context=context;
            progress=new CShowProgress();
            dialog=new Dialog(this.context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_changename);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            nameInput=(EditText) dialog.findViewById(R.id.et_changename);
            // The field is pre-filled with the current name, so an untouched submit sends the same
            // name back.
            nameInput.setText(name);
            TextView submitButton=(TextView)dialog.findViewById(R.id.tv_submit);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only an empty field is rejected, so a whitespace-only name is still sent.
                    if (nameInput.length()>0){
                        method_for_post_concern();
                    }
                    else {
                            nameInput.setError("Fill Name");
                    }
                }
            });

            dialog.show();


        }catch (Exception e){
        }
    }

    }
