/*
 * Shows one of many server-backed lists on a single ListView: messages and alerts, leave and
 * attendance requests, image approval requests, and Champ or TL attendance lists. onCreate picks
 * the list from substrings of the "heading" intent extra and the stored "utype" preference, then
 * starts the matching fetch. Each fetch posts form fields from stored preferences to a
 * Main_url.urll endpoint on a new thread and parses the "dstlists" JSON array into shared lists or
 * arrays. Back on the UI thread it sets an adapter. The tab buttons, the search watcher, the row
 * click handler, the cancel-leave dialogs and approve_fos then read those same fields by list
 * position, so they depend on a fetch having filled them first.
 */
package welberia.salaryconnect.activities.common;

import welberia.salaryconnect.constants.Main_url;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.distributor.Add_holiday;
import welberia.salaryconnect.activities.tm.Single_fos_details;
import welberia.salaryconnect.adapter.Adapter_alerts;
import welberia.salaryconnect.adapter.Adapter_for_messages;
import welberia.salaryconnect.adapter.Adapter_foslist;
import welberia.salaryconnect.adapter.Adapter_leave_requests;
import welberia.salaryconnect.adapter.Adapter_messageforme;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.dialoges.Send_message;
import welberia.salaryconnect.face_recognition.LoadingActivity;
import welberia.salaryconnect.utils.CShowProgress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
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
 * Fields are shared between the UI thread and the fetch threads. A fetch thread fills lists or
 * arrays and hands them over through runOnUiThread, and listeners on the UI thread later index the
 * resulting arrays by list position. A tab click or a reload starts a fresh fetch, which clears
 * the same scratch lists before filling them again.
 */
public class Messages_list extends BaseActivity {
    /**
     * Shown by the list fetches and approve_fos before their thread starts, and hidden in both the
     * success and the failure callbacks; update_statuss never touches it.
     */
    CShowProgress progressDialog;
    /**
     * Outcome of the last request that wrote them. Background threads copy XCNF1 and XCNF2 from
     * the response into resultCode and resultMessage, and the runOnUiThread blocks read them to
     * choose between showing the list and showing the message. update_statuss writes resultCode
     * and statusMessage instead of resultMessage.
     */
    String resultCode, resultMessage, statusMessage;
    /**
     * namesArray is replaced and read by birthday_alert and message_for_me. subtitlesArray,
     * dateArray, readFlagArray and messageDataArray feed the adapter in onCreate's final else
     * branch with these initial contents until a fetch replaces them with arrays sized from its
     * response.
     */
    String[] namesArray = {"Alex", "Sam", "Chris", "Dana"};
    String[] subtitlesArray = {"Gift Related", "Cookies", "Points", "Profile"};
    String[] dateArray = {"04/oct/2018", "14/oct/2018", "01/feb/2019", "09/feb/2019"};
    /**
     * The meaning of readFlagArray depends on the last fetch. get_appreciations_from_server fills
     * it with MessageRead values, which the click handler tests against "R". birthday_alert fills
     * it with the constant "5". The get_fos* methods fill it with one HTML status line per row,
     * which Adapter_foslist and the search filter receive.
     */
    String[] readFlagArray = {"1", "1", "0", "1"};
    /**
     * Holds MessageData text after the message fetches, but MobileNo values after birthday_alert;
     * the alert click handler passes the value at the tapped position to Send_message.
     */
    String[] messageDataArray = {"hghg jhgfj dsrh dr rt rt ety er re tr t teew4t e54wte e5t ", "hfksj srjgfjh sejuew jer jgef jghse jsgh", "Chris hjgsrjf ygwert uywreq uer v rfterw vxcfgwfts sderfw ", "ghshf aeghkwerr sdafgkjfds hysadjhdsaff hjadjase,j asdhgasdy"};
    /**
     * Passed to Adapter_for_messages. It is true only on a screen whose heading is exactly
     * "Invitations", ignoring case.
     */
    Boolean invitationMode = true;
    /**
     * The one list view that every screen fills; each fetch and each search change swaps in a new
     * adapter rather than updating the old one.
     */
    ListView messageListView;
    /**
     * Scratch lists that a background thread fills in lockstep, one entry per accepted row, before
     * the UI callback copies them into the arrays below. Their meaning depends on the method that
     * fills them: get_fos* keeps image paths in dateList and status lines in timeList,
     * leave_requests keeps LeaveDays and Reason in latitudeList and longitudeList, and
     * get_image_request keeps imagepath and RetailerName there.
     */
    ArrayList<String> nameList = new ArrayList<>();
    ArrayList<String> mobileList = new ArrayList<>();
    ArrayList<String> dateList = new ArrayList<>();
    ArrayList<String> timeList = new ArrayList<>();
    ArrayList<String> latitudeList = new ArrayList<>();
    ArrayList<String> longitudeList = new ArrayList<>();
    ArrayList<String> requestIdList = new ArrayList<>();
    ArrayList<String> attendanceIdList = new ArrayList<>();
    ArrayList<String> approvalList = new ArrayList<>();
    ArrayList<String> leaveTypeList = new ArrayList<>();
    /**
     * Array snapshots of the scratch lists, indexed by list position in adapters and handlers. The
     * list fetches reallocate them with nameList's size, so a position from the adapter they feed
     * points at the same row in every array. requestIds is read by dialog_for_cancel_leave, and
     * checkOutTimes is read by Month_dialog.
     */
    String[] retailerNames, mobileNumbers, attendanceDates, checkOutTimes, latitudes, longitudes, requestIds, messageIds, senderNames, acceptDeclineStatuses;
    String imageResultCode, imageResultMessage;
    /**
     * imagePaths holds each row's imagepath in the Champ and TL lists and is the first array given
     * to Adapter_foslist. attendanceIds and leaveTypes go to Adapter_leave_requests.
     */
    String[] attendanceIds, leaveTypes, imagePaths;
    /**
     * The search watcher builds these filtered copies from matchIndexList. filteredStatusCodes
     * take values from approvalStatuses and filteredApprovalStatuses take values from
     * readFlagArray, so the filtered adapter call passes the same kind of data in each slot as the
     * unfiltered one.
     */
    String[] filteredNames, filteredMobileNumbers, filteredImagePaths, filteredApprovalStatuses, filteredStatusCodes, approvalStatuses;
    /**
     * Search field whose watcher filters the Champ and TL arrays as the text changes; searchIcon
     * only hides the keyboard.
     */
    EditText searchEditText;
    ImageView searchIcon;
    /**
     * The Adapter_foslist currently shown. It is rebuilt by each get_fos* fetch and by each change
     * of the search text.
     */
    Adapter_foslist fosListAdapter;
    /**
     * Cancel-leave dialog, kept as a field so that onActivityResult can close it after a
     * successful result.
     */
    Dialog leaveDialog;
    /**
     * Set when dialog_for_cancel_leave builds the form and read by Month_dialog to seed the
     * picker, so Month_dialog can run only after that form exists.
     */
    Calendar calendar;
    /**
     * Reason and date fields of the cancel-leave form. They are shared by the submit check in
     * dialog_for_cancel_leave and by the bounds and write-back in Month_dialog.
     */
    EditText reasonEditText;
    TextView fromDateView, toDateView;
    /**
     * Day, month and year parts of the chosen From and To dates, split out of the d/M/yyyy text
     * that Month_dialog writes.
     */
    String fromMonth, fromDay, toMonth, toDay, fromYear, toYear;
    /**
     * searchBar is collapsed to zero size on most screens. On the Champ and TL screens,
     * searchLayout is also given full width and wrapped height.
     */
    LinearLayout searchBar, searchLayout;
    /**
     * Made visible only on a "Leave requests" screen for utype B, where it opens the leave request
     * form on weekdays.
     */
    FloatingActionButton addQueryButton;
    /**
     * Request code for both the Add_holiday and LoadingActivity launches; onActivityResult acts
     * only on this code.
     */
    private static final int RECOGNITION = 2222;
    /**
     * The current tab. statusFilter is compared with a leave row's VerifyStatus and passed to the
     * leave adapters, while statusFilterCode is compared with an attendance row's ApprovedStatus.
     * Both start on the Pending tab's values, and every tab click sets both before refetching.
     */
    String statusFilter = "Pending", statusFilterCode = "0";
    /**
     * The three tabs set the filter fields above. errorView shows the empty, error and no-match
     * messages in place of list content.
     */
    TextView pendingTab, approveTab, declineTab, errorView;
    // Indexes into the unfiltered lists that match the current search text
    ArrayList<String> matchIndexList = new ArrayList<>();
    /**
     * Either "before_search" or "after_search". The row click handler uses it to decide whether a
     * position refers to the full arrays or to the filtered ones.
     */
    String searchMode = "before_search";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RECOGNITION) {
            try {
                Connection_dialog connection_dialog = new Connection_dialog();
                if (data.getStringExtra("heading").equalsIgnoreCase("Success!!")) {
                    connection_dialog.showAlertDialog(Messages_list.this, data.getStringExtra("heading"), data.getStringExtra("message"), true);
                    // leaveDialog stays null until dialog_for_cancel_leave has run, so this check
                    // lets a success result that didn't come from that form skip the close.
                    if (leaveDialog != null) {
                        leaveDialog.cancel();
                    }
                    // Same utype-to-endpoint mapping that onCreate and the tab clicks use for
                    // leave lists: D, E and C each have their own endpoint, and any other utype
                    // falls back to GetFosLeaveDetails.
                    if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                        leave_requests(Main_url.urll+"GetFosLeaveDetailsByTM");
                    } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                        leave_requests(Main_url.urll+"GetTMLeaveDetailsByRM");
                    } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
                        leave_requests(Main_url.urll+"GetFosLeaveDetailsByDistributor");
                    } else {
                        leave_requests(Main_url.urll+"GetFosLeaveDetails");
                    }
                } else {
                    connection_dialog.showAlertDialog(Messages_list.this, data.getStringExtra("heading"), data.getStringExtra("message"), false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates this screen's layout into frameLayout; frameLayout and tv_head come from
        // BaseActivity.
        getLayoutInflater().inflate(R.layout.activity_messages_list, frameLayout);
        // The heading can carry HTML markup. The substring tests below match the raw extra, not
        // the rendered text.
        tv_head.setText(Html.fromHtml(getIntent().getStringExtra("heading")));
        addQueryButton = (FloatingActionButton) findViewById(R.id.fb_addquery);
        progressDialog = new CShowProgress();
        messageListView = (ListView) findViewById(R.id.lv_messages);
        searchBar = (LinearLayout) findViewById(R.id.rl_searchby);
        errorView = (TextView) findViewById(R.id.tv_error);
        searchLayout = (LinearLayout) findViewById(R.id.ll_search2);
        searchIcon = (ImageView) findViewById(R.id.iv_search);
        searchEditText = (EditText) findViewById(R.id.et_search);
        pendingTab = (TextView) findViewById(R.id.tv_b1);
        approveTab = (TextView) findViewById(R.id.tv_b2);
        declineTab = (TextView) findViewById(R.id.tv_b3);
        // Each tab click sets both filter fields and restyles the three tabs before refetching,
        // because the fetch methods read statusFilter and statusFilterCode while they parse rows.
        // On an "Attendance requests" screen the click reloads attendance through
        // get_data_from_server; on any other screen it reloads a leave list through
        // leave_requests.
        pendingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                statusFilter = "Pending";
                statusFilterCode = "0";
                // The selected tab gets the tab_selected drawable and black text; the other two
                // get a transparent background and gray text.
                pendingTab.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                approveTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                pendingTab.setTextColor(getResources().getColor(R.color.black));
                approveTab.setTextColor(getResources().getColor(R.color.gray));
                declineTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                declineTab.setTextColor(getResources().getColor(R.color.gray));
                // Attendance requests by utype: C also stores an empty "distattendancerequest"
                // value, and C and E both use the ByDistributor endpoint. Any other utype uses the
                // ByTM endpoint.
                if (getIntent().getStringExtra("heading").contains("Attendance requests")) {
                    if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
                        add_spdata(Messages_list.this, "distattendancerequest", "");
                        get_data_from_server(Main_url.urll+"GetAttendanceForApprovalByDistributor");
                    } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                        get_data_from_server(Main_url.urll+"GetAttendanceForApprovalByDistributor");
                    } else {
                        get_data_from_server(Main_url.urll+"GetAttendanceForApprovalByTM");
                    }
                } else {
                    // Leave endpoints by utype: D, E and C each have their own, and any other
                    // utype gets GetFosLeaveDetails.
                    if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                        leave_requests(Main_url.urll+"GetFosLeaveDetailsByTM");
                    } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                        leave_requests(Main_url.urll+"GetTMLeaveDetailsByRM");
                    } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
                        leave_requests(Main_url.urll+"GetFosLeaveDetailsByDistributor");
                    } else {
                        leave_requests(Main_url.urll+"GetFosLeaveDetails");
                    }
                }
            }
        });
        // Same steps as the Pending tab, with "Approve" and "1" as the filter values and the
        // styling moved to this tab.
        approveTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                statusFilter = "Approve";
                statusFilterCode = "1";
                approveTab.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                pendingTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                pendingTab.setTextColor(getResources().getColor(R.color.gray));
                approveTab.setTextColor(getResources().getColor(R.color.black));
                declineTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                declineTab.setTextColor(getResources().getColor(R.color.gray));
                if (getIntent().getStringExtra("heading").contains("Attendance requests")) {
                    if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
                        add_spdata(Messages_list.this, "distattendancerequest", "");
                        get_data_from_server(Main_url.urll+"GetAttendanceForApprovalByDistributor");
                    } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                        get_data_from_server(Main_url.urll+"GetAttendanceForApprovalByDistributor");
                    } else {
                        get_data_from_server(Main_url.urll+"GetAttendanceForApprovalByTM");
                    }
                } else {
                    if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                        leave_requests(Main_url.urll+"GetFosLeaveDetailsByTM");
                    } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                        leave_requests(Main_url.urll+"GetTMLeaveDetailsByRM");
                    } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
                        leave_requests(Main_url.urll+"GetFosLeaveDetailsByDistributor");
                    } else {
                        leave_requests(Main_url.urll+"GetFosLeaveDetails");
                    }
                }
            }
        });
        // Same steps as the Pending tab, with "Decline" and "2" as the filter values and the
        // styling moved to this tab.
        declineTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                statusFilter = "Decline";
                statusFilterCode = "2";
                declineTab.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                pendingTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                pendingTab.setTextColor(getResources().getColor(R.color.gray));
                declineTab.setTextColor(getResources().getColor(R.color.black));
                approveTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                approveTab.setTextColor(getResources().getColor(R.color.gray));
                if (getIntent().getStringExtra("heading").contains("Attendance requests")) {
                    if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
                        add_spdata(Messages_list.this, "distattendancerequest", "");
                        get_data_from_server(Main_url.urll+"GetAttendanceForApprovalByDistributor");
                    } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                        get_data_from_server(Main_url.urll+"GetAttendanceForApprovalByDistributor");
                    } else {
                        get_data_from_server(Main_url.urll+"GetAttendanceForApprovalByTM");
                    }
                } else {
                    if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                        leave_requests(Main_url.urll+"GetFosLeaveDetailsByTM");
                    } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                        leave_requests(Main_url.urll+"GetTMLeaveDetailsByRM");
                    } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
                        leave_requests(Main_url.urll+"GetFosLeaveDetailsByDistributor");
                    } else {
                        leave_requests(Main_url.urll+"GetFosLeaveDetails");
                    }
                }
            }
        });
        // Dispatch on the heading. The tests run in this order and the first match wins, so a
        // heading that contains two of these phrases takes the earlier branch. Most branches
        // collapse searchBar by setting its layout width and height to zero; this happens before
        // the first layout pass, so the new size takes effect without a relayout request.
        if (getIntent().getStringExtra("heading").contains("Message for me")) {
            // Message lists for utype C and E use the TL1-wise board; every other utype uses
            // GetMessageBoard. The second argument is sent as the MessageType form field.
            if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("C")) {
                get_appreciations_from_server(Main_url.urll+"GetMessageBoardTL1Wise", "Message");
            } else if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("E")) {
                get_appreciations_from_server(Main_url.urll+"GetMessageBoardTL1Wise", "Message");
            } else {
                get_appreciations_from_server(Main_url.urll+"GetMessageBoard", "Message");
            }
            searchBar.getLayoutParams().height = 0;
            searchBar.getLayoutParams().width = 0;
        } else if (getIntent().getStringExtra("heading").contains("Champ image request")) {
            // Image approval requests load only for utype D and E; for any other utype no fetch
            // runs and the list stays empty.
            if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("D")) {
                get_image_request(Main_url.urll+"GetImageForApprovalByTM");
                // Stores an empty value under "tmimageapproval" with add_spdata. The branch for TL
                // image requests below does the same.
                add_spdata(Messages_list.this, "tmimageapproval", "");
            } else if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("E")) {
                get_image_request(Main_url.urll+"GetImageForApprovalByRM");
                add_spdata(Messages_list.this, "tmimageapproval", "");
            }
            searchBar.getLayoutParams().height = 0;
            searchBar.getLayoutParams().width = 0;
        } else if (getIntent().getStringExtra("heading").contains("TL image request")) {
            // TL image requests always use the ImageForApprovalOfTMByRM endpoint, whatever the
            // stored utype.
            get_image_request(Main_url.urll+"GetImageForApprovalOfTMByRM");
            add_spdata(Messages_list.this, "tmimageapproval", "");
            searchBar.getLayoutParams().height = 0;
            searchBar.getLayoutParams().width = 0;
        } else if (getIntent().getStringExtra("heading").contains("Birthday alerts")) {
            // Birthday and attendance alerts both go through birthday_alert: utype picks the
            // endpoint, and the second argument is sent as ActionType and passed to
            // Adapter_alerts.
            if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("C")) {
                birthday_alert(Main_url.urll+"GetAttentionDistributorWise", "BirthdayAlert");
            } else if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("E")) {
                birthday_alert(Main_url.urll+"GetTMAttendanceAttentionRMWise", "BirthdayAlert");
            } else {
                birthday_alert(Main_url.urll+"GetAttentionTMWise", "BirthdayAlert");
            }
            searchBar.getLayoutParams().height = 0;
            searchBar.getLayoutParams().width = 0;
        } else if (getIntent().getStringExtra("heading").contains("Appreciations")) {
            // Appreciations and Cautions use the same fetch as "Message for me" on GetMessageBoard
            // for every utype, with "Appreciation" or "Warning" as the MessageType.
            get_appreciations_from_server(Main_url.urll+"GetMessageBoard", "Appreciation");
            searchBar.getLayoutParams().height = 0;
            searchBar.getLayoutParams().width = 0;
        } else if (getIntent().getStringExtra("heading").contains("Cautions")) {
            get_appreciations_from_server(Main_url.urll+"GetMessageBoard", "Warning");
            searchBar.getLayoutParams().height = 0;
            searchBar.getLayoutParams().width = 0;
        } else if (getIntent().getStringExtra("heading").contains("Attendance alerts")) {
            if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("C")) {
                birthday_alert(Main_url.urll+"GetAttentionDistributorWise", "AttendanceAlert");
            } else if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("E")) {
                birthday_alert(Main_url.urll+"GetTMAttendanceAttentionRMWise", "AttendanceAlert");
            } else {
                birthday_alert(Main_url.urll+"GetAttentionTMWise", "AttendanceAlert");
            }
            searchBar.getLayoutParams().height = 0;
            searchBar.getLayoutParams().width = 0;
        } else if (getIntent().getStringExtra("heading").contains("Leave requests")) {
            if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                add_spdata(Messages_list.this, "distleaverequest", "");
                leave_requests(Main_url.urll+"GetFosLeaveDetailsByTM");
            } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                // Utype E gets the TM-by-RM leave endpoint and no preference change.
                leave_requests(Main_url.urll+"GetTMLeaveDetailsByRM");
            } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
                add_spdata(Messages_list.this, "distleaverequest", "");
                leave_requests(Main_url.urll+"GetFosLeaveDetailsByDistributor");
            } else {
                leave_requests(Main_url.urll+"GetFosLeaveDetails");
                if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("B")) {
                    add_spdata(Messages_list.this, "fosleaverequest", "");
                    addQueryButton.setVisibility(View.VISIBLE);
                    // The add button opens Add_holiday only on weekdays. Calendar.DAY_OF_WEEK of
                    // the current time is compared with Saturday and Sunday, and on those days a
                    // toast is shown instead.
                    addQueryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Calendar c = Calendar.getInstance();
                            if (c.get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY && c.get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
                                Intent intent = new Intent(getApplicationContext(), Add_holiday.class);
                                intent.putExtra("heading", "Request for Leave");
                                // Started with the RECOGNITION request code; this activity then
                                // finishes right away, and the "heading" extra tells the form
                                // which request it is.
                                startActivityForResult(intent, RECOGNITION);
                                finish();
                            } else {
                                Toast.makeText(Messages_list.this, "You can not mark leave on Saturday or Sunday.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        } else if (getIntent().getStringExtra("heading").contains("Holiday management")) {
            // Holiday management always uses the ByTM leave endpoint, whatever the utype, and
            // hides the search row.
            searchBar.getLayoutParams().height = 0;
            searchBar.getLayoutParams().width = 0;
            leave_requests(Main_url.urll+"GetFosLeaveDetailsByTM");
        } else if (getIntent().getStringExtra("heading").contains("Attendance requests")) {
            // At creation statusFilterCode is "0", so the first attendance list holds only rows
            // whose ApprovedStatus is "0". The utype mapping is the same as in the tab clicks.
            if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
                add_spdata(Messages_list.this, "distattendancerequest", "");
                get_data_from_server(Main_url.urll+"GetAttendanceForApprovalByDistributor");
            } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                get_data_from_server(Main_url.urll+"GetAttendanceForApprovalByDistributor");
            } else {
                get_data_from_server(Main_url.urll+"GetAttendanceForApprovalByTM");
            }
        } else if (getIntent().getStringExtra("heading").contains("Champ:")) {
            // Champ lists. searchBar is collapsed and searchLayout is given full width and wrapped
            // height. The stored utype picks the endpoint family, RM, ZM, TM or Distributor, and
            // the heading phrase picks the ActionType value.
            searchBar.getLayoutParams().height = 0;
            searchBar.getLayoutParams().width = 0;
            searchLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("E")) {
                // Phrase order matters: "Not on Time\n& Not on Location" is tested before "Far
                // from Office" and "Late". A heading that matches none of the phrases loads
                // "AllFos". The four location and lateness phrases go to get_fos_location, which
                // adds check-in times and distance; the others go to get_fos_new, which sends no
                // status text.
                if (getIntent().getStringExtra("heading").contains("Activated")) {
                    get_fos_new(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "ActiveUser");
                } else if (getIntent().getStringExtra("heading").contains("Pending")) {
                    get_fos_new(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "ApprovalPending");
                } else if (getIntent().getStringExtra("heading").contains("Removed")) {
                    get_fos_new(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "DeActiveUser");
                } else if (getIntent().getStringExtra("heading").contains("Registered\n(Login)")) {
                    get_fos_new(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "LoginRegistered");
                } else if (getIntent().getStringExtra("heading").contains("Not Registered\n(Not Login)")) {
                    get_fos_new(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "LoginNotRegistered");
                } else if (getIntent().getStringExtra("heading").contains("Total Champ")) {
                    get_fos_new(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "AllFos");
                } else if (getIntent().getStringExtra("heading").contains("Present")) {
                    get_fos_new(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "Present");
                } else if (getIntent().getStringExtra("heading").contains("Not Marked")) {
                    get_fos_new(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "NotMarked");
                } else if (getIntent().getStringExtra("heading").contains("On Leave")) {
                    get_fos_new(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "OnLeave");
                } else if (getIntent().getStringExtra("heading").contains("Not on Time\n& Not on Location")) {
                    get_fos_location(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "FarFromLocationAndLateCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("Weekly Off")) {
                    get_fos_new(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "OnWeeklyOff");
                } else if (getIntent().getStringExtra("heading").contains("Far from Office")) {
                    get_fos_location(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "FarFromLocation");
                } else if (getIntent().getStringExtra("heading").contains("Late")) {
                    get_fos_location(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "LateCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("On Time &\nOn Location")) {
                    get_fos_location(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "OnLocationAndOnTimeCheckIn");
                } else {
                    // This utype has no "Absent" test, so an "Absent" heading also lands here and
                    // loads "AllFos".
                    get_fos_new(Main_url.urll+"RMDashBoardFosAttendanceCountNew1", "AllFos");
                }
            } else if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("F")) {
                if (getIntent().getStringExtra("heading").contains("Activated")) {
                    get_fos_new(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "ActiveUser");
                } else if (getIntent().getStringExtra("heading").contains("Pending")) {
                    get_fos_new(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "ApprovalPending");
                } else if (getIntent().getStringExtra("heading").contains("Removed")) {
                    get_fos_new(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "DeActiveUser");
                } else if (getIntent().getStringExtra("heading").contains("Registered\n(Login)")) {
                    get_fos_new(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "LoginRegistered");
                } else if (getIntent().getStringExtra("heading").contains("Not Registered\n(Not Login)")) {
                    get_fos_new(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "LoginNotRegistered");
                } else if (getIntent().getStringExtra("heading").contains("Total Champ")) {
                    get_fos_new(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "AllFos");
                } else if (getIntent().getStringExtra("heading").contains("Present")) {
                    get_fos_new(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "Present");
                } else if (getIntent().getStringExtra("heading").contains("Not Marked")) {
                    get_fos_new(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "NotMarked");
                } else if (getIntent().getStringExtra("heading").contains("On Leave")) {
                    get_fos_new(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "OnLeave");
                } else if (getIntent().getStringExtra("heading").contains("Not on Time\n& Not on Location")) {
                    get_fos_location(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "FarFromLocationAndLateCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("Weekly Off")) {
                    get_fos_new(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "OnWeeklyOff");
                } else if (getIntent().getStringExtra("heading").contains("Far from Office")) {
                    get_fos_location(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "FarFromLocation");
                } else if (getIntent().getStringExtra("heading").contains("Late")) {
                    get_fos_location(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "LateCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("On Time &\nOn Location")) {
                    get_fos_location(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "OnLocationAndOnTimeCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("Absent")) {
                    // For this utype an "Absent" heading loads the "NotMarked" list, the same one
                    // as "Not Marked"; the TM and Distributor branches below do the same.
                    get_fos_new(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "NotMarked");
                } else {
                    get_fos_new(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1", "AllFos");
                }
            } else if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("D")) {
                if (getIntent().getStringExtra("heading").contains("Activated")) {
                    get_fos_new(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "ActiveUser");
                } else if (getIntent().getStringExtra("heading").contains("Pending")) {
                    get_fos_new(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "ApprovalPending");
                } else if (getIntent().getStringExtra("heading").contains("Removed")) {
                    get_fos_new(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "DeActiveUser");
                } else if (getIntent().getStringExtra("heading").contains("Registered\n(Login)")) {
                    get_fos_new(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "LoginRegistered");
                } else if (getIntent().getStringExtra("heading").contains("Not Registered\n(Not Login)")) {
                    get_fos_new(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "LoginNotRegistered");
                } else if (getIntent().getStringExtra("heading").contains("Total Champ")) {
                    get_fos_new(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "AllFos");
                } else if (getIntent().getStringExtra("heading").contains("Present")) {
                    get_fos_new(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "Present");
                } else if (getIntent().getStringExtra("heading").contains("Not Marked")) {
                    get_fos_new(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "NotMarked");
                } else if (getIntent().getStringExtra("heading").contains("On Leave")) {
                    get_fos_new(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "OnLeave");
                } else if (getIntent().getStringExtra("heading").contains("Not on Time\n& Not on Location")) {
                    get_fos_location(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "FarFromLocationAndLateCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("Weekly Off")) {
                    get_fos_new(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "OnWeeklyOff");
                } else if (getIntent().getStringExtra("heading").contains("Far from Office")) {
                    get_fos_location(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "FarFromLocation");
                } else if (getIntent().getStringExtra("heading").contains("Late")) {
                    get_fos_location(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "LateCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("On Time &\nOn Location")) {
                    get_fos_location(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "OnLocationAndOnTimeCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("Absent")) {
                    get_fos_new(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "NotMarked");
                } else {
                    get_fos_new(Main_url.urll+"TMDashBoardFosAttendanceCountNew1", "AllFos");
                }
            } else {
                // Any utype other than E, F and D uses the Distributor endpoints, with the same
                // phrase mapping.
                if (getIntent().getStringExtra("heading").contains("Activated")) {
                    get_fos_new(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "ActiveUser");
                } else if (getIntent().getStringExtra("heading").contains("Pending")) {
                    get_fos_new(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "ApprovalPending");
                } else if (getIntent().getStringExtra("heading").contains("Removed")) {
                    get_fos_new(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "DeActiveUser");
                } else if (getIntent().getStringExtra("heading").contains("Registered\n(Login)")) {
                    get_fos_new(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "LoginRegistered");
                } else if (getIntent().getStringExtra("heading").contains("Not Registered\n(Not Login)")) {
                    get_fos_new(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "LoginNotRegistered");
                } else if (getIntent().getStringExtra("heading").contains("Total Champ")) {
                    get_fos_new(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "AllFos");
                } else if (getIntent().getStringExtra("heading").contains("Present")) {
                    get_fos_new(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "Present");
                } else if (getIntent().getStringExtra("heading").contains("Not Marked")) {
                    get_fos_new(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "NotMarked");
                } else if (getIntent().getStringExtra("heading").contains("On Leave")) {
                    get_fos_new(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "OnLeave");
                } else if (getIntent().getStringExtra("heading").contains("Not on Time\n& Not on Location")) {
                    get_fos_location(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "FarFromLocationAndLateCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("Weekly Off")) {
                    get_fos_new(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "OnWeeklyOff");
                } else if (getIntent().getStringExtra("heading").contains("Far from Office")) {
                    get_fos_location(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "FarFromLocation");
                } else if (getIntent().getStringExtra("heading").contains("Late")) {
                    get_fos_location(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "LateCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("On Time &\nOn Location")) {
                    get_fos_location(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "OnLocationAndOnTimeCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("Absent")) {
                    get_fos_new(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "NotMarked");
                } else {
                    get_fos_new(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1", "AllFos");
                }
            }
        } else if (getIntent().getStringExtra("heading").contains("TL:")) {
            // TL lists use the TMAttendance endpoints and are fetched only for utype E and F; for
            // any other utype nothing is fetched. "Total TL" maps to "AllTM", while a heading that
            // matches no phrase still sends "AllFos".
            searchBar.getLayoutParams().height = 0;
            searchBar.getLayoutParams().width = 0;
            searchLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("E")) {
                if (getIntent().getStringExtra("heading").contains("Activated")) {
                    get_fos_new(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "ActiveUser");
                } else if (getIntent().getStringExtra("heading").contains("Pending")) {
                    get_fos_new(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "ApprovalPending");
                } else if (getIntent().getStringExtra("heading").contains("Removed")) {
                    get_fos_new(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "DeActiveUser");
                } else if (getIntent().getStringExtra("heading").contains("Registered\n(Login)")) {
                    get_fos_new(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "LoginRegistered");
                } else if (getIntent().getStringExtra("heading").contains("Not Registered\n(Not Login)")) {
                    get_fos_new(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "LoginNotRegistered");
                } else if (getIntent().getStringExtra("heading").contains("Total TL")) {
                    get_fos_new(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "AllTM");
                } else if (getIntent().getStringExtra("heading").contains("Present")) {
                    get_fos_new(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "Present");
                } else if (getIntent().getStringExtra("heading").contains("Not Marked")) {
                    get_fos_new(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "NotMarked");
                } else if (getIntent().getStringExtra("heading").contains("On Leave")) {
                    get_fos_new(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "OnLeave");
                } else if (getIntent().getStringExtra("heading").contains("Not on Time\n& Not on Location")) {
                    get_fos_location(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "FarFromLocationAndLateCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("Weekly Off")) {
                    get_fos_new(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "OnWeeklyOff");
                } else if (getIntent().getStringExtra("heading").contains("Far from Office")) {
                    get_fos_location(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "FarFromLocation");
                } else if (getIntent().getStringExtra("heading").contains("Late")) {
                    get_fos_location(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "LateCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("On Time &\nOn Location")) {
                    get_fos_location(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "OnLocationAndOnTimeCheckIn");
                } else {
                    get_fos_new(Main_url.urll+"TMAttendanceRMDashBoardFosAttendanceCountNew1", "AllFos");
                }
            } else if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("F")) {
                if (getIntent().getStringExtra("heading").contains("Activated")) {
                    get_fos_new(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "ActiveUser");
                } else if (getIntent().getStringExtra("heading").contains("Pending")) {
                    get_fos_new(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "ApprovalPending");
                } else if (getIntent().getStringExtra("heading").contains("Removed")) {
                    get_fos_new(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "DeActiveUser");
                } else if (getIntent().getStringExtra("heading").contains("Registered\n(Login)")) {
                    get_fos_new(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "LoginRegistered");
                } else if (getIntent().getStringExtra("heading").contains("Not Registered\n(Not Login)")) {
                    get_fos_new(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "LoginNotRegistered");
                } else if (getIntent().getStringExtra("heading").contains("Total TL")) {
                    get_fos_new(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "AllTM");
                } else if (getIntent().getStringExtra("heading").contains("Present")) {
                    get_fos_new(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "Present");
                } else if (getIntent().getStringExtra("heading").contains("Not Marked")) {
                    get_fos_new(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "NotMarked");
                } else if (getIntent().getStringExtra("heading").contains("On Leave")) {
                    get_fos_new(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "OnLeave");
                } else if (getIntent().getStringExtra("heading").contains("Not on Time\n& Not on Location")) {
                    get_fos_location(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "FarFromLocationAndLateCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("Weekly Off")) {
                    get_fos_new(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "OnWeeklyOff");
                } else if (getIntent().getStringExtra("heading").contains("Far from Office")) {
                    get_fos_location(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "FarFromLocation");
                } else if (getIntent().getStringExtra("heading").contains("Late")) {
                    get_fos_location(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "LateCheckIn");
                } else if (getIntent().getStringExtra("heading").contains("On Time &\nOn Location")) {
                    get_fos_location(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "OnLocationAndOnTimeCheckIn");
                } else {
                    get_fos_new(Main_url.urll+"TMAttendanceZMDashBoardFosAttendanceCountNew1", "AllFos");
                }
            }
        } else {
            // Any other heading shows the field arrays through Adapter_messageforme in "concern"
            // mode without contacting the server.
            Adapter_messageforme adapter_messageforme = new Adapter_messageforme(Messages_list.this, subtitlesArray, messageDataArray, dateArray, readFlagArray, "concern");
            messageListView.setAdapter(adapter_messageforme);
            searchBar.getLayoutParams().height = 0;
            searchBar.getLayoutParams().width = 0;
        }
        // Row taps are interpreted by heading, and the same position indexes different arrays on
        // different screens. On the Champ and TL lists, searchMode decides whether the position
        // refers to the full arrays or to the filtered ones built by the search watcher, matching
        // whichever adapter is shown.
        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getIntent().getStringExtra("heading").contains("Birthday alerts")) {
                    // messageDataArray holds the MobileNo values from birthday_alert here. The
                    // last argument, 0 for birthdays and 2 for attendance alerts, is passed
                    // through to Send_message along with a preset text.
                    new Send_message().show_dialog_method(Messages_list.this, messageDataArray[position], "Happy Birthday", 0);
                } else if (getIntent().getStringExtra("heading").contains("Attendance alerts")) {
                    new Send_message().show_dialog_method(Messages_list.this, messageDataArray[position], "", 2);
                } else if (getIntent().getStringExtra("heading").contains("Appreciations") || getIntent().getStringExtra("heading").contains("Cautions") || getIntent().getStringExtra("heading").contains("Message for me")) {
                    // Message rows expand in place: the tapped row's message area gets
                    // wrap-content height, the view and viewed markers swap visibility, and its
                    // header and background turn gray.
                    LinearLayout ll_messageLayout = (LinearLayout) view.findViewById(R.id.ll_message);
                    LinearLayout ll_viewlayout = (LinearLayout) view.findViewById(R.id.ll_view);
                    LinearLayout ll_viewedlayout = (LinearLayout) view.findViewById(R.id.ll_viewed);
                    LinearLayout ll_messagebg = (LinearLayout) view.findViewById(R.id.ll_messagebg);
                    LinearLayout ll_header1 = (LinearLayout) view.findViewById(R.id.ll_header);
                    ll_messageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    ll_viewlayout.setVisibility(View.INVISIBLE);
                    ll_viewedlayout.setVisibility(View.VISIBLE);
                    ll_header1.setBackgroundResource(R.color.gray);
                    ll_messagebg.setBackgroundResource(R.color.gray);
                    // Only rows whose MessageRead value isn't "R" are reported through
                    // update_statuss, and never on a heading that contains "Concerns". messageIds
                    // comes from get_appreciations_from_server, the fetch behind all three
                    // headings in this branch.
                    if (!readFlagArray[position].equalsIgnoreCase("R") && !getIntent().getStringExtra("heading").contains("Concerns")) {
                        update_statuss(messageIds[position]);
                    }
                } else if (getIntent().getStringExtra("heading").contains("Champ:")) {
                    if (searchMode.equalsIgnoreCase("before_search")) {
                        // Approval codes from UserApprovedStatus: "0" offers activation to utype D
                        // and gives every other utype an alert, "1" opens Single_fos_details, and
                        // "2" shows a deactivated alert. Any other code does nothing.
                        if (approvalStatuses[position].equalsIgnoreCase("0")) {
                            if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                                dialog_for_confirmation(Messages_list.this, position, "This Champ is not activated yet. Do you want to activate now ?", mobileNumbers[position]);
                            } else {
                                new Connection_dialog().showAlertDialog(Messages_list.this, "Oops!!", "This Champ is not activated yet.", false);
                            }
                        } else if (approvalStatuses[position].equalsIgnoreCase("1")) {
                            // The detail screen receives the row's name and mobile number as the
                            // "name" and "mobile" extras.
                            Intent intent_mobileverify = new Intent(getApplicationContext(), Single_fos_details.class);
                            intent_mobileverify.putExtra("name", retailerNames[position]);
                            intent_mobileverify.putExtra("mobile", mobileNumbers[position]);
                            startActivity(intent_mobileverify);
                        } else if (approvalStatuses[position].equalsIgnoreCase("2")) {
                            new Connection_dialog().showAlertDialog(Messages_list.this, "Oops!!", "This Champ is deactivated now.", false);
                        }
                    } else {
                        // Filtered case: filteredStatusCodes[k] is the approval code of the k-th
                        // match. Example: with matches at full indexes 0 and 2, tapping position 1
                        // reads approvalStatuses[2] and filteredMobileNumbers[1], which is
                        // mobileNumbers[2].
                        if (filteredStatusCodes[position].equalsIgnoreCase("0")) {
                            if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                                dialog_for_confirmation(Messages_list.this, position, "This Champ is not activated yet. Do you want to activate now ?", filteredMobileNumbers[position]);
                            } else {
                                new Connection_dialog().showAlertDialog(Messages_list.this, "Oops!!", "This Champ is not activated yet.", false);
                            }
                        } else if (filteredStatusCodes[position].equalsIgnoreCase("1")) {
                            Intent intent_mobileverify = new Intent(getApplicationContext(), Single_fos_details.class);
                            intent_mobileverify.putExtra("name", filteredNames[position]);
                            intent_mobileverify.putExtra("mobile", filteredMobileNumbers[position]);
                            startActivity(intent_mobileverify);
                        } else if (filteredStatusCodes[position].equalsIgnoreCase("2")) {
                            new Connection_dialog().showAlertDialog(Messages_list.this, "Oops!!", "This Champ is deactivated now.", false);
                        }
                    }
                } else if (getIntent().getStringExtra("heading").contains("TL:")) {
                    if (searchMode.equalsIgnoreCase("before_search")) {
                        if (approvalStatuses[position].equalsIgnoreCase("0")) {
                            // On TL lists the activation offer goes to utype E instead of D. The
                            // message still contains "Do you want to activate", which makes
                            // dialog_for_confirmation send "Approve".
                            if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                                dialog_for_confirmation(Messages_list.this, position, "This TL is not activated yet. Do you want to activate now ?", mobileNumbers[position]);
                            } else {
                                new Connection_dialog().showAlertDialog(Messages_list.this, "Oops!!", "This TL is not activated yet.", false);
                            }
                        } else if (approvalStatuses[position].equalsIgnoreCase("1")) {
                            Intent intent_mobileverify = new Intent(getApplicationContext(), Single_fos_details.class);
                            intent_mobileverify.putExtra("name", retailerNames[position]);
                            intent_mobileverify.putExtra("mobile", mobileNumbers[position]);
                            startActivity(intent_mobileverify);
                        } else if (approvalStatuses[position].equalsIgnoreCase("2")) {
                            new Connection_dialog().showAlertDialog(Messages_list.this, "Oops!!", "This TL is deactivated now.", false);
                        }
                    } else {
                        if (filteredStatusCodes[position].equalsIgnoreCase("0")) {
                            if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                                dialog_for_confirmation(Messages_list.this, position, "This TL is not activated yet. Do you want to activate now ?", filteredMobileNumbers[position]);
                            } else {
                                new Connection_dialog().showAlertDialog(Messages_list.this, "Oops!!", "This TL is not activated yet.", false);
                            }
                        } else if (filteredStatusCodes[position].equalsIgnoreCase("1")) {
                            Intent intent_mobileverify = new Intent(getApplicationContext(), Single_fos_details.class);
                            intent_mobileverify.putExtra("name", filteredNames[position]);
                            intent_mobileverify.putExtra("mobile", filteredMobileNumbers[position]);
                            startActivity(intent_mobileverify);
                        } else if (filteredStatusCodes[position].equalsIgnoreCase("2")) {
                            new Connection_dialog().showAlertDialog(Messages_list.this, "Oops!!", "This TL is deactivated now.", false);
                        }
                    }
                }
            }
        });
        // This runs after the fetch above has started. A fetch result is posted to the UI thread
        // and runs only after onCreate returns, so the message adapter sees the value set here.
        if (getIntent().getStringExtra("heading").equalsIgnoreCase("Invitations")) {
            invitationMode = true;
        } else {
            invitationMode = false;
        }
        // The icon only hides the keyboard; filtering happens in the text watcher as the text
        // changes.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                hide_keyboard();
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // A non-empty query switches to "after_search" and rebuilds the filtered arrays.
                // Clearing the text restores "before_search" and an adapter over the full arrays.
                if (s.length() > 0) {
                    searchMode = "after_search";
                    matchIndexList.clear();
                    try {
                        // A row matches when its mobile number or its name contains the query,
                        // ignoring case. Example: with mobileNumbers {"98100","97200","98333"} and
                        // the query "98", indexes 0 and 2 match, so matchIndexList becomes
                        // ["0","2"] and each filtered array has length 2.
                        for (int i = 0; i < mobileNumbers.length; i++) {
                            if (mobileNumbers[i].toLowerCase().contains(searchEditText.getText().toString().toLowerCase()) || retailerNames[i].toLowerCase().contains(searchEditText.getText().toString().toLowerCase())) {
                                matchIndexList.add(i + "");
                            }
                            // The filtered arrays and the adapter are built once, at the last
                            // index, after every row has been tested. When mobileNumbers is empty
                            // the loop body never runs and the shown list stays as it was.
                            // Exceptions from this block end in the empty catch below and also
                            // leave the list unchanged.
                            if (i == mobileNumbers.length - 1) {
                                filteredNames = new String[matchIndexList.size()];
                                filteredMobileNumbers = new String[matchIndexList.size()];
                                filteredStatusCodes = new String[matchIndexList.size()];
                                filteredImagePaths = new String[matchIndexList.size()];
                                filteredApprovalStatuses = new String[matchIndexList.size()];
                                for (int k = 0; k < matchIndexList.size(); k++) {
                                    filteredNames[k] = retailerNames[Integer.parseInt(matchIndexList.get(k))];
                                    filteredMobileNumbers[k] = mobileNumbers[Integer.parseInt(matchIndexList.get(k))];
                                    filteredStatusCodes[k] = approvalStatuses[Integer.parseInt(matchIndexList.get(k))];
                                    filteredImagePaths[k] = imagePaths[Integer.parseInt(matchIndexList.get(k))];
                                    filteredApprovalStatuses[k] = readFlagArray[Integer.parseInt(matchIndexList.get(k))];
                                }
                                errorView.setText("");
                                // Same argument order as the unfiltered adapter below: image
                                // paths, names, mobiles, the status lines from readFlagArray, then
                                // the approval codes.
                                fosListAdapter = new Adapter_foslist(Messages_list.this, filteredImagePaths, filteredNames, filteredMobileNumbers, filteredApprovalStatuses, filteredStatusCodes, "");
                                messageListView.setAdapter(fosListAdapter);
                                // An empty match set shows the query, underlined, in errorView.
                                if (fosListAdapter.isEmpty()) {
                                    errorView.setText(Html.fromHtml("No Champ available like <u>" + searchEditText.getText().toString() + "</u>"));
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                } else {
                    errorView.setText("");
                    searchMode = "before_search";
                    // Restores the arrays from the last fetch. Here readFlagArray supplies the
                    // status lines, as it does after the get_fos* methods.
                    fosListAdapter = new Adapter_foslist(Messages_list.this, imagePaths, retailerNames, mobileNumbers, readFlagArray, approvalStatuses, "");
                    messageListView.setAdapter(fosListAdapter);
                }
            }
        });
    }

    /**
     * Loads attendance approval requests. The scratch lists are cleared on the UI thread before
     * the thread starts. The thread posts MobileNo, s_key and CircleName and keeps only rows whose
     * ApprovedStatus equals statusFilterCode. The UI callback then turns the lists into arrays for
     * Adapter_leave_requests in "attendance_requests" mode.
     */
    public void get_data_from_server(final String url) {
        nameList.clear();
        mobileList.clear();
        dateList.clear();
        timeList.clear();
        latitudeList.clear();
        longitudeList.clear();
        requestIdList.clear();
        attendanceIdList.clear();
        leaveTypeList.clear();
        progressDialog.showProgress(Messages_list.this);
        errorView.setText("");
        // The list is hidden while loading and shown again only on success, so an error message in
        // errorView appears without old rows behind it.
        messageListView.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<>(3);
                    // Form values come from stored preferences read through get_spdata: "mobile",
                    // "session_id" and "circlename".
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // BasicResponseHandler returns the body as a string and throws for a status of
                    // 300 or above, so an error status goes to the outer catch and shows the
                    // connectivity message.
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());
                    System.out.println("Response : " + responseBody);
                    try {
                        // Wrapping the body in brackets turns a single JSON object into a
                        // one-element array, so this loop runs once for an object response. Parse
                        // errors and missing keys are caught by the empty catch below, so the UI
                        // callback still runs and hides the progress dialog.
                        JSONArray json_array = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < json_array.length(); i++) {
                            JSONObject jsonobject1 = (JSONObject) json_array.get(i);
                            resultCode = jsonobject1.getString("XCNF1");
                            resultMessage = jsonobject1.getString("XCNF2");
                            // Rows are read from "dstlists" only when XCNF1 equals "0X1", ignoring
                            // case; the same test in the UI callback chooses between the list and
                            // resultMessage.
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                String dist_lists = jsonobject1.getString("dstlists");
                                try {
                                    JSONArray json_array1 = new JSONArray(dist_lists);
                                    for (int j = 0; j < json_array1.length(); j++) {
                                        JSONObject jsonobject11 = (JSONObject) json_array1.get(j);
                                        // Tab filter: the Pending, Approve and Decline tabs set
                                        // statusFilterCode to "0", "1" and "2", so only rows with
                                        // that ApprovedStatus are kept.
                                        if (jsonobject11.getString("ApprovedStatus").equalsIgnoreCase(statusFilterCode)) {
                                            // The nine lists are appended together for each kept
                                            // row, so index i is the same request in every list.
                                            // EmpId goes into mobileList and reaches the adapter
                                            // as its mobile array.
                                            nameList.add(jsonobject11.getString("RetailerName"));
                                            mobileList.add(jsonobject11.getString("EmpId"));
                                            dateList.add(jsonobject11.getString("Attendance_Date"));
                                            timeList.add(jsonobject11.getString("AttendanceOut_Time"));
                                            latitudeList.add(jsonobject11.getString("LatitudeOut"));
                                            longitudeList.add(jsonobject11.getString("LongitudeOut"));
                                            requestIdList.add(jsonobject11.getString("Id"));
                                            attendanceIdList.add(jsonobject11.getString("AId"));
                                            leaveTypeList.add(jsonobject11.getString("AttendanceType"));
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Views may only be touched on the UI thread, so the array copy and the
                    // adapter change happen in this posted block.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.hideProgress();
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                messageListView.setVisibility(View.VISIBLE);
                                // Each array is sized from nameList and filled by toArray, which
                                // writes into an array that is large enough. The lists are all
                                // appended in lockstep and have the same size, so every array
                                // assigned here is the one allocated just above.
                                retailerNames = new String[nameList.size()];
                                mobileNumbers = new String[nameList.size()];
                                attendanceDates = new String[nameList.size()];
                                checkOutTimes = new String[nameList.size()];
                                latitudes = new String[nameList.size()];
                                longitudes = new String[nameList.size()];
                                requestIds = new String[nameList.size()];
                                attendanceIds = new String[nameList.size()];
                                leaveTypes = new String[nameList.size()];
                                retailerNames = nameList.toArray(retailerNames);
                                mobileNumbers = mobileList.toArray(mobileNumbers);
                                attendanceDates = dateList.toArray(attendanceDates);
                                checkOutTimes = timeList.toArray(checkOutTimes);
                                latitudes = latitudeList.toArray(latitudes);
                                longitudes = longitudeList.toArray(longitudes);
                                requestIds = requestIdList.toArray(requestIds);
                                attendanceIds = attendanceIdList.toArray(attendanceIds);
                                leaveTypes = leaveTypeList.toArray(leaveTypes);
                                Adapter_leave_requests adapter_leave_requests = new Adapter_leave_requests(Messages_list.this, retailerNames, attendanceDates, checkOutTimes, latitudes, longitudes, requestIds, mobileNumbers, attendanceIds, leaveTypes, "attendance_requests", statusFilter);
                                messageListView.setAdapter(adapter_leave_requests);
                                // An empty filtered result still replaces the adapter, which
                                // clears old rows, and then shows "No Data Found".
                                if (nameList.size() <= 0) {
                                    errorView.setText("No Data Found");
                                }
                            } else {
                                errorView.setText(resultMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Network failures and error statuses end here with a connectivity message,
                    // which is longer than the "Network Error" text that the other fetches show.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorView.setText("We can not detect any internet connectivity. Please check your internet connection and try again.");
                            progressDialog.hideProgress();
                        }
                    });
                } finally {
                    // Each call builds its own DefaultHttpClient. Shutting down its connection
                    // manager in finally releases its connections whether the request succeeded or
                    // not.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Loads a Champ list with a row filter that depends on both the heading and fos_mode, which is
     * also sent as ActionType. In this class approve_fos calls it, with "LateCheckIn",
     * "FarFromLocation" or an empty mode. Each kept row adds a name, an image path (in dateList),
     * a mobile number, an approval code and an HTML status line (in timeList).
     */
    public void get_fos(final String url, final String fos_mode) {
        nameList.clear();
        mobileList.clear();
        dateList.clear();
        timeList.clear();
        approvalList.clear();
        progressDialog.showProgress(Messages_list.this);
        messageListView.setVisibility(View.INVISIBLE);
        errorView.setText("");
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Messages_list.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Messages_list.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Messages_list.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", fos_mode));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());
                    try {
                        JSONArray json_array = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < json_array.length(); i++) {
                            JSONObject jsonobject1 = (JSONObject) json_array.get(i);
                            resultCode = jsonobject1.getString("XCNF1");
                            resultMessage = jsonobject1.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                String dist_lists = jsonobject1.getString("dstlists");
                                try {
                                    JSONArray json_array1 = new JSONArray(dist_lists);
                                    for (int j = 0; j < json_array1.length(); j++) {
                                        JSONObject jsonobject11 = (JSONObject) json_array1.get(j);
                                        // Row filter, tested in order for each row: a "Present"
                                        // heading keeps rows whose Status contains "Present", and
                                        // an "Absent" heading keeps rows whose Status contains
                                        // "Absent". An empty mode keeps every row on other
                                        // headings. A mode containing "LateCheckIn" or
                                        // "FarFromLocation" keeps every row that reaches that
                                        // test.
                                        if (getIntent().getStringExtra("heading").contains("Present") && jsonobject11.getString("Status").contains("Present")) {
                                            nameList.add(jsonobject11.getString("RetailerName"));
                                            dateList.add(jsonobject11.getString("imagepath"));
                                            mobileList.add(jsonobject11.getString("MobileNo"));
                                            approvalList.add(jsonobject11.getString("UserApprovedStatus"));
                                            // Status line: "Present" shows the check-in time, plus
                                            // the check-out time when AttendanceOut_Time is
                                            // neither "null" nor empty. On Android, getString
                                            // returns a JSON null as the text "null", which is why
                                            // that text is tested. Example: check-in "09:40" and
                                            // check-out "18:05" give "Check-In: 09:40,  Check-Out:
                                            // 18:05" inside a font tag. An empty Status shows "No
                                            // Check-In", and any other Status is shown as it is.
                                            if (jsonobject11.getString("Status").equalsIgnoreCase("Present")) {
                                                if (jsonobject11.getString("AttendanceOut_Time").equalsIgnoreCase("null") || jsonobject11.getString("AttendanceOut_Time").equalsIgnoreCase("")) {
                                                    timeList.add("<font color=#006400><u>Check-In: </u>" + jsonobject11.getString("Attendance_Time") + "</font>");
                                                } else {
                                                    timeList.add("<font color=#006400><u>Check-In: </u>" + jsonobject11.getString("Attendance_Time") + ",  <u>Check-Out: </u>" + jsonobject11.getString("AttendanceOut_Time") + "</font>");
                                                }
                                            } else if (jsonobject11.getString("Status").equalsIgnoreCase("")) {
                                                timeList.add("<font color=#ff0000>No Check-In</font>");
                                            } else {
                                                timeList.add("<font color=#ff0000>" + jsonobject11.getString("Status") + "</font>");
                                            }
                                        } else if (getIntent().getStringExtra("heading").contains("Absent") && jsonobject11.getString("Status").contains("Absent")) {
                                            nameList.add(jsonobject11.getString("RetailerName"));
                                            dateList.add(jsonobject11.getString("imagepath"));
                                            mobileList.add(jsonobject11.getString("MobileNo"));
                                            approvalList.add(jsonobject11.getString("UserApprovedStatus"));
                                            if (jsonobject11.getString("Status").equalsIgnoreCase("Present")) {
                                                if (jsonobject11.getString("AttendanceOut_Time").equalsIgnoreCase("null") || jsonobject11.getString("AttendanceOut_Time").equalsIgnoreCase("")) {
                                                    timeList.add("<font color=#006400><u>Check-In: </u>" + jsonobject11.getString("Attendance_Time") + "</font>");
                                                } else {
                                                    timeList.add("<font color=#006400><u>Check-In: </u>" + jsonobject11.getString("Attendance_Time") + ",  <u>Check-Out: </u>" + jsonobject11.getString("AttendanceOut_Time") + "</font>");
                                                }
                                            } else if (jsonobject11.getString("Status").equalsIgnoreCase("")) {
                                                timeList.add("<font color=#ff0000>No Check-In</font>");
                                            } else {
                                                timeList.add("<font color=#ff0000>" + jsonobject11.getString("Status") + "</font>");
                                            }
                                        } else if (fos_mode.isEmpty() && !getIntent().getStringExtra("heading").contains("Present") && !getIntent().getStringExtra("heading").contains("Absent")) {
                                            // Every other Champ list, such as "Champ:" or a count of the attendance grid, shows each row.
                                            nameList.add(jsonobject11.getString("RetailerName"));
                                            dateList.add(jsonobject11.getString("imagepath"));
                                            mobileList.add(jsonobject11.getString("MobileNo"));
                                            approvalList.add(jsonobject11.getString("UserApprovedStatus"));
                                            if (jsonobject11.getString("Status").equalsIgnoreCase("Present")) {
                                                if (jsonobject11.getString("AttendanceOut_Time").equalsIgnoreCase("null") || jsonobject11.getString("AttendanceOut_Time").equalsIgnoreCase("")) {
                                                    timeList.add("<font color=#006400><u>Check-In: </u>" + jsonobject11.getString("Attendance_Time") + "</font>");
                                                } else {
                                                    timeList.add("<font color=#006400><u>Check-In: </u>" + jsonobject11.getString("Attendance_Time") + ",  <u>Check-Out: </u>" + jsonobject11.getString("AttendanceOut_Time") + "</font>");
                                                }
                                            } else if (jsonobject11.getString("Status").equalsIgnoreCase("")) {
                                                timeList.add("<font color=#ff0000>No Check-In</font>");
                                            } else {
                                                timeList.add("<font color=#ff0000>" + jsonobject11.getString("Status") + "</font>");
                                            }
                                        } else if (fos_mode.contains("LateCheckIn")) {
                                            nameList.add(jsonobject11.getString("RetailerName"));
                                            dateList.add(jsonobject11.getString("imagepath"));
                                            mobileList.add(jsonobject11.getString("MobileNo"));
                                            approvalList.add(jsonobject11.getString("UserApprovedStatus"));
                                            if (jsonobject11.getString("Status").equalsIgnoreCase("Present")) {
                                                timeList.add("<font color=#ff0000><u>Check-In: </u>" + jsonobject11.getString("Attendance_Time") + ",   <u>Late By: </u>" + jsonobject11.getString("LateMinunts") + " Minutes</font>");
                                            }
                                        } else if (fos_mode.contains("FarFromLocation")) {
                                            nameList.add(jsonobject11.getString("RetailerName"));
                                            dateList.add(jsonobject11.getString("imagepath"));
                                            mobileList.add(jsonobject11.getString("MobileNo"));
                                            approvalList.add(jsonobject11.getString("UserApprovedStatus"));
                                            if (jsonobject11.getString("Status").equalsIgnoreCase("Present")) {
                                                timeList.add("<font color=#ff0000><u>Distance: </u>" + jsonobject11.getString("Distance") + " Meters.");
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    // On success with no kept rows, only "No Champ available" is shown and the
                    // arrays keep their previous contents. Otherwise the five arrays are rebuilt
                    // and a new Adapter_foslist is set.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.hideProgress();
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                if (nameList.size() <= 0) {
                                    errorView.setText("No Champ available");
                                } else {
                                    retailerNames = new String[nameList.size()];
                                    mobileNumbers = new String[nameList.size()];
                                    imagePaths = new String[nameList.size()];
                                    // readFlagArray is reused here to carry the status lines, and
                                    // imagePaths is filled from dateList, which holds imagepath in
                                    // this method.
                                    readFlagArray = new String[nameList.size()];
                                    approvalStatuses = new String[nameList.size()];
                                    retailerNames = nameList.toArray(retailerNames);
                                    mobileNumbers = mobileList.toArray(mobileNumbers);
                                    approvalStatuses = approvalList.toArray(approvalStatuses);
                                    imagePaths = dateList.toArray(imagePaths);
                                    readFlagArray = timeList.toArray(readFlagArray);
                                    messageListView.setVisibility(View.VISIBLE);
                                    fosListAdapter = new Adapter_foslist(Messages_list.this, imagePaths, retailerNames, mobileNumbers, readFlagArray, approvalStatuses, "");
                                    messageListView.setAdapter(fosListAdapter);
                                }
                            } else {
                                errorView.setText(resultMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            errorView.setText("Network Error");
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Loads the lateness and location lists for Champ and TL screens. Every row in dstlists is
     * kept, and its status line shows the check-in time, the check-out time when present, and
     * Distance. Example: check-in "10:15", an empty check-out and Distance "350" give "Check-In:
     * 10:15, Distance: 350 mtr.", with only the check-in part inside the font tag. The UI step
     * matches get_fos.
     */
    public void get_fos_location(final String url, final String fos_mode) {
        nameList.clear();
        mobileList.clear();
        dateList.clear();
        timeList.clear();
        approvalList.clear();
        progressDialog.showProgress(Messages_list.this);
        messageListView.setVisibility(View.INVISIBLE);
        errorView.setText("");
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Messages_list.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Messages_list.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Messages_list.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", fos_mode));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());
                    try {
                        JSONArray json_array = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < json_array.length(); i++) {
                            JSONObject jsonobject1 = (JSONObject) json_array.get(i);
                            resultCode = jsonobject1.getString("XCNF1");
                            resultMessage = jsonobject1.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                String dist_lists = jsonobject1.getString("dstlists");
                                try {
                                    JSONArray json_array1 = new JSONArray(dist_lists);
                                    for (int j = 0; j < json_array1.length(); j++) {
                                        JSONObject jsonobject11 = (JSONObject) json_array1.get(j);
                                        nameList.add(jsonobject11.getString("RetailerName"));
                                        dateList.add(jsonobject11.getString("imagepath"));
                                        mobileList.add(jsonobject11.getString("MobileNo"));
                                        approvalList.add(jsonobject11.getString("UserApprovedStatus"));
                                        // AttendanceOut_Time is tested against both "null" and
                                        // empty, since getString renders a JSON null as "null".
                                        if (jsonobject11.getString("AttendanceOut_Time").equalsIgnoreCase("null") || jsonobject11.getString("AttendanceOut_Time").equalsIgnoreCase("")) {
                                            timeList.add("<font color=#006400><u>Check-In: </u>" + jsonobject11.getString("Attendance_Time") + "</font>, Distance: " + jsonobject11.getString("Distance") + " mtr.");
                                        } else {
                                            timeList.add("<font color=#006400><u>Check-In: </u>" + jsonobject11.getString("Attendance_Time") + ",  <u>Check-Out: </u>" + jsonobject11.getString("AttendanceOut_Time") + "</font>, Distance: " + jsonobject11.getString("Distance") + " mtr.");
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.hideProgress();
                            // Same UI step as get_fos: on success, no rows shows "No Champ
                            // available" and leaves the arrays unchanged; otherwise the arrays and
                            // adapter are rebuilt.
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                if (nameList.size() <= 0) {
                                    errorView.setText("No Champ available");
                                } else {
                                    retailerNames = new String[nameList.size()];
                                    mobileNumbers = new String[nameList.size()];
                                    imagePaths = new String[nameList.size()];
                                    readFlagArray = new String[nameList.size()];
                                    approvalStatuses = new String[nameList.size()];
                                    retailerNames = nameList.toArray(retailerNames);
                                    mobileNumbers = mobileList.toArray(mobileNumbers);
                                    approvalStatuses = approvalList.toArray(approvalStatuses);
                                    imagePaths = dateList.toArray(imagePaths);
                                    readFlagArray = timeList.toArray(readFlagArray);
                                    messageListView.setVisibility(View.VISIBLE);
                                    fosListAdapter = new Adapter_foslist(Messages_list.this, imagePaths, retailerNames, mobileNumbers, readFlagArray, approvalStatuses, "");
                                    messageListView.setAdapter(fosListAdapter);
                                }
                            } else {
                                errorView.setText(resultMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            errorView.setText("Network Error");
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Loads Champ or TL lists for the dashboard phrases that need no times. Every row is kept with
     * an empty status line, so Adapter_foslist receives an empty string per row. An empty result
     * shows "No TL available" on both Champ: and TL: screens.
     */
    public void get_fos_new(final String url, final String fos_mode) {
        nameList.clear();
        mobileList.clear();
        dateList.clear();
        timeList.clear();
        approvalList.clear();
        progressDialog.showProgress(Messages_list.this);
        messageListView.setVisibility(View.INVISIBLE);
        errorView.setText("");
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Messages_list.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Messages_list.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Messages_list.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", fos_mode));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());
                    try {
                        JSONArray json_array = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < json_array.length(); i++) {
                            JSONObject jsonobject1 = (JSONObject) json_array.get(i);
                            resultCode = jsonobject1.getString("XCNF1");
                            resultMessage = jsonobject1.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                String dist_lists = jsonobject1.getString("dstlists");
                                try {
                                    JSONArray json_array1 = new JSONArray(dist_lists);
                                    for (int j = 0; j < json_array1.length(); j++) {
                                        JSONObject jsonobject11 = (JSONObject) json_array1.get(j);
                                        nameList.add(jsonobject11.getString("RetailerName"));
                                        dateList.add(jsonobject11.getString("imagepath"));
                                        mobileList.add(jsonobject11.getString("MobileNo"));
                                        approvalList.add(jsonobject11.getString("UserApprovedStatus"));
                                        // The empty status line keeps timeList the same length as
                                        // nameList, which the array copy below relies on.
                                        timeList.add("");
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.hideProgress();
                            // Same UI step as get_fos; only the empty-list message differs.
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                if (nameList.size() <= 0) {
                                    errorView.setText("No TL available");
                                } else {
                                    retailerNames = new String[nameList.size()];
                                    mobileNumbers = new String[nameList.size()];
                                    imagePaths = new String[nameList.size()];
                                    readFlagArray = new String[nameList.size()];
                                    approvalStatuses = new String[nameList.size()];
                                    retailerNames = nameList.toArray(retailerNames);
                                    mobileNumbers = mobileList.toArray(mobileNumbers);
                                    approvalStatuses = approvalList.toArray(approvalStatuses);
                                    imagePaths = dateList.toArray(imagePaths);
                                    readFlagArray = timeList.toArray(readFlagArray);
                                    messageListView.setVisibility(View.VISIBLE);
                                    fosListAdapter = new Adapter_foslist(Messages_list.this, imagePaths, retailerNames, mobileNumbers, readFlagArray, approvalStatuses, "");
                                    messageListView.setAdapter(fosListAdapter);
                                }
                            } else {
                                errorView.setText(resultMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            errorView.setText("Network Error");
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Loads message board entries of the given MessageType into six parallel arrays sized from
     * dstlists, then shows them with Adapter_for_messages. Unlike the list fetches it uses no
     * scratch lists and fills the arrays directly on the background thread. It doesn't check for
     * an empty result, so an empty dstlists gives an empty list with no message.
     */
    public void get_appreciations_from_server(final String url, final String messageType) {
        errorView.setText("");
        progressDialog.showProgress(Messages_list.this);
        messageListView.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<>(7);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("UType", get_spdata(getApplicationContext(), "utype")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("MessageType", messageType));
                    // Utype C and E send ActionType "DistributorMessageForME"; any other utype
                    // sends an empty ActionType. DSTMobileNumber is always sent empty.
                    if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("C")) {
                        nameValuePairs.add(new BasicNameValuePair("ActionType", "DistributorMessageForME"));
                    } else if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("E")) {
                        nameValuePairs.add(new BasicNameValuePair("ActionType", "DistributorMessageForME"));
                    } else {
                        nameValuePairs.add(new BasicNameValuePair("ActionType", ""));
                    }
                    nameValuePairs.add(new BasicNameValuePair("DSTMobileNumber", ""));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());
                    try {
                        JSONArray json_array = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < json_array.length(); i++) {
                            JSONObject jsonobject1 = (JSONObject) json_array.get(i);
                            resultCode = jsonobject1.getString("XCNF1");
                            resultMessage = jsonobject1.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                String dist_lists = jsonobject1.getString("dstlists");
                                try {
                                    JSONArray json_array1 = new JSONArray(dist_lists);
                                    // The arrays are replaced only when dstlists parses. Otherwise
                                    // the adapter receives whatever the arrays held before,
                                    // including the initial field contents.
                                    dateArray = new String[json_array1.length()];
                                    readFlagArray = new String[json_array1.length()];
                                    messageIds = new String[json_array1.length()];
                                    messageDataArray = new String[json_array1.length()];
                                    senderNames = new String[json_array1.length()];
                                    acceptDeclineStatuses = new String[json_array1.length()];
                                    for (int j = 0; j < json_array1.length(); j++) {
                                        JSONObject jsonobject11 = (JSONObject) json_array1.get(j);
                                        dateArray[j] = jsonobject11.getString("MessageDate");
                                        // MessageRead feeds the click handler's "R" test, and
                                        // MessageID is what update_statuss sends when a row is
                                        // opened.
                                        readFlagArray[j] = jsonobject11.getString("MessageRead");
                                        messageIds[j] = jsonobject11.getString("MessageID");
                                        messageDataArray[j] = jsonobject11.getString("MessageData");
                                        senderNames[j] = jsonobject11.getString("RetailerName");
                                        acceptDeclineStatuses[j] = jsonobject11.getString("AcceptDeclineStatus");
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.hideProgress();
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                messageListView.setVisibility(View.VISIBLE);
                                // invitationMode and the AcceptDeclineStatus values go to the
                                // adapter together with the message fields; the last argument is
                                // an empty string.
                                Adapter_for_messages adapter_for_messages = new Adapter_for_messages(Messages_list.this, dateArray, readFlagArray, messageIds, senderNames, messageDataArray, invitationMode, acceptDeclineStatuses, "");
                                messageListView.setAdapter(adapter_for_messages);
                            } else {
                                errorView.setText(resultMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            errorView.setText("Network Error");
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Loads birthday or attendance alerts. action is sent as ActionType and passed to
     * Adapter_alerts. Each row keeps the name, a labelled date line and the MobileNo. The heading
     * picks the label: "DOB" on a "Birthday alerts" screen and "Last attendance" otherwise.
     */
    public void birthday_alert(final String url, final String action) {
        progressDialog.showProgress(Messages_list.this);
        messageListView.setVisibility(View.INVISIBLE);
        errorView.setText("");
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Messages_list.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Messages_list.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Messages_list.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", action));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());
                    try {
                        JSONArray json_array = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < json_array.length(); i++) {
                            JSONObject jsonobject1 = (JSONObject) json_array.get(i);
                            resultCode = jsonobject1.getString("XCNF1");
                            resultMessage = jsonobject1.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                String dist_lists = jsonobject1.getString("dstlists");
                                try {
                                    JSONArray json_array1 = new JSONArray(dist_lists);
                                    namesArray = new String[json_array1.length()];
                                    subtitlesArray = new String[json_array1.length()];
                                    dateArray = new String[json_array1.length()];
                                    readFlagArray = new String[json_array1.length()];
                                    messageDataArray = new String[json_array1.length()];
                                    for (int j = 0; j < json_array1.length(); j++) {
                                        JSONObject jsonobject11 = (JSONObject) json_array1.get(j);
                                        namesArray[j] = jsonobject11.getString("RetailerName");
                                        subtitlesArray[j] = "";
                                        // Example: a LastDate value v becomes "<u>DOB</u>:  v" on
                                        // a "Birthday alerts" screen and "<u>Last attendance</u>:
                                        // v" on any other screen.
                                        if (getIntent().getStringExtra("heading").contains("Birthday alerts")) {
                                            dateArray[j] = "<u>DOB</u>:  " + jsonobject11.getString("LastDate");
                                        } else {
                                            dateArray[j] = "<u>Last attendance</u>:  " + jsonobject11.getString("LastDate");
                                        }
                                        // Every alert row gets the same readFlagArray value "5".
                                        readFlagArray[j] = "5";
                                        // MobileNo goes into messageDataArray, which the row click
                                        // passes to Send_message.
                                        messageDataArray[j] = jsonobject11.getString("MobileNo");
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.hideProgress();
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                messageListView.setVisibility(View.VISIBLE);
                                // The arrays replaced above are handed to Adapter_alerts; a parse
                                // failure leaves the earlier arrays in place for it.
                                Adapter_alerts adapter_alerts = new Adapter_alerts(Messages_list.this, namesArray, messageDataArray, dateArray, readFlagArray, action);
                                messageListView.setAdapter(adapter_alerts);
                            } else {
                                errorView.setText(resultMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            errorView.setText("Network Error");
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Loads messages into namesArray, dateArray, readFlagArray and messageDataArray and shows them
     * with Adapter_messageforme in "message" mode. It sends MessageType "Message", the given
     * action as ActionType, and empty DSTMobileNumber and UperLabelMobileNo fields. It doesn't
     * fill messageIds.
     */
    public void message_for_me(final String url, final String action) {
        progressDialog.showProgress(Messages_list.this);
        messageListView.setVisibility(View.INVISIBLE);
        errorView.setText("");
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<>(7);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Messages_list.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Messages_list.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Messages_list.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("UType", get_spdata(Messages_list.this, "utype")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", action));
                    nameValuePairs.add(new BasicNameValuePair("MessageType", "Message"));
                    nameValuePairs.add(new BasicNameValuePair("DSTMobileNumber", ""));
                    nameValuePairs.add(new BasicNameValuePair("UperLabelMobileNo", ""));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());
                    try {
                        JSONArray json_array = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < json_array.length(); i++) {
                            JSONObject jsonobject1 = (JSONObject) json_array.get(i);
                            resultCode = jsonobject1.getString("XCNF1");
                            resultMessage = jsonobject1.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                String dist_lists = jsonobject1.getString("dstlists");
                                try {
                                    JSONArray json_array1 = new JSONArray(dist_lists);
                                    namesArray = new String[json_array1.length()];
                                    subtitlesArray = new String[json_array1.length()];
                                    dateArray = new String[json_array1.length()];
                                    readFlagArray = new String[json_array1.length()];
                                    messageDataArray = new String[json_array1.length()];
                                    for (int j = 0; j < json_array1.length(); j++) {
                                        JSONObject jsonobject11 = (JSONObject) json_array1.get(j);
                                        namesArray[j] = jsonobject11.getString("RetailerName");
                                        subtitlesArray[j] = "";
                                        dateArray[j] = jsonobject11.getString("MessageDate");
                                        readFlagArray[j] = jsonobject11.getString("MessageRead");
                                        messageDataArray[j] = jsonobject11.getString("MessageData");
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.hideProgress();
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                messageListView.setVisibility(View.VISIBLE);
                                // namesArray, filled from RetailerName, supplies the names here
                                // rather than senderNames.
                                Adapter_messageforme adapter_messageforme = new Adapter_messageforme(Messages_list.this, namesArray, messageDataArray, dateArray, readFlagArray, "message");
                                messageListView.setAdapter(adapter_messageforme);
                            } else {
                                errorView.setText(resultMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            errorView.setText("Network Error");
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Loads leave requests, keeping only rows whose VerifyStatus equals statusFilter, and shows
     * them with Adapter_leave_requests. Its outcome goes into imageResultCode and
     * imageResultMessage, which get_image_request also uses, instead of resultCode. The lists
     * carry leave fields under attendance-style names: StartDate in dateList, EnDate in timeList,
     * LeaveDays in latitudeList and Reason in longitudeList.
     */
    public void leave_requests(final String url) {
        nameList.clear();
        mobileList.clear();
        dateList.clear();
        timeList.clear();
        latitudeList.clear();
        longitudeList.clear();
        requestIdList.clear();
        attendanceIdList.clear();
        leaveTypeList.clear();
        progressDialog.showProgress(Messages_list.this);
        messageListView.setVisibility(View.INVISIBLE);
        errorView.setText("");
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Messages_list.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Messages_list.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Messages_list.this, "circlename")));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());
                    try {
                        JSONArray json_array = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < json_array.length(); i++) {
                            JSONObject jsonobject1 = (JSONObject) json_array.get(i);
                            imageResultCode = jsonobject1.getString("XCNF1");
                            imageResultMessage = jsonobject1.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(imageResultCode)) {
                                String dist_lists = jsonobject1.getString("dstlists");
                                try {
                                    JSONArray json_array1 = new JSONArray(dist_lists);
                                    for (int j = 0; j < json_array1.length(); j++) {
                                        JSONObject jsonobject11 = (JSONObject) json_array1.get(j);
                                        // The Pending, Approve and Decline tabs set statusFilter
                                        // to those words, so a row is kept only when its
                                        // VerifyStatus matches the current tab's word, ignoring
                                        // case.
                                        if (jsonobject11.getString("VerifyStatus").equalsIgnoreCase(statusFilter)) {
                                            // Utype D, C and E see RetailerName as the row title;
                                            // any other utype sees the VerifyStatus value there
                                            // instead.
                                            if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D") || get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C") || get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                                                nameList.add(jsonobject11.getString("RetailerName"));
                                            } else {
                                                nameList.add(jsonobject11.getString("VerifyStatus"));
                                            }
                                            mobileList.add(jsonobject11.getString("MobileNo"));
                                            dateList.add(jsonobject11.getString("StartDate"));
                                            timeList.add(jsonobject11.getString("EnDate"));
                                            latitudeList.add(jsonobject11.getString("LeaveDays"));
                                            longitudeList.add(jsonobject11.getString("Reason"));
                                            requestIdList.add(jsonobject11.getString("Id"));
                                            // Id goes into both requestIdList and
                                            // attendanceIdList. dialog_for_cancel_leave later
                                            // sends requestIds[position] as "lid".
                                            attendanceIdList.add(jsonobject11.getString("Id"));
                                            leaveTypeList.add(jsonobject11.getString("LeaveType"));
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.hideProgress();
                            // The callback tests imageResultCode, the field this method wrote,
                            // rather than resultCode, which other requests write.
                            if ("0X1".equalsIgnoreCase(imageResultCode)) {
                                messageListView.setVisibility(View.VISIBLE);
                                retailerNames = new String[nameList.size()];
                                mobileNumbers = new String[nameList.size()];
                                attendanceDates = new String[nameList.size()];
                                checkOutTimes = new String[nameList.size()];
                                latitudes = new String[nameList.size()];
                                longitudes = new String[nameList.size()];
                                requestIds = new String[nameList.size()];
                                attendanceIds = new String[nameList.size()];
                                leaveTypes = new String[nameList.size()];
                                retailerNames = nameList.toArray(retailerNames);
                                mobileNumbers = mobileList.toArray(mobileNumbers);
                                attendanceDates = dateList.toArray(attendanceDates);
                                // checkOutTimes holds EnDate here; Month_dialog parses it with
                                // "dd/MMM/yyyy" to get the latest date that can be picked.
                                checkOutTimes = timeList.toArray(checkOutTimes);
                                latitudes = latitudeList.toArray(latitudes);
                                longitudes = longitudeList.toArray(longitudes);
                                requestIds = requestIdList.toArray(requestIds);
                                attendanceIds = attendanceIdList.toArray(attendanceIds);
                                leaveTypes = leaveTypeList.toArray(leaveTypes);
                                // Adapter mode "tm" for utype D, C and E and "dst" otherwise,
                                // matching the title choice made while parsing.
                                if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D") || get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C") || get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                                    Adapter_leave_requests adapter_leave_requests = new Adapter_leave_requests(Messages_list.this, retailerNames, attendanceDates, checkOutTimes, latitudes, longitudes, requestIds, mobileNumbers, attendanceIds, leaveTypes, "tm", statusFilter);
                                    messageListView.setAdapter(adapter_leave_requests);
                                } else {
                                    Adapter_leave_requests adapter_leave_requests = new Adapter_leave_requests(Messages_list.this, retailerNames, attendanceDates, checkOutTimes, latitudes, longitudes, requestIds, mobileNumbers, attendanceIds, leaveTypes, "dst", statusFilter);
                                    messageListView.setAdapter(adapter_leave_requests);
                                }
                                if (nameList.size() <= 0) {
                                    errorView.setText("No Data Found");
                                }
                            } else {
                                errorView.setText(imageResultMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            errorView.setText("Network Error");
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Loads image approval requests and shows them with Adapter_leave_requests in
     * "tm_image_request" mode. Every row is kept, with no tab filter. Fields are placed by
     * position: ApprovedStatus in nameList, ImageUploadDate in dateList, imagepath in latitudeList
     * and RetailerName in longitudeList, while empty strings fill the other lists so that all stay
     * the same length.
     */
    public void get_image_request(final String url) {
        nameList.clear();
        mobileList.clear();
        dateList.clear();
        timeList.clear();
        latitudeList.clear();
        longitudeList.clear();
        requestIdList.clear();
        attendanceIdList.clear();
        leaveTypeList.clear();
        progressDialog.showProgress(Messages_list.this);
        messageListView.setVisibility(View.INVISIBLE);
        errorView.setText("");
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Messages_list.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Messages_list.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Messages_list.this, "circlename")));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());
                    try {
                        JSONArray json_array = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < json_array.length(); i++) {
                            JSONObject jsonobject1 = (JSONObject) json_array.get(i);
                            imageResultCode = jsonobject1.getString("XCNF1");
                            imageResultMessage = jsonobject1.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(imageResultCode)) {
                                String dist_lists = jsonobject1.getString("dstlists");
                                try {
                                    JSONArray json_array1 = new JSONArray(dist_lists);
                                    for (int j = 0; j < json_array1.length(); j++) {
                                        JSONObject jsonobject11 = (JSONObject) json_array1.get(j);
                                        nameList.add(jsonobject11.getString("ApprovedStatus"));
                                        mobileList.add(jsonobject11.getString("MobileNo"));
                                        dateList.add(jsonobject11.getString("ImageUploadDate"));
                                        timeList.add("");
                                        latitudeList.add(jsonobject11.getString("imagepath"));
                                        longitudeList.add(jsonobject11.getString("RetailerName"));
                                        requestIdList.add("");
                                        attendanceIdList.add("");
                                        leaveTypeList.add("");
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.hideProgress();
                            if ("0X1".equalsIgnoreCase(imageResultCode)) {
                                messageListView.setVisibility(View.VISIBLE);
                                retailerNames = new String[nameList.size()];
                                mobileNumbers = new String[nameList.size()];
                                attendanceDates = new String[nameList.size()];
                                checkOutTimes = new String[nameList.size()];
                                latitudes = new String[nameList.size()];
                                longitudes = new String[nameList.size()];
                                requestIds = new String[nameList.size()];
                                attendanceIds = new String[nameList.size()];
                                leaveTypes = new String[nameList.size()];
                                retailerNames = nameList.toArray(retailerNames);
                                mobileNumbers = mobileList.toArray(mobileNumbers);
                                attendanceDates = dateList.toArray(attendanceDates);
                                checkOutTimes = timeList.toArray(checkOutTimes);
                                latitudes = latitudeList.toArray(latitudes);
                                longitudes = longitudeList.toArray(longitudes);
                                requestIds = requestIdList.toArray(requestIds);
                                attendanceIds = attendanceIdList.toArray(attendanceIds);
                                leaveTypes = leaveTypeList.toArray(leaveTypes);
                                // statusFilter is passed to the adapter here, though the rows
                                // above weren't filtered by it.
                                Adapter_leave_requests adapter_leave_requests = new Adapter_leave_requests(Messages_list.this, retailerNames, attendanceDates, checkOutTimes, latitudes, longitudes, requestIds, mobileNumbers, attendanceIds, leaveTypes, "tm_image_request", statusFilter);
                                messageListView.setAdapter(adapter_leave_requests);
                                if (nameList.size() <= 0) {
                                    errorView.setText("No Data Found");
                                }
                            } else {
                                errorView.setText(imageResultMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            errorView.setText("Network Error");
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Opens the cancel-leave form for the leave row at requestPosition. The From and To fields
     * open Month_dialog. Submit, when the reason and both dates are filled, starts LoadingActivity
     * for a RECOGNITION result, which comes back through onActivityResult. This method also sets
     * calendar and the date and reason fields that Month_dialog and submit read. Any exception
     * while building the dialog is swallowed.
     */
    public void dialog_for_cancel_leave(final int requestPosition) {
        try {
            leaveDialog = new Dialog(Messages_list.this);
            calendar = Calendar.getInstance();
            leaveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            leaveDialog.setContentView(R.layout.dialog_leave_request);
            leaveDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView submitButton = (TextView) leaveDialog.findViewById(R.id.tv_submit);
            TextView cancelButton = (TextView) leaveDialog.findViewById(R.id.tv_cancel);
            TextView whereView = (TextView) leaveDialog.findViewById(R.id.tvwhere);
            // The form's header text is set to the cancel title; the same dialog_leave_request
            // layout supplies the date and reason fields.
            whereView.setText("Request for cancel leave");
            fromDateView = (TextView) leaveDialog.findViewById(R.id.tv_from);
            toDateView = (TextView) leaveDialog.findViewById(R.id.tv_to);
            reasonEditText = (EditText) leaveDialog.findViewById(R.id.et_reason);
            fromDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Month_dialog("From", requestPosition);
                }
            });
            toDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Month_dialog("To", requestPosition);
                }
            });
            // The dialog is shown before the submit and cancel listeners are attached. Both happen
            // in the same UI-thread call, so no tap can reach the buttons in between.
            leaveDialog.show();
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // TextView.length() is the length of its text, so a field counts as filled
                    // once it holds any character. Each missing field gets an error mark; the
                    // reason field's mark says "Fill Reason".
                    if (reasonEditText.length() > 0 && fromDateView.length() > 0 && toDateView.length() > 0) {
                        Intent intent_frames = new Intent(getApplicationContext(), LoadingActivity.class);
                        intent_frames.putExtra("type", "Cancel Leave");
                        intent_frames.putExtra("StartDate", fromDateView.getText().toString());
                        intent_frames.putExtra("EndDate", toDateView.getText().toString());
                        intent_frames.putExtra("Reason", reasonEditText.getText().toString());
                        // requestIds[requestPosition] comes from the last leave_requests fetch, so
                        // requestPosition has to be a position in that list.
                        intent_frames.putExtra("lid", requestIds[requestPosition]);
                        startActivityForResult(intent_frames, RECOGNITION);
                    } else {
                        if (reasonEditText.length() == 0) {
                            reasonEditText.setError("Fill Reason");
                        }
                        if (fromDateView.length() == 0) {
                            fromDateView.setError("");
                        }
                        if (toDateView.length() == 0) {
                            toDateView.setError("");
                        }
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel only closes the dialog; the date and reason field references stay
                    // until the next form is built.
                    leaveDialog.cancel();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Shows a date picker for the "From" or "To" field of the cancel-leave form and writes the
     * chosen date back as d/M/yyyy text. From ranges from today to the chosen To date; To ranges
     * from the chosen From date to the leave's end date in checkOutTimes[clickedPosition]. Each
     * bounds step sits in a try with an empty catch, so a still-empty field or an unparseable end
     * date leaves the bounds set so far.
     */
    private void Month_dialog(final String date_action, int clickedPosition) {
        System.out.println("Inside Dialog Box");
        final Dialog dialog = new Dialog(Messages_list.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_date_picker);
        dialog.show();
        final DatePicker picker = (DatePicker) dialog.findViewById(R.id.date_picker);
        Button set = (Button) dialog.findViewById(R.id.date_time_set);
        Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        // The picker starts at the date held in calendar, which dialog_for_cancel_leave set when
        // it built the form.
        picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        Calendar mincal_from = Calendar.getInstance();
        mincal_from.add(Calendar.YEAR, 0);
        mincal_from.add(Calendar.DATE, 0);
        Date min_from = mincal_from.getTime();
        // Formatting today with "dd/MM/yyyy" and parsing it back drops the time of day, so the
        // minimum is the start of today and today itself can still be picked.
        SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat dateformat2 = new SimpleDateFormat("dd/MMM/yyyy");
        String currentdate = dateformat.format(min_from);
        try {
            picker.setMinDate(dateformat.parse(currentdate).getTime());
            // The end date is parsed with "dd/MMM/yyyy", a month name, while the form's own dates
            // use numeric months.
            picker.setMaxDate(dateformat2.parse(checkOutTimes[clickedPosition]).getTime());
        } catch (Exception e) {
        }
        try {
            // When From is picked before To has a value, parsing the empty To text throws and only
            // the first bounds apply. Likewise the To branch needs a From value, because its
            // minimum is the parsed From date.
            if (date_action.equalsIgnoreCase("From")) {
                Date selectedto = dateformat.parse(toDateView.getText().toString());
                Date currentdate1 = dateformat.parse(currentdate);
                long long_selectedto = selectedto.getTime();
                long currentdatetime = currentdate1.getTime();
                picker.setMaxDate(long_selectedto);
                picker.setMinDate(currentdatetime);
            } else {
                picker.setMinDate(dateformat.parse(fromDateView.getText().toString()).getTime());
                picker.setMaxDate(dateformat2.parse(checkOutTimes[clickedPosition]).getTime());
            }
        } catch (Exception e) {
        }
        set.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker's values are read after dismiss; the picker view still holds them.
                dialog.dismiss();
                Integer dayofmonth = picker.getDayOfMonth();
                Integer month_int = picker.getMonth();
                Integer year = picker.getYear();
                String month = "";
                if (month_int.toString().length() == 1) {
                    month = "0" + month_int.toString();
                } else {
                    month = month_int.toString();
                }

                // DatePicker months count from 0, so one is added. Example: day 5, month index 2
                // and year y give "5/3/y". When SimpleDateFormat parses numeric fields it accepts
                // one digit, so "dd/MM/yyyy" reads this text back in the bounds above.
                if (date_action.equalsIgnoreCase("From")) {
                    fromDateView.setText(dayofmonth + "/" + (month_int + 1) + "/" + year);
                    // The text is split on "/" into day, month and year strings kept in the from
                    // and to fields.
                    String date_array_from[] = fromDateView.getText().toString().split("/");
                    fromDay = date_array_from[0];
                    fromMonth = date_array_from[1];
                    fromYear = date_array_from[2];
                } else {
                    toDateView.setText(dayofmonth + "/" + (month_int + 1) + "/" + year);
                    String date_array_to[] = toDateView.getText().toString().split("/");
                    toDay = date_array_to[0];
                    toMonth = date_array_to[1];
                    toYear = date_array_to[2];
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Asks for a YES/NO confirmation. On YES it calls approve_fos with "Approve" when the message
     * contains "Do you want to activate" and with "Decline" otherwise, passing key and number
     * through. After the dialog is shown, the title divider and title text are colored through
     * platform resource ids looked up by name.
     */
    public void dialog_for_confirmation(final Context mcontext, final int key, final String message, final String number) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
            builder.setTitle("Alert").setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (message.contains("Do you want to activate")) {
                        // key becomes approve_fos's pos, and number is sent as EmployeeId.
                        approve_fos(key, "Approve", number);
                    } else {
                        approve_fos(key, "Decline", number);
                    }
                }
            })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            // builder.show() creates and shows the dialog, so its title views exist for the
            // lookups below. If either view isn't found, the empty catch just skips the coloring
            // and the dialog stays usable.
            AlertDialog alert = builder.show();
            int titleDividerId = alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View titleDivider = alert.findViewById(titleDividerId);
            titleDivider.setBackgroundColor(mcontext.getResources().getColor(R.color.colorPrimary));
            int textViewId = alert.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView tv = (TextView) alert.findViewById(textViewId);
            tv.setTextColor(mcontext.getResources().getColor(R.color.colorPrimary));
        } catch (Exception e) {
        }
    }

    /**
     * Sends an Approve or Decline action for the employee whose mobile number is given, posted as
     * EmployeeId. On success it shows a success dialog and, on a "Champ:" screen, reloads the list
     * through get_fos; a "TL:" screen isn't reloaded. A failure shows the server message in a
     * dialog, and a network error writes "Network Error" to errorView.
     */
    public void approve_fos(int pos, final String actionType, final String number) {
        progressDialog.showProgress(Messages_list.this);
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(Main_url.urll+"ApproveDistributorAndDSTByTM");
                    List<NameValuePair> nameValuePairs = new ArrayList<>(5);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Messages_list.this, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Messages_list.this, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("EmployeeId", number));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Messages_list.this, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", actionType));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());
                    try {
                        JSONArray json_array = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < json_array.length(); i++) {
                            JSONObject jsonobject1 = (JSONObject) json_array.get(i);
                            resultCode = jsonobject1.getString("XCNF1");
                            resultMessage = jsonobject1.getString("XCNF2");
                        }
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.hideProgress();
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                new Connection_dialog().showAlertDialog(Messages_list.this, "Success!!", resultMessage, true);
                                // Before reloading, the search row is collapsed and searchLayout
                                // widened again, the same layout changes onCreate makes for Champ
                                // screens.
                                if (getIntent().getStringExtra("heading").contains("Champ:")) {
                                    searchBar.getLayoutParams().height = 0;
                                    searchBar.getLayoutParams().width = 0;
                                    searchLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("E")) {
                                        // Reload by utype and heading: "Late Check-In" and "Far
                                        // from Office" headings use that utype's
                                        // DashBoardFosAttendanceCount endpoint with the matching
                                        // mode. Any other heading uses its
                                        // WiseFosTodayAttendanceList endpoint with an empty mode,
                                        // which makes get_fos keep every row unless the heading
                                        // names Present or Absent.
                                        if (getIntent().getStringExtra("heading").contains("Late Check-In")) {
                                            get_fos(Main_url.urll+"RMDashBoardFosAttendanceCount", "LateCheckIn");
                                        } else if (getIntent().getStringExtra("heading").contains("Far from Office")) {
                                            get_fos(Main_url.urll+"RMDashBoardFosAttendanceCount", "FarFromLocation");
                                        } else {
                                            get_fos(Main_url.urll+"RMWiseFosTodayAttendanceList", "");
                                        }
                                    } else if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("F")) {
                                        if (getIntent().getStringExtra("heading").contains("Late Check-In")) {
                                            get_fos(Main_url.urll+"ZMDashBoardFosAttendanceCount", "LateCheckIn");
                                        } else if (getIntent().getStringExtra("heading").contains("Far from Office")) {
                                            get_fos(Main_url.urll+"ZMDashBoardFosAttendanceCount", "FarFromLocation");
                                        } else {
                                            get_fos(Main_url.urll+"ZMWiseFosTodayAttendanceList", "");
                                        }
                                    } else if (get_spdata(Messages_list.this, "utype").equalsIgnoreCase("D")) {
                                        if (getIntent().getStringExtra("heading").contains("Late Check-In")) {
                                            get_fos(Main_url.urll+"TMDashBoardFosAttendanceCount", "LateCheckIn");
                                        } else if (getIntent().getStringExtra("heading").contains("Far from Office")) {
                                            get_fos(Main_url.urll+"TMDashBoardFosAttendanceCount", "FarFromLocation");
                                        } else {
                                            get_fos(Main_url.urll+"TMWiseFosTodayAttendanceList", "");
                                        }
                                    } else {
                                        if (getIntent().getStringExtra("heading").contains("Late Check-In")) {
                                            get_fos(Main_url.urll+"DistributorDashBoardFosAttendanceCount", "LateCheckIn");
                                        } else if (getIntent().getStringExtra("heading").contains("Far from Office")) {
                                            get_fos(Main_url.urll+"DistributorDashBoardFosAttendanceCount", "FarFromLocation");
                                        } else {
                                            get_fos(Main_url.urll+"DistributorWiseFosTodayAttendanceList", "");
                                        }
                                    }
                                }
                            } else {
                                new Connection_dialog().showAlertDialog(Messages_list.this, "Oops!!", resultMessage, false);
                            }

                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            errorView.setText("Network Error");
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Sends an accept or decline status for one message to AcceptDeclineInvitation and reports the
     * server message in a dialog, marked as success only when XCNF1 equals "0X1". A failed request
     * shows the connectivity message in a dialog rather than in errorView.
     */
    public void update_status(final String Accept_decline_status, final String msg_id) {
        progressDialog.showProgress(Messages_list.this);
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(Main_url.urll+"AcceptDeclineInvitation");
                    List<NameValuePair> nameValuePairs = new ArrayList<>(5);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));   //Mobile No
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("MessageID", msg_id));
                    nameValuePairs.add(new BasicNameValuePair("AcceptDeclineStatus", Accept_decline_status));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());
                    System.out.println("Response : " + responseBody);
                    try {
                        JSONArray json_array = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < json_array.length(); i++) {
                            JSONObject jsonobject1 = (JSONObject) json_array.get(i);
                            resultCode = jsonobject1.getString("XCNF1");
                            resultMessage = jsonobject1.getString("XCNF2");
                        }
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.hideProgress();
                            if ("0X1".equalsIgnoreCase(resultCode)) {
                                new Connection_dialog().showAlertDialog(Messages_list.this, "Success!!", resultMessage, true);
                            } else {
                                new Connection_dialog().showAlertDialog(Messages_list.this, "Oops!!", resultMessage, false);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            new Connection_dialog().showAlertDialog(Messages_list.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Reports a message as read by posting its MessageID to ReadMessage. It shows no progress and
     * no result: the response is parsed into resultCode and statusMessage, and every error is
     * swallowed, so the row click that calls it carries on regardless.
     */
    public void update_statuss(final String msg_id) {
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(Main_url.urll+"ReadMessage");
                    List<NameValuePair> nameValuePairs = new ArrayList<>(4);
                    nameValuePairs.add(new BasicNameValuePair("MessageID", msg_id));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));    //Mobile No
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String responseBody = httpclient.execute(httppost, new BasicResponseHandler());
                    try {
                        JSONArray json_array = new JSONArray("[" + responseBody + "]");
                        for (int i = 0; i < json_array.length(); i++) {
                            JSONObject jsonobject1 = (JSONObject) json_array.get(i);
                            resultCode = jsonobject1.getString("XCNF1");
                            statusMessage = jsonobject1.getString("XCNF2");
                        }
                    } catch (Exception e) {
                    }
                    // Posts an empty task to the UI thread; nothing on screen changes when this
                    // call completes.
                    runOnUiThread(new Runnable() {
                        public void run() {

                        }
                    });
                } catch (Exception e) {

                } finally {
                    // As in the other requests, the per-call client's connection manager is shut
                    // down in finally.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
}
