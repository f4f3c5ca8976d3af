/*
 * Lets the user pick days on one of three calendars and, depending on the heading extra, post new
 * holidays, post changed office open and close times, hand a leave request to LoadingActivity, or
 * just view holidays. onCreate chooses the visible calendar by heading and disables week-off days.
 * By the stored utype it then either loads holidays at once or starts a chain of spinners: get_rm
 * fills rmSpinner, choosing an RM runs get_tm, choosing a TM runs get_distributor, and choosing a
 * shop runs get_holidays. Each network method shows progress, posts form fields from a background
 * thread, parses the reply into shared fields such as resultCode, resultMessage and the name and
 * number arrays, then updates views through runOnUiThread. submit_data and method_changetime
 * finish the activity with a result intent carrying a heading and message, and the leave path gets
 * a similar intent back in onActivityResult.
 */
package welberia.salaryconnect.activities.distributor;

import welberia.salaryconnect.constants.Main_url;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.face_recognition.LoadingActivity;
import welberia.salaryconnect.utils.CShowProgress;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;
import com.applandeo.materialcalendarview.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
 * Screen whose mode comes from the heading intent extra. Its fields are written by background
 * threads in the network methods and read by the spinner and calendar listeners, so a spinner's
 * number array has to be filled by its load before that spinner's listener indexes it.
 */
public class Add_holiday extends BaseActivity {
    /**
     * Request code used when starting LoadingActivity for a leave request; onActivityResult reacts
     * only to results carrying this code.
     */
    private static final int RECOGNITION = 2222;
    LinearLayout timeLayout, addDetailsLayout, searchByLayout;
    Calendar now;
    /**
     * Tomorrow, set in onCreate as the minimum date of calendarView and leaveCalendarView.
     */
    Calendar minDate;
    CalendarView calendarView, leaveCalendarView, oneDayCalendarView;
    TextView openTimeView, closeTimeView;
    String selectedHour, selectedMinute;
    /**
     * Parallel arrays filled by get_holidays: holidayDates[i] is a day as dd/MMM/yyyy text and
     * holidayTypes[i] is the type toasted when that day is clicked on oneDayCalendarView.
     */
    String[] holidayDates, holidayTypes;
    Spinner fosSpinner, rmSpinner, tmSpinner;
    EditText occasionText;
    CShowProgress progress;
    String officeDates, fromDate, toDate;
    /**
     * resultCode and resultMessage hold XCNF1 and XCNF2 from the reply of whichever network method
     * parsed last; each name array runs parallel to its number array, with index 0 as a
     * placeholder row.
     */
    String resultCode, resultMessage, distributorNames[], distributorNos[], rmNames[], rmNos[], tmNames[], tmNos[];
    /**
     * Formatted dates collected from the visible calendar on each press of the get-date button,
     * cleared at the start of every press.
     */
    ArrayList<String> selectedDates = new ArrayList<>();
    /**
     * Week-off days from set_week_off, copied as the base list when get_holidays adds holiday
     * dates to the disabled days.
     */
    List<Calendar> weekOffDates = new ArrayList<>();
    /**
     * Either open or close, set just before Time_dialog opens, so the picked time lands in the
     * matching TextView.
     */
    String timeTarget = "";

    /**
     * Numbers picked in the spinners and sent by get_holidays, get_tm and get_distributor; each
     * stays empty until a non-placeholder row is selected.
     */
    String distributorNo = "";
    String rmNo = "";
    String tmNo = "";

    /**
     * Handles the reply from LoadingActivity for a leave request. A heading of Success!!, compared
     * ignoring case, shows the dialog with true and clears focus from the leave calendar; any
     * other heading shows it with false. Any exception while reading the extras or showing the
     * dialog is caught and printed, so it does not reach the framework.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RECOGNITION) {
            try {
                Connection_dialog connection_dialog = new Connection_dialog();
                if (data.getStringExtra("heading").equalsIgnoreCase("Success!!")) {
                    connection_dialog.showAlertDialog(Add_holiday.this, data.getStringExtra("heading"), data.getStringExtra("message"), true);
                    leaveCalendarView.clearFocus();
                } else {
                    connection_dialog.showAlertDialog(Add_holiday.this, data.getStringExtra("heading"), data.getStringExtra("message"), false);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the screen in stages: inflate and bind views, pick the visible calendar by heading,
     * register listeners, set the minimum date and week-offs, then start the first load by utype.
     * The heading extra is read again in each branch and in the button listener, so it has to be
     * present for the whole life of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
        // Inflates into frameLayout, a container inherited from BaseActivity; tv_head, also
        // inherited, then shows the heading extra.
        inflater.inflate(R.layout.activity_add_holiday, frameLayout);
        tv_head.setText(getIntent().getStringExtra("heading"));
        calendarView = findViewById(R.id.calendarView);
        leaveCalendarView = findViewById(R.id.calendarViewleave);
        oneDayCalendarView = findViewById(R.id.calendarViewoneday);
        occasionText = findViewById(R.id.et_occasion);
        addDetailsLayout = findViewById(R.id.ll_adddetails);
        timeLayout = findViewById(R.id.ll_time);
        openTimeView = findViewById(R.id.tv_opentime);
        closeTimeView = findViewById(R.id.tv_closetime);
        fosSpinner = findViewById(R.id.sp_fos);
        rmSpinner = findViewById(R.id.sp_rm);
        tmSpinner = findViewById(R.id.sp_tm);
        searchByLayout = findViewById(R.id.ll_searchby);
        progress = new CShowProgress();

        now = (Calendar) Calendar.getInstance();
        // The heading picks the mode. Add Holiday and Modify Working Time both use calendarView,
        // but only Modify Working Time keeps the time row; Holidays shows only oneDayCalendarView
        // and collapses both the time and details rows; any other heading is the leave mode on
        // leaveCalendarView.
        if (getIntent().getStringExtra("heading").equalsIgnoreCase("Add Holiday")) {
            calendarView.setVisibility(View.VISIBLE);
            leaveCalendarView.setVisibility(View.INVISIBLE);
            oneDayCalendarView.setVisibility(View.INVISIBLE);
            // Zero-by-zero layout params collapse the row so it takes no space, unlike INVISIBLE,
            // which keeps the space reserved.
            timeLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        } else if (getIntent().getStringExtra("heading").equalsIgnoreCase("Modify Working Time")) {
            calendarView.setVisibility(View.VISIBLE);
            leaveCalendarView.setVisibility(View.INVISIBLE);
            oneDayCalendarView.setVisibility(View.INVISIBLE);
        } else if (getIntent().getStringExtra("heading").equalsIgnoreCase("Holidays")) {
            timeLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            addDetailsLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            calendarView.setVisibility(View.INVISIBLE);
            leaveCalendarView.setVisibility(View.INVISIBLE);
            oneDayCalendarView.setVisibility(View.VISIBLE);
        } else {
            calendarView.setVisibility(View.INVISIBLE);
            leaveCalendarView.setVisibility(View.VISIBLE);
            oneDayCalendarView.setVisibility(View.INVISIBLE);
            timeLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }

        //register time choosers
        openTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the dialog's Set button which TextView to write into.
                timeTarget = "open";
                Time_dialog();
            }
        });
        closeTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeTarget = "close";
                Time_dialog();
            }
        });
        //show the holiday type of the selected days
        oneDayCalendarView.setOnDayClickListener(new OnDayClickListener() {
            @Override
            public void onDayClick(EventDay eventDay) {
                // Reports the holiday type of each selected day by formatting it as dd/MMM/yyyy
                // with English month names, the pattern get_holidays parses, and matching it
                // case-insensitively against holidayDates. Every matching index shows a toast, so
                // a date listed twice shows two. Any exception, including holidayDates not yet
                // filled by get_holidays, is swallowed.
                List<Calendar> daysList = oneDayCalendarView.getSelectedDates();
                for (Calendar day : daysList) {
                    System.out.println(day.getTime().toString());
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH);
                        Date past = day.getTime();
                        for (int i = 0; i < holidayDates.length; i++) {
                            if (holidayDates[i].equalsIgnoreCase(sdf.format(past))) {
                                Toast.makeText(getApplicationContext(), holidayTypes[i], Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (Exception e) {

                    }
                }
            }
        });
        ((TextView) findViewById(R.id.getDateButton)).setOnClickListener(view -> {
            // Each press rebuilds the date list from scratch, so earlier presses leave nothing
            // behind.
            selectedDates.clear();
            if (getIntent().getStringExtra("heading").equalsIgnoreCase("Add Holiday")) {
                // Submits only when at least one date is picked and the occasion is non-empty;
                // otherwise each missing item gets its own error or toast, so both can show
                // together.
                if (calendarView.getSelectedDates().size() > 0 && occasionText.length() > 0) {
                    List<Calendar> daysList = calendarView.getSelectedDates();
                    for (Calendar day : daysList) {
                        System.out.println(day.getTime().toString());
                        try {
                            // Dates go to InsertHoliday as yyyy-MM-dd, formatted in the default
                            // locale.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            Date past = day.getTime();
                            selectedDates.add(sdf.format(past));
                        } catch (Exception e) {

                        }
                    }
                    // submit_data reads selectedDates, so it has to run after the loop above has
                    // filled it.
                    submit_data();
                } else {
                    if (occasionText.length() == 0) {
                        occasionText.setError("Fill Occasion");
                    }
                    if (calendarView.getSelectedDates().size() <= 0) {
                        Toast.makeText(Add_holiday.this, "Select atleast one date", Toast.LENGTH_SHORT).show();
                    }
                }

            } else if (getIntent().getStringExtra("heading").equalsIgnoreCase("Modify Working Time")) {
                // Requires dates, occasion and both times; the times are text that Time_dialog
                // writes in HH : mm form.
                if (calendarView.getSelectedDates().size() > 0 && occasionText.length() > 0 && openTimeView.length() > 0 && closeTimeView.length() > 0) {
                    List<Calendar> daysList = calendarView.getSelectedDates();
                    for (Calendar day : daysList) {
                        System.out.println(day.getTime().toString());
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            Date past = day.getTime();
                            selectedDates.add(sdf.format(past));
                        } catch (Exception e) {

                        }
                    }
                    //compare times
                    try {
                        // Both strings are parsed with the same HH : mm pattern, giving Dates on
                        // the same base day, so only the time of day is compared. Example: open 09
                        // : 30 and close 18 : 00 passes; equal times fail because after is strict,
                        // as does a close earlier than the open. Unparseable text is only printed
                        // and nothing is sent.
                        String openTimeString = openTimeView.getText().toString();
                        SimpleDateFormat displayFormat = new SimpleDateFormat("HH : mm");
                        Date openDate = displayFormat.parse(openTimeString);
                        Calendar openCalendar = Calendar.getInstance();
                        openCalendar.setTime(openDate);

                        String closeTimeString = closeTimeView.getText().toString();
                        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH : mm");
                        Date closeDate = _24HourSDF.parse(closeTimeString);
                        Calendar closeCalendar = Calendar.getInstance();
                        closeCalendar.setTime(closeDate);
                        if (closeCalendar.getTime().after(openCalendar.getTime())) {
                            // Only an interval where close is after open reaches
                            // method_changetime.
                            method_changetime();
                        } else {
                            Toast.makeText(Add_holiday.this, "Open time always before close time", Toast.LENGTH_SHORT).show();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                } else {
                    if (occasionText.length() == 0) {
                        occasionText.setError("Fill Occasion");
                    }
                    if (openTimeView.length() == 0) {
                        openTimeView.setError("Fill Open Time");
                    }
                    if (closeTimeView.length() == 0) {
                        closeTimeView.setError("Fill Close Time");
                    }
                    if (calendarView.getSelectedDates().size() <= 0) {
                        Toast.makeText(Add_holiday.this, "Select atleast one date", Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                // Leave mode: dates are formatted dd/MM/yyyy and the request goes to
                // LoadingActivity with the occasion text as Reason; its result comes back through
                // onActivityResult under RECOGNITION.
                if (leaveCalendarView.getSelectedDates().size() > 0 && occasionText.length() > 0) {
                    List<Calendar> daysList = leaveCalendarView.getSelectedDates();
                    for (Calendar day : daysList) {
                        System.out.println(day.getTime().toString());
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            Date past = day.getTime();
                            selectedDates.add(sdf.format(past));
                        } catch (Exception e) {

                        }
                    }
                    Intent intent = new Intent(getApplicationContext(), LoadingActivity.class);
                    intent.putExtra("type", "Leave");
                    intent.putExtra("lid", "");
                    // Only the first and last entries, in the order the calendar returned them,
                    // are sent as StartDate and EndDate; days between them are not passed on their
                    // own.
                    intent.putExtra("StartDate", selectedDates.get(0));
                    intent.putExtra("EndDate", selectedDates.get(selectedDates.size() - 1));
                    intent.putExtra("Reason", occasionText.getText().toString());
                    startActivityForResult(intent, RECOGNITION);

                } else {
                    if (occasionText.length() == 0) {
                        occasionText.setError("Fill Occasion");
                    }
                    if (leaveCalendarView.getSelectedDates().size() <= 0) {
                        Toast.makeText(Add_holiday.this, "Select atleast one date", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        // calendarView and leaveCalendarView get tomorrow as their minimum date. set_week_off runs
        // after this and before any get_holidays call, because get_holidays copies weekOffDates as
        // its base list of disabled days.
        minDate = Calendar.getInstance();
        minDate.add(Calendar.DATE, 1);
        calendarView.setMinimumDate(minDate);
        leaveCalendarView.setMinimumDate(minDate);

        //weekoff calender
        set_week_off();
        // The stored utype selects the first load. C and B collapse the search row and load
        // holidays at once from their own endpoints. D collapses all three spinners, hides the add
        // and leave calendars and loads from GetHolidayTMWise with distributorNo still empty. F
        // hides the spinners and all calendars and starts the chain with get_rm; each later load
        // reveals its own spinner on success.
        if (get_spdata(Add_holiday.this, "utype").equalsIgnoreCase("C")) {
            // Zeroing the height and width of the existing layout params collapses the search row
            // in place.
            searchByLayout.getLayoutParams().height = 0;
            searchByLayout.getLayoutParams().width = 0;
            get_holidays(Main_url.urll+"GetHolidayDetailsByDistributor");
        } else if (get_spdata(Add_holiday.this, "utype").equalsIgnoreCase("B")) {
            searchByLayout.getLayoutParams().height = 0;
            searchByLayout.getLayoutParams().width = 0;
            get_holidays(Main_url.urll+"GetHolidayDetailsByFos");
        } else if (get_spdata(Add_holiday.this, "utype").equalsIgnoreCase("D")) {
            rmSpinner.getLayoutParams().height = 0;
            rmSpinner.getLayoutParams().width = 0;
            tmSpinner.getLayoutParams().height = 0;
            tmSpinner.getLayoutParams().width = 0;
            fosSpinner.getLayoutParams().height = 0;
            fosSpinner.getLayoutParams().width = 0;

            get_holidays(Main_url.urll+"GetHolidayTMWise");
            leaveCalendarView.setVisibility(View.INVISIBLE);
            calendarView.setVisibility(View.INVISIBLE);
        } else if (get_spdata(Add_holiday.this, "utype").equalsIgnoreCase("F")) {
            rmSpinner.setVisibility(View.INVISIBLE);
            tmSpinner.setVisibility(View.INVISIBLE);
            fosSpinner.setVisibility(View.INVISIBLE);
            get_rm(Main_url.urll+"ZMWiseRMList");
            oneDayCalendarView.setVisibility(View.INVISIBLE);
            leaveCalendarView.setVisibility(View.INVISIBLE);
            calendarView.setVisibility(View.INVISIBLE);
        }


        fosSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder row with an empty number, so it hides the calendar
                // instead of loading. Other positions index distributorNos, which get_distributor
                // filled in the same order as the adapter's names. F users load from
                // GetHolidayZMWise, everyone else from GetHolidayTMWise.
                if (position != 0) {
                    distributorNo = distributorNos[fosSpinner.getSelectedItemPosition()];
                    if (BaseActivity.get_spdata(Add_holiday.this, "utype").equalsIgnoreCase("F")) {
                        get_holidays(Main_url.urll+"GetHolidayZMWise");
                    } else {
                        get_holidays(Main_url.urll+"GetHolidayTMWise");
                    }
                    oneDayCalendarView.setVisibility(View.VISIBLE);
                } else {
                    oneDayCalendarView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        rmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the placeholder row; a real RM sets rmNo, which get_tm then sends as RMNo
                // to fetch that RM's TM list.
                if (position != 0) {
                    rmNo = rmNos[rmSpinner.getSelectedItemPosition()];
                    get_tm(Main_url.urll+"ZMWiseRMWiseTMList");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        tmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the placeholder row; a real TM sets tmNo, which get_distributor sends as
                // TMMobileNo for F users.
                if (position != 0) {
                    tmNo = tmNos[tmSpinner.getSelectedItemPosition()];
                    get_distributor(Main_url.urll+"ZMWiseRMWiseTMWiseDistributorListWithFOSCount");

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Builds week-off days for about a year ahead, 55 Sundays and 55 Saturdays, 110 dates in all,
     * and disables them on all three calendars. Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7
     * for Saturday.
     */
    public void set_week_off() {
        List<Calendar> disableDate = new ArrayList<>();
        // i steps 0, 7, ... 378, giving 55 weeks. The offset 8 - dayOfWeek + i lands on the next
        // Sunday: on a Wednesday (4) the first offset is 4; on a Sunday (1) it is 7, so today
        // itself is skipped and next Sunday comes first.
        for (int i = 0; i < 55 * 7; i = i + 7) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, 1 - day.get(Calendar.DAY_OF_WEEK) + 7 + i);
            disableDate.add(day);
        }
        // The offset 7 - dayOfWeek + i lands on this week's Saturday: on a Wednesday it is 3; on a
        // Saturday it is 0, so today is included.
        for (int i = 0; i < 55 * 7; i = i + 7) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, 7 - day.get(Calendar.DAY_OF_WEEK) + i);
            disableDate.add(day);
        }
        // The same list object goes to each calendar and is kept in weekOffDates; get_holidays
        // copies it before adding holidays.
        calendarView.setDisabledDays(disableDate);
        leaveCalendarView.setDisabledDays(disableDate);
        oneDayCalendarView.setDisabledDays(disableDate);
        weekOffDates = disableDate;
    }

    /**
     * Shows a custom 24-hour time picker dialog set to the current hour. Set writes the picked
     * time, zero-padded, into the TextView that timeTarget names, and Cancel closes without
     * changing anything.
     */
    private void Time_dialog() {
        Calendar.getInstance();
        System.out.println("Inside Dialog Box");
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_time_picker);
        d.show();

        TimePicker time = (TimePicker) d.findViewById(R.id.timePicker);
        Button set = (Button) d.findViewById(R.id.date_time_set);
        Button btn_cancel = (Button) d.findViewById(R.id.btn_cancel);
        // 24-hour view matches the HH pattern used when the get-date button parses and compares
        // the two times.
        time.setIs24HourView(true);

        Calendar calendar = Calendar.getInstance();
        time.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));

        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();

                // Padding yields two digits: hour 9 becomes 09 and 14 stays 14, so the text reads
                // like 09 : 05.
                Integer hh = time.getCurrentHour();
                Integer mm = time.getCurrentMinute();

                if (("" + hh).length() < 2) {
                    selectedHour = "0" + hh;
                } else {
                    selectedHour = "" + hh;
                }
                if (("" + mm).length() < 2) {
                    selectedMinute = "0" + mm;
                } else {
                    selectedMinute = "" + mm;
                }
                // Any value other than open, ignoring case, writes the close time.
                if (timeTarget.equalsIgnoreCase("open")) {
                    openTimeView.setText(selectedHour + " : " + selectedMinute);

                } else {

                    closeTimeView.setText(selectedHour + " : " + selectedMinute);

                }

            }
        });


        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.cancel();
            }
        });

    }

    /**
     * Returns ten Calendars for consecutive days, built from the calendar DateUtils.getCalendar
     * returns plus 0 through 9 days.
     */
    private List<Calendar> getSelectedDays() {
        List<Calendar> calendars = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            Calendar calendar = DateUtils.getCalendar();
            calendar.add(Calendar.DAY_OF_MONTH, i);
            calendars.add(calendar);
        }
        return calendars;
    }

    /**
     * Loads the shop list for a TM and fills fosSpinner, which stays hidden until a 0X1 reply
     * arrives. F users send the tmNo picked in tmSpinner as TMMobileNo; others send the tmmno
     * intent extra. A placeholder sits at index 0, so spinner positions line up with
     * distributorNos.
     */
    public void get_distributor(String url) {
        fosSpinner.setVisibility(View.INVISIBLE);
        progress.showProgress(Add_holiday.this);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // A new client per call; the finally block shuts its connection manager whether
                // the request succeeds or fails.
                HttpClient httpClient = new DefaultHttpClient();
                try {

                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> params = new ArrayList<NameValuePair>(4);

                    params.add(new BasicNameValuePair("MobileNo", get_spdata(Add_holiday.this, "mobile")));
                    params.add(new BasicNameValuePair("s_key", get_spdata(Add_holiday.this, "session_id")));
                    params.add(new BasicNameValuePair("CircleName", BaseActivity.get_spdata(Add_holiday.this, "circlename")));

                    if (get_spdata(Add_holiday.this, "utype").equalsIgnoreCase("F")) {
                        params.add(new BasicNameValuePair("TMMobileNo", tmNo));
                    } else {
                        params.add(new BasicNameValuePair("TMMobileNo", getIntent().getStringExtra("tmmno")));
                    }


                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    // BasicResponseHandler returns the body as a string and throws for a status of
                    // 300 or above, which lands in the outer catch and shows Network error.
                    final String response = httpClient.execute(httpPost, responseHandler);

                    try {
                        // The reply is one JSON object; wrapping it in brackets makes a
                        // one-element array, so the loop reads it once. If parsing fails the
                        // exception is swallowed and the UI step decides from whatever resultCode
                        // and resultMessage already hold.
                        JSONArray jsonArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            resultCode = jsonObject.getString("XCNF1");
                            resultMessage = jsonObject.getString("XCNF2");
                            // Only 0X1, compared ignoring case, fills the arrays; the list under
                            // dstlists is read as text and parsed as its own array.
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                String distributorDetails = jsonObject.getString("dstlists");
                                try {
                                    JSONArray dstLists = new JSONArray(distributorDetails);
                                    // Arrays are one longer than the list: index 0 holds the
                                    // placeholder and entry j goes to j + 1. An empty list yields
                                    // arrays holding only the placeholder.
                                    distributorNames = new String[dstLists.length() + 1];
                                    distributorNos = new String[dstLists.length() + 1];

                                    distributorNames[0] = "Seelct Shop";
                                    distributorNos[0] = "";
                                    for (int j = 0; j < dstLists.length(); j++) {
                                        JSONObject distributor = (JSONObject) dstLists.get(j);
                                        distributorNames[j + 1] = distributor.getString("DistributorName");
                                        distributorNos[j + 1] = distributor.getString("DistributorNo");
                                    }
                                } catch (Exception dne) {

                                }

                            }

                        }
                    } catch (Exception ex) {

                    }
                    // Views may only be changed on the main thread, so the adapter or toast is
                    // posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(Add_holiday.this, android.R.layout.simple_spinner_item, distributorNames);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                fosSpinner.setAdapter(adapter);
                                fosSpinner.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(Add_holiday.this, resultMessage, Toast.LENGTH_SHORT).show();
                            }

                        }
                    });


                } catch (Exception e) {
                    // Any request failure, including a rejected HTTP status, hides the progress
                    // and shows a short toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            Toast.makeText(Add_holiday.this, "Network error", Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        t.start();
    }

    /**
     * Loads holiday dates for distributorNo from the given endpoint into holidayDates and
     * holidayTypes, then marks each as an event with the holiday icon on all three calendars and
     * disables it, together with the week-offs, on calendarView and leaveCalendarView. The
     * progress shown here is hidden on both the reply and the failure path.
     */
    public void get_holidays(String url) {
        progress.showProgress(Add_holiday.this);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {

                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> params = new ArrayList<NameValuePair>(4);

                    params.add(new BasicNameValuePair("MobileNo", get_spdata(Add_holiday.this, "mobile")));
                    params.add(new BasicNameValuePair("s_key", get_spdata(Add_holiday.this, "session_id")));
                    params.add(new BasicNameValuePair("CircleName", BaseActivity.get_spdata(Add_holiday.this, "circlename")));
                    // distributorNo stays empty until a shop is chosen in fosSpinner, so the first
                    // load on C, B and D screens sends an empty number.
                    params.add(new BasicNameValuePair("DistributorNo", distributorNo));

                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    final String response = httpClient.execute(httpPost, responseHandler);

                    try {
                        JSONArray jsonArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            resultCode = jsonObject.getString("XCNF1");
                            resultMessage = jsonObject.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                String distributorDetails = jsonObject.getString("dstlists");
                                try {
                                    JSONArray dstLists = new JSONArray(distributorDetails);
                                    // Unlike the spinner arrays, these have no placeholder: index
                                    // j maps straight to list entry j.
                                    holidayDates = new String[dstLists.length()];
                                    holidayTypes = new String[dstLists.length()];
                                    for (int j = 0; j < dstLists.length(); j++) {
                                        JSONObject distributor = (JSONObject) dstLists.get(j);
                                        holidayDates[j] = distributor.getString("HolidayDate");
                                        holidayTypes[j] = distributor.getString("HolidayType");
                                    }
                                } catch (Exception dne) {

                                }

                            }

                        }
                    } catch (Exception ex) {

                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if("0X1".equalsIgnoreCase(resultCode)) {
                                List<EventDay> events = new ArrayList<>();
                                // Starts from a copy of the week-off list, so adding holidays
                                // leaves weekOffDates itself unchanged.
                                List<Calendar> disableDates = new ArrayList<>(weekOffDates);
                                for (int i = 0; i < holidayDates.length; i++) {
                                    String currentDate = holidayDates[i];
                                    // Dates arrive as dd/MMM/yyyy with English month
                                    // abbreviations; an entry that fails to parse is printed and
                                    // skipped while the rest carry on.
                                    SimpleDateFormat dt = new SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH);
                                    Calendar calendar = Calendar.getInstance();
                                    try {
                                        calendar.setTime(dt.parse(currentDate));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        continue;
                                    }
                                    EventDay eventDay = new EventDay(calendar, R.drawable.holiday_icon);
                                    events.add(eventDay);
                                    disableDates.add(calendar);
                                    // The events and disabled lists are reapplied after every
                                    // parsed date, so each calendar ends up with all parsed
                                    // holidays. oneDayCalendarView gets the events but keeps only
                                    // the week-offs from set_week_off as disabled days.
                                    oneDayCalendarView.setEvents(events);
                                    calendarView.setEvents(events);
                                    leaveCalendarView.setEvents(events);
                                    calendarView.setDisabledDays(disableDates);
                                    leaveCalendarView.setDisabledDays(disableDates);

                                }
                            }

                        }
                    });


                } catch (Exception e) {
                    // Failure here shows a connectivity dialog rather than a toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            Connection_dialog connection_dialog = new Connection_dialog();
                            connection_dialog.showAlertDialog(Add_holiday.this, "Error!!", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        t.start();
    }

    /**
     * Loads the RM list for the tmmno intent extra and fills rmSpinner, which stays hidden until a
     * 0X1 reply. Names and numbers share positions with a placeholder at 0, matching how
     * rmSpinner's listener indexes rmNos.
     */
    public void get_rm(String url) {
        rmSpinner.setVisibility(View.INVISIBLE);
        progress.showProgress(Add_holiday.this);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {

                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> params = new ArrayList<NameValuePair>(4);

                    params.add(new BasicNameValuePair("MobileNo", get_spdata(Add_holiday.this, "mobile")));
                    params.add(new BasicNameValuePair("s_key", get_spdata(Add_holiday.this, "session_id")));
                    params.add(new BasicNameValuePair("CircleName", BaseActivity.get_spdata(Add_holiday.this, "circlename")));
                    params.add(new BasicNameValuePair("TMMobileNo", getIntent().getStringExtra("tmmno")));

                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    final String response = httpClient.execute(httpPost, responseHandler);

                    try {
                        JSONArray jsonArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            resultCode = jsonObject.getString("XCNF1");
                            resultMessage = jsonObject.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                String distributorDetails = jsonObject.getString("dstlists");
                                try {
                                    JSONArray dstLists = new JSONArray(distributorDetails);
                                    rmNames = new String[dstLists.length() + 1];
                                    rmNos = new String[dstLists.length() + 1];

                                    rmNames[0] = "Seelct RM";
                                    rmNos[0] = "";
                                    for (int j = 0; j < dstLists.length(); j++) {
                                        JSONObject distributor = (JSONObject) dstLists.get(j);
                                        rmNames[j + 1] = distributor.getString("RMName");
                                        rmNos[j + 1] = distributor.getString("RMNo");
                                    }
                                } catch (Exception dne) {

                                }

                            }

                        }
                    } catch (Exception ex) {

                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(Add_holiday.this, android.R.layout.simple_spinner_item, rmNames);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                rmSpinner.setAdapter(adapter);
                                rmSpinner.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(Add_holiday.this, resultMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });


                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            Toast.makeText(Add_holiday.this, "Network error", Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        t.start();
    }

    /**
     * Loads the TM list for rmNo into tmSpinner with the same hide, fetch, fill and show steps as
     * get_rm; the placeholder row keeps positions aligned with tmNos.
     */
    public void get_tm(String url) {
        tmSpinner.setVisibility(View.INVISIBLE);
        progress.showProgress(Add_holiday.this);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {

                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> params = new ArrayList<NameValuePair>(4);

                    params.add(new BasicNameValuePair("MobileNo", get_spdata(Add_holiday.this, "mobile")));
                    params.add(new BasicNameValuePair("s_key", get_spdata(Add_holiday.this, "session_id")));
                    params.add(new BasicNameValuePair("CircleName", BaseActivity.get_spdata(Add_holiday.this, "circlename")));
                    params.add(new BasicNameValuePair("RMNo", rmNo));

                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    final String response = httpClient.execute(httpPost, responseHandler);

                    try {
                        JSONArray jsonArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            resultCode = jsonObject.getString("XCNF1");
                            resultMessage = jsonObject.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                String distributorDetails = jsonObject.getString("dstlists");
                                try {
                                    JSONArray dstLists = new JSONArray(distributorDetails);
                                    tmNames = new String[dstLists.length() + 1];
                                    tmNos = new String[dstLists.length() + 1];

                                    tmNames[0] = "Seelct TL";
                                    tmNos[0] = "";
                                    for (int j = 0; j < dstLists.length(); j++) {
                                        JSONObject distributor = (JSONObject) dstLists.get(j);
                                        tmNames[j + 1] = distributor.getString("TMName");
                                        tmNos[j + 1] = distributor.getString("TMNo");
                                    }
                                } catch (Exception dne) {

                                }

                            }

                        }
                    } catch (Exception ex) {

                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(Add_holiday.this, android.R.layout.simple_spinner_item, tmNames);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                tmSpinner.setAdapter(adapter);
                                tmSpinner.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(Add_holiday.this, resultMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });


                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            Toast.makeText(Add_holiday.this, "Network error", Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        t.start();
    }

    /**
     * Posts new open and close office times for the selected dates to SetOfficeTime, then finishes
     * with a result intent. It relies on the get-date handler having filled selectedDates and
     * checked that close is after open.
     */
    public void method_changetime() {
        progress.showProgress(Add_holiday.this);
        // List toString gives [d1, d2]; the substring drops the brackets to leave d1, d2, and the
        // spaces are removed when the field is added, giving d1,d2. With one date the result is
        // just that date.
        officeDates = "" + selectedDates;
        officeDates = officeDates.substring(1, officeDates.length() - 1);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpPost httpPost = new HttpPost(Main_url.urll+"SetOfficeTime");
                    List<NameValuePair> params = new ArrayList<NameValuePair>(7);

                    params.add(new BasicNameValuePair("MobileNo", get_spdata(Add_holiday.this, "mobile")));
                    params.add(new BasicNameValuePair("s_key", get_spdata(Add_holiday.this, "session_id")));
                    params.add(new BasicNameValuePair("CircleName", get_spdata(Add_holiday.this, "circlename")));
                    params.add(new BasicNameValuePair("Reason", occasionText.getText().toString()));
                    params.add(new BasicNameValuePair("OfficeDate", officeDates.replace(" ", "")));
                    // Spaces are stripped from the displayed times, so 09 : 30 is sent as 09:30.
                    params.add(new BasicNameValuePair("OfficeOpenTime", openTimeView.getText().toString().replace(" ", "")));
                    params.add(new BasicNameValuePair("OfficeCloseTime", closeTimeView.getText().toString().replace(" ", "")));

                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    final String response = httpClient.execute(httpPost, responseHandler);
                    System.out.println("Response : " + response);
                    try {
                        JSONArray jsonArray = new JSONArray("[" + response + "]");
                        // Only the result code and message are read; this reply carries no list.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            resultCode = jsonObject.getString("XCNF1");
                            resultMessage = jsonObject.getString("XCNF2");
                        }
                    } catch (Exception ex) {

                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            // Both outcomes finish the activity with RESULT_OK; only the heading
                            // extra differs, Success!! or Oops!!, sent along with the server
                            // message.
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                Intent intent = new Intent();
                                intent.putExtra("message", resultMessage);
                                intent.putExtra("heading", "Success!!");
                                setResult(Activity.RESULT_OK, intent);
                                finish();

                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("message", resultMessage);
                                intent.putExtra("heading", "Oops!!");
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }
                    });


                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            Connection_dialog connection_dialog = new Connection_dialog();
                            connection_dialog.showAlertDialog(Add_holiday.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        t.start();
    }

    //submit data
    public void submit_data() {
        // Posts the selected holiday dates, with the occasion text as HolidayType, to
        // InsertHoliday and finishes with a result intent like method_changetime. The comma-joined
        // date list is built the same way; FromDate and ToDate are the first and last entries of
        // selectedDates in calendar order, so d1, d2, d3 sends d1 and d3. selectedDates needs at
        // least one entry, which the get-date handler checks before calling.
        progress.showProgress(Add_holiday.this);
        officeDates = "" + selectedDates;
        officeDates = officeDates.substring(1, officeDates.length() - 1);
        fromDate = selectedDates.get(0);
        toDate = selectedDates.get(selectedDates.size() - 1);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpPost httpPost = new HttpPost(Main_url.urll+"InsertHoliday");
                    List<NameValuePair> params = new ArrayList<NameValuePair>(7);

                    params.add(new BasicNameValuePair("MobileNo", get_spdata(Add_holiday.this, "mobile")));
                    params.add(new BasicNameValuePair("s_key", get_spdata(Add_holiday.this, "session_id")));
                    params.add(new BasicNameValuePair("CircleName", get_spdata(Add_holiday.this, "circlename")));
                    params.add(new BasicNameValuePair("HolidayType", occasionText.getText().toString()));
                    params.add(new BasicNameValuePair("HolidayDate", officeDates.replace(" ", "")));
                    params.add(new BasicNameValuePair("FromDate", fromDate));
                    params.add(new BasicNameValuePair("ToDate", toDate));

                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    final String response = httpClient.execute(httpPost, responseHandler);
                    System.out.println("Response : " + response);
                    try {
                        JSONArray jsonArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            resultCode = jsonObject.getString("XCNF1");
                            resultMessage = jsonObject.getString("XCNF2");
                        }
                    } catch (Exception ex) {

                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                Intent intent = new Intent();
                                intent.putExtra("message", resultMessage);
                                intent.putExtra("heading", "Success!!");
                                setResult(Activity.RESULT_OK, intent);
                                finish();

                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("message", resultMessage);
                                intent.putExtra("heading", "Oops!!");
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }
                    });


                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            Connection_dialog connection_dialog = new Connection_dialog();
                            connection_dialog.showAlertDialog(Add_holiday.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        t.start();
    }

    /**
     * Formats a picked time the same way as the Set button in Time_dialog and writes it into the
     * TextView that timeTarget names, then also stores the hour and minute on minDate.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (("" + hourOfDay).length() < 2) {
                selectedHour = "0" + hourOfDay;
            } else {
                selectedHour = "" + hourOfDay;
            }
            if (("" + minute).length() < 2) {
                selectedMinute = "0" + minute;
            } else {
                selectedMinute = "" + minute;
            }
            if (timeTarget.equalsIgnoreCase("open")) {
                openTimeView.setText(selectedHour + " : " + selectedMinute);

            } else {

                closeTimeView.setText(selectedHour + " : " + selectedMinute);

            }
            minDate.set(Calendar.HOUR, hourOfDay);
            minDate.set(Calendar.MINUTE, minute);
        }
    };
}
