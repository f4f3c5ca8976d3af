/*
 * Collects date of birth, gender, marital status and anniversary for the first profile step in a
 * dialog, restores earlier answers from stored values, and posts them to the server. showDialog
 * must run first, because it sets context, dialog and progressDialog, which Month_dialog,
 * show_snakebar and update_profile1 all use. Date fields are filled through Month_dialog's picker
 * as day/month/year text. On proceed, the answers are stored under temp_ keys, and update_profile1
 * reads them back, reformats the dates and sends a form POST on a worker thread. The reply is
 * handled on the main thread: Profile moves to its next page, a success alert leads home, or an
 * error dialog is shown.
 */
package welberia.salaryconnect.dialoges;

import welberia.salaryconnect.constants.Main_url;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.Profile;
import welberia.salaryconnect.constants.Open_home_page;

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

/**
 * Holds one profile-step dialog at a time; its view fields and the gender and maritalStatus
 * strings are shared between the listeners wired in showDialog and the later network step.
 */
public class Dialog_p1
{
    Dialog  dialog;
    Context context;
    /**
     * Set by the worker thread in update_profile1 and read in the main-thread callback it posts
     * afterwards, so those reads see the reply just parsed.
     */
    String responseCode,responseMessage;
    ProgressDialog progressDialog;
    /**
     * Used only for its get_spdata and add_spdata helpers, which read and write stored values by
     * key.
     */
    BaseActivity baseActivity = new BaseActivity();


    EditText nameEditText;
    TextView dobView,anniversaryView;
    RadioButton unmarriedRadio,marriedRadio,maleRadio,femaleRadio;
    LinearLayout anniversaryLayout;
    /**
     * Empty until a gender or marital radio fires; the proceed check treats an empty string as not
     * chosen.
     */
    String gender = "";
    String maritalStatus = "";
    /**
     * Dates in MM/dd/yyyy form, filled by update_profile1 before its worker thread reads them.
     */
    String formattedDob;
    String formattedAnniversary;



    /**
     * Builds the dialog, wires its listeners, restores earlier answers and shows it; context_v
     * must be the Profile activity, since both proceed paths cast context to Profile.
     */
    public void showDialog(Context context_v) {
        try{
            context = context_v;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait..");
            dialog = new Dialog(context, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_dialog_p1);

            final Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            nameEditText = dialog.findViewById(R.id.et_name);
            dobView = dialog.findViewById(R.id.tv_dob);
            unmarriedRadio = dialog.findViewById(R.id.rb_um);
            marriedRadio = dialog.findViewById(R.id.rb_m);
            maleRadio = dialog.findViewById(R.id.rb_male);
            anniversaryView = dialog.findViewById(R.id.tv_doa);
            femaleRadio = dialog.findViewById(R.id.rb_female);
            anniversaryLayout = dialog.findViewById(R.id.ll_anniversary);

            dobView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Both date fields open the same picker; the tag decides which view gets the
                    // result and which upper bound applies.
                    Month_dialog("dob");
                }
            });
            anniversaryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Month_dialog("doa");
                }
            });

            TextView proceedView = dialog.findViewById(R.id.tv_proceed1);

            // A stored "1" means this step was saved before, so the button reads Next and
            // proceeding only moves on, without posting again.
            if (baseActivity.get_spdata(context,"p_status1").equals("1"))
            {
               proceedView.setText("Next");
            }

            marriedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
                {
                    // Hiding is done with 0 by 0 layout params rather than visibility; checking
                    // married restores full width and wrapped height so the anniversary row
                    // appears.
                    if (checked == true)
                    {
                        maritalStatus = "Y";
                        anniversaryLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        ));
                    }
                    else
                    {
                        maritalStatus = "N";
                        anniversaryLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                0,
                                0
                        ));
                    }
                }
            });
            // Mirrors the married listener, so whichever of the two radios changes, maritalStatus
            // and the anniversary row end up matching the married radio's state.
            unmarriedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked == true) {
                        maritalStatus = "N";
                        anniversaryLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                0,
                                0
                        ));
                    }
                    else
                        {
                        maritalStatus = "Y";
                        anniversaryLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        ));
                    }
                }
            });

            maleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // The unchecked branch writes the opposite gender, so a change on either radio
                    // leaves gender matching whichever one stays checked.
                    if (checked == true) {
                        gender = "Male";
                    } else {
                        gender = "Female";
                    }
                }
            });
            femaleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked == true) {
                        gender = "Female";
                    } else {
                        gender = "Male";
                    }
                }
            });

            // Restoring runs after the listeners are set, so setChecked(true) below also fires
            // them and refills maritalStatus and gender; for example a stored temp_mstatus of "N"
            // checks unmarriedRadio, which sets maritalStatus to "N" and collapses the anniversary
            // row. A value other than Y or N, or Male or Female, checks nothing and leaves the
            // string empty.
            nameEditText.setText(baseActivity.get_spdata(context,"retailername"));
            dobView.setText(baseActivity.get_spdata(context,"temp_dob"));
            if (baseActivity.get_spdata(context,"temp_mstatus").equalsIgnoreCase("Y"))
            {
                marriedRadio.setChecked(true);
                anniversaryLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
            }
            else if (baseActivity.get_spdata(context,"temp_mstatus").equalsIgnoreCase("N"))
            {
                unmarriedRadio.setChecked(true);
                anniversaryLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        0,
                        0
                ));
            }
            if (baseActivity.get_spdata(context,"temp_gender").equalsIgnoreCase("Male"))
            {
                maleRadio.setChecked(true);
            }
            else if (baseActivity.get_spdata(context,"temp_gender").equalsIgnoreCase("Female"))
            {
                femaleRadio.setChecked(true);
            }

            anniversaryView.setText(baseActivity.get_spdata(context,"temp_doa"));

            proceedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Accepts when a DOB is shown, gender and marital status are set, and either
                    // the status is N or an anniversary is shown; married with no anniversary
                    // fails, unmarried with none passes.
                    if (dobView.length() > 0 && gender.length() > 0 && maritalStatus.length()>0 && (maritalStatus.equalsIgnoreCase("N") || anniversaryView.length() > 0))
                    {
                        if (baseActivity.get_spdata(context,"p_status1").equals("1"))
                        {
                            ((Profile)context).open_next_page();
                            dialog.cancel();
                        }
                        else {
                            // Answers are stored before the POST so update_profile1 can read them
                            // back by key and a later opening restores them; the name stored comes
                            // from retailername, not from nameEditText.
                            baseActivity.add_spdata(context,"temp_name",baseActivity.get_spdata(context,"retailername"));
                            baseActivity.add_spdata(context,"temp_surname","");
                            baseActivity.add_spdata(context,"temp_dob",dobView.getText().toString());
                            baseActivity.add_spdata(context,"temp_mstatus",maritalStatus);
                            baseActivity.add_spdata(context,"temp_gender",gender);
                            baseActivity.add_spdata(context,"temp_doa",anniversaryView.getText().toString());

                            // The endpoint is the shared base URL from Main_url with this step's
                            // path appended.
                            update_profile1(Main_url.urll+"FirstStepUpdate_Profile");
                        }
                    }
                    else
                        {
                            // Each missing item is flagged on its own, so several errors or
                            // snackbars can appear at once.
                            if (dobView.length() == 0) {
                                dobView.setError("Select DOB");
                            }
                            if (gender.length() == 0) {
                                show_snakebar("Select gender");
                            }
                            if (maritalStatus.length() == 0) {
                                show_snakebar("Select marital status");
                            }
                            if (maritalStatus.equalsIgnoreCase("Y") && anniversaryView.length() == 0) {
                                anniversaryView.setError("Select anniversary date");
                            }
                        }
                }
            });

            dialog.findViewById(R.id.viewwww).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Tapping this view closes the dialog without storing or sending anything.
                    dialog.cancel();
                }
            });
            dialog.show();
            // Dim settings are applied after show; FLAG_DIM_BEHIND stays on but with a dim amount
            // of 0, so the screen behind is not darkened.
            WindowManager.LayoutParams windowLayoutParams = dialog.getWindow().getAttributes();
            windowLayoutParams.dimAmount = 0.0f;
            dialog.getWindow().setAttributes(windowLayoutParams);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        catch (Exception e){}
    }

    /**
     * Opens a date picker that starts at today and is capped by tp: for "dob" the cap is 18 years
     * and one day back, for any other tag it is today. The chosen date is written as
     * day/month/year text into the matching view.
     */
    private void Month_dialog(final String tp)
    {
        Calendar c = Calendar.getInstance();
        long max_date = 0;
        System.out.println("Inside Dialog Box");
        final Dialog datepicker = new Dialog(context,android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        datepicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        datepicker.setContentView(R.layout.dialog_date_picker);
        datepicker.show();
        final DatePicker datePicker = (DatePicker) datepicker.findViewById(R.id.date_picker);
        Button set_date = (Button) datepicker.findViewById(R.id.date_time_set);
        Button cancel = (Button) datepicker.findViewById(R.id.btn_cancel);

        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);

        // Latest allowed date of birth: 18 years and one day ago
        Calendar c18 = Calendar.getInstance();

        c18.add(Calendar.YEAR,-18);
        c18.add(Calendar.DATE,-1);
        Date dtm=c18.getTime();
        System.out.println(new SimpleDateFormat("MMM dd yyyy").format(dtm));
        // Formatting to MMM dd yyyy and parsing back drops the time of day, so max_date is
        // midnight at the start of that day; run at 15:30, the cap becomes 00:00 of the day 18
        // years and one day earlier.
        String start_dt = new SimpleDateFormat("MMM dd yyyy").format(dtm);
        SimpleDateFormat dates = new SimpleDateFormat("MMM dd yyyy");
        if (tp.equalsIgnoreCase("dob"))
        {
            try {
                Date datet = dates.parse(start_dt);
                max_date = datet.getTime();
            }
            catch (ParseException ex) {
                ex.printStackTrace();
            }
            datePicker.setMaxDate(max_date);
        }
        else
        {
            // Same round trip for the current moment, capping anniversary dates at the start of
            // the current day.
            Date date=Calendar.getInstance().getTime();
            String end_date=new SimpleDateFormat("MMM dd yyyy").format(date);
            try {
                Date datet = dates.parse(end_date);
                max_date = datet.getTime();
            }
            catch (ParseException ex) {
                ex.printStackTrace();
            }
            datePicker.setMaxDate(max_date);
        }

        set_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                datepicker.dismiss();
                // getMonth is zero-based, hence the +1; nothing is zero-padded, so picking the 5th
                // of January writes 5/1/ followed by the year, which update_profile1 later parses
                // with dd/MM/yyyy.
                Integer month = datePicker.getMonth()+1;
                Integer year = datePicker.getYear();
                Integer day = datePicker.getDayOfMonth();

                if (tp.equalsIgnoreCase("dob"))
                {
                    dobView.setText(day+"/"+month+"/"+year);
                }
                else {
                    anniversaryView.setText(day+"/"+month+"/"+year);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datepicker.cancel();
            }
        });
    }

    /**
     * Shows a titleless alert with heading, message and a success or error icon chosen by status;
     * OK opens the home page whatever status is, then closes the alert.
     */
    public void showAlertDialog(final Context context, String heading, String message, Boolean status)
    {
        try{
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert);
            final Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ImageView alertimage = dialog.findViewById(R.id.iv_alert);
            TextView alertheading = (TextView) dialog.findViewById(R.id.tv_heading);
            TextView alertmessage = dialog.findViewById(R.id.tv_message);
            alertheading.setText(heading);
            alertmessage.setText(message);
            TextView ok = dialog.findViewById(R.id.tv_ok);
            if(status){
                alertimage.setImageResource(R.drawable.icon_successful);
            }else{
                alertimage.setImageResource(R.drawable.icon_error);
            }
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Open_home_page().open_home_page(context);
                    dialog.cancel();
                }
            });
            dialog.show();
        }
        catch (Exception e){}
    }

    /**
     * Anchors the snackbar on the content view of the profile dialog, so showDialog must have set
     * dialog and context first; the CLOSE action has an empty handler, and tapping an action
     * dismisses the snackbar.
     */
    public void show_snakebar(String message)
    {
        Snackbar.make(dialog.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setAction("CLOSE", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {

                    }
                })
                .setActionTextColor(context.getResources().getColor(android.R.color.holo_red_light)).show();
    }


    /**
     * Sends the stored answers to url as a form POST on a new thread and handles the reply on the
     * main thread; it reads the temp_ keys written by the proceed handler, so those must be stored
     * first.
     */
    public void update_profile1(final String url)
    {
        // Shown before the work starts; each outcome path in the worker cancels it from the main
        // thread.
        progressDialog.show();
        try {
            // Stored dates are day/month/year text from the picker and are resent as MM/dd/yyyy,
            // so 5/1 plus a year becomes 01/05 plus that year.
            SimpleDateFormat formatter1 = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            Date date1 = formatter1.parse(baseActivity.get_spdata(context,"temp_dob"));
            formattedDob = sdf.format(date1.getTime());

            // An empty temp_doa, as stored for an unmarried answer with no anniversary picked,
            // sends the DOB again in the anniversary field.
            if (!baseActivity.get_spdata(context,"temp_doa").equalsIgnoreCase(""))
            {
                formattedAnniversary = sdf.format(formatter1.parse(baseActivity.get_spdata(context,"temp_doa")).getTime());
            }
            else
                {
                formattedAnniversary = sdf.format(formatter1.parse(baseActivity.get_spdata(context,"temp_dob")).getTime());
            }
        }
        catch (Exception ex)
        {

        }
        // Network work runs off the main thread; every change to views or dialogs goes back
        // through a Handler on the main looper.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                HttpClient httpclient = new DefaultHttpClient();
                try
                {
                    HttpPost httpPost = new HttpPost(url);
                    // Capacity 7 matches the seven form fields added below.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);

                    // EmployeeId is filled from the stored mobile value, and s_key from
                    // session_id.
                    nameValuePairs.add(new BasicNameValuePair("EmployeeId", baseActivity.get_spdata(context,"mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(context,"session_id")));
                    nameValuePairs.add(new BasicNameValuePair("RetailerName", baseActivity.get_spdata(context,"temp_name")));
                    nameValuePairs.add(new BasicNameValuePair("Gender", baseActivity.get_spdata(context,"temp_gender")));
                    nameValuePairs.add(new BasicNameValuePair("DOB", formattedDob));
                    nameValuePairs.add(new BasicNameValuePair("M_Status", baseActivity.get_spdata(context,"temp_mstatus")));
                    nameValuePairs.add(new BasicNameValuePair("AniversaryDate", formattedAnniversary));

                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    BasicResponseHandler responseHandler = new BasicResponseHandler();
                    // BasicResponseHandler returns the body as a string and throws for status
                    // codes of 300 or above, which the outer catch turns into an error dialog.
                    String response = httpclient.execute(httpPost, responseHandler);
                    System.out.println("Response : " + response);

                    try {
                        // Wrapping the body in brackets lets a single JSON object parse as a
                        // one-element array; if several objects came back, the last one's XCNF1
                        // and message would win.
                        String Shortresponse = "[" + response + "]";
                        JSONArray jsonarray = new JSONArray(Shortresponse);
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonobject = (JSONObject) jsonarray.get(i);
                            responseCode = jsonobject.getString("XCNF1");
                            responseMessage = jsonobject.getString("message");
                        }
                    }
                    catch (Exception jo) { throw jo; }

                    // Reached only after the reply parsed; parse errors are rethrown just above so
                    // they go to the outer catch instead.
                    Looper looper = Looper.getMainLooper();
                    new Handler(looper).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            // "0X1" in XCNF1 is the success code; any other value, including null,
                            // shows the server message in an error dialog.
                            if ("0X1".equalsIgnoreCase(responseCode))
                            {
                                // Marks this step done before testing all four flags, so p_status1
                                // always passes that test.
                                baseActivity.add_spdata(context,"p_status1","1");
                                if (baseActivity.get_spdata(context,"p_status1").equals("1") && baseActivity.get_spdata(context,"p_status3").equals("1") && baseActivity.get_spdata(context,"p_status4").equals("1") && baseActivity.get_spdata(context,"p_status5").equals("1"))
                                {
                                    // All four steps done: the profile is flagged complete, and
                                    // the alert's OK leads to the home page.
                                    baseActivity.add_spdata(context,"profile_status","Y");
                                    showAlertDialog(context,"Success!!",responseMessage,true);
                                }
                                else
                                {
                                    ((Profile)context).open_next_page();
                                    // Reached when p_status3, p_status4 or p_status5 is not yet
                                    // "1": Profile has already moved to its next page, and this
                                    // dialog is then closed.
                                    dialog.cancel();
                                }
                            }
                            else {
                                new Connection_dialog().showAlertDialog(context,"Oops!!",responseMessage,false);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    Looper looper = Looper.getMainLooper();
                    new Handler(looper).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressDialog.cancel();
                            // Any request, network or reply parsing exception lands here. Its
                            // message is shown on the main thread.
                            new Connection_dialog().showAlertDialog(context,"Error",e.getMessage(),false);
                        }
                    });
                }
                finally
                {
                    // Runs on every path, releasing the client's connections after the reply or
                    // the failure.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
}
