/*
 * Shows a dialog for entering an advance amount, a reason and an installment count, and posts them
 * to the InsertAdvance web method. show_dialog_method must run first, because it stores the
 * context and creates the progress indicator and views that method_for_request later reads. A
 * submit with both fields filled starts a worker thread that sends stored session values plus the
 * form fields and parses XCNF1 and XCNF2 from the reply. The thread then hands the result to the
 * main thread, which shows a Connection_dialog with the outcome.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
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

public class Advance_request {
    BaseActivity baseActivity=new BaseActivity();
    Context context;
    Dialog dialog;
    CShowProgress progress;
    /**
     * Spinner labels, filled in show_dialog_method as "1 Month(s)" through "12 Month(s)".
     */
    String[] installmentOptions=new String[12];
    EditText amountInput,reasonInput;
    Spinner  installmentSpinner;
    /**
     * Written by the worker thread and read by the main-thread Runnable. They keep their values
     * between submits on the same instance, so a reply that fails to parse reuses the previous
     * ones, or null on the first submit.
     */
    String responseCode,responseMessage;

    public void method_for_request(){
        progress.showProgress(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    HttpClient client=new DefaultHttpClient();
                    HttpPost post=new HttpPost(Main_url.urll+"InsertAdvance");
                    List<NameValuePair> nameValuePairList=new ArrayList<NameValuePair>(6);

                    String mobile=baseActivity.get_spdata(context,"mobile");
                    nameValuePairList.add(new BasicNameValuePair("MobileNo", mobile));

                    String s_key=baseActivity.get_spdata(context,"session_id");
                    nameValuePairList.add(new BasicNameValuePair("s_key", s_key));

                    String advanceAmount=amountInput.getText().toString();
                    nameValuePairList.add(new BasicNameValuePair("AdvanceAmount", advanceAmount));

                    String reason=reasonInput.getText().toString();
                    nameValuePairList.add(new BasicNameValuePair("Reason", reason));

                    String circleName=baseActivity.get_spdata(context,"circlename");
                    nameValuePairList.add(new BasicNameValuePair("CircleName", circleName));

                    String utype=baseActivity.get_spdata(context,"utype");
                    nameValuePairList.add(new BasicNameValuePair("Utype", utype));

                    // Spinner positions start at 0, so picking "3 Month(s)" at position 2 sends
                    // Installment "3".
                    String installmentNo=String.valueOf(installmentSpinner.getSelectedItemPosition()+1);
                    nameValuePairList.add(new BasicNameValuePair("Installment", installmentNo));

                    post.setEntity(new UrlEncodedFormEntity(nameValuePairList));
                    ResponseHandler<String> responseHandler=new BasicResponseHandler();
                    final String response;
                    try {
                        // BasicResponseHandler throws for a non-2xx status, which lands in the
                        // outer catch and shows the connectivity message.
                        response=client.execute(post,responseHandler);
                    } finally {
                        // The connection manager is shut down whether or not execute succeeded.
                        client.getConnectionManager().shutdown();
                    }

                    System.out.println("Response : " + response);

                    // A parse failure is ignored here and falls through to the result handling
                    // with whatever the fields already hold.
                    try {
                        // Wrapping the reply in brackets lets a single JSON object be read as a
                        // one-element array. If several objects came back, the last one's values
                        // win.
                        String wrapped = "["+response+"]"; // [{JSON}]
                        JSONArray jsonArray = new JSONArray(wrapped);
                        for (int i=0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                            responseCode=jsonObject.getString("XCNF1");
                            responseMessage=jsonObject.getString("XCNF2");

                        }
                    } catch (Exception e) {
                    }
                    // Views and dialogs must be touched on the main thread, so the result handling
                    // is posted to its Looper.
                    Looper looper=Looper.getMainLooper();
                    Handler handler=new Handler(looper);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            // Only the code "0X1", in any case, counts as success. A null code
                            // shows the Oops dialog with a null message, and both outcomes close
                            // the input dialog.
                            if ("0X1".equalsIgnoreCase(responseCode)){
                                new Connection_dialog().showAlertDialog(context,"Success!!", responseMessage,true);
                                dialog.cancel();

                            }else{
                                new Connection_dialog().showAlertDialog(context,"Oops!!", responseMessage,false);
                                dialog.cancel();
                            }
                        }
                    });
                }catch (Exception ex){
                    // On a network or HTTP failure the input dialog is left open, so the user can
                    // retry without retyping.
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
                }
            }
        }).start();
    }


    public void show_dialog_method(Context context) {
        try{
            this.context=context;
            progress=new CShowProgress();
            dialog=new Dialog(this.context);
            // Labels are rebuilt on each call, and the array always has 12 slots.
            for (int i=0;i<installmentOptions.length;i++){
                installmentOptions[i]=(i+1)+" Month(s)";
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_advance_request);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            amountInput=(EditText) dialog.findViewById(R.id.et_amount);
            reasonInput=(EditText)dialog.findViewById(R.id.et_reason);
            installmentSpinner=(Spinner)dialog.findViewById(R.id.sp_installment);
            TextView submitButton=(TextView)dialog.findViewById(R.id.tv_submit);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // length() counts characters, so whitespace-only input passes. When a check
                    // fails, each empty field gets its own error independently.
                    if (reasonInput.length()>0&&amountInput.length()>0){
                        method_for_request();
                    }
                    else {
                        if (amountInput.length()==0){
                            amountInput.setError("Fill amount");
                        }if (reasonInput.length()==0){
                            reasonInput.setError("Fill reason");
                        }
                    }
                }
            });

            ArrayAdapter<String> adapter =new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, installmentOptions);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            installmentSpinner.setAdapter(adapter);
            dialog.show();


        }catch (Exception e){
        }
    }

    }
