/*
 * Backs a ListView of approval requests with a BaseAdapter. Its rows come from parallel String
 * arrays read by row position, and its requestType string picks one of five row layouts: image
 * requests, the user's own leave list, attendance check-outs, leave requests awaiting approval,
 * and holiday requests. Approve, decline and cancel taps build a question text and pass it to
 * dialog_for_confirmation, which on YES picks an endpoint by searching that text for key phrases.
 * method_submit_leave, method_approve_holiday and method_submit each post form fields on a new
 * thread and store the reply's XCNF1 and XCNF2 in the shared responseCode and responseMessage
 * fields. They then return to the main thread to show the result and ask the host activity to
 * reload, so the host must be Messages_list for leave, image and attendance actions and
 * Holiday_management_rm for holidays.
 */
package welberia.salaryconnect.adapter;

import welberia.salaryconnect.constants.Main_url;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.MapsActivity;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.activities.common.Profile_image;
import welberia.salaryconnect.activities.rm.Holiday_management_rm;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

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
 * Every array passed in must hold at least as many entries as array_dst, since getCount uses its
 * length and each row reads the same index from all of them. What an array holds changes with the
 * mode: in tm_image_request rows array_total is an image link and array_reason a name, while in
 * attendance_requests rows they are the check-out latitude and longitude.
 */
public class Adapter_leave_requests extends BaseAdapter implements OnClickListener {
    /**
     * Created here only to call get_spdata, which is given the adapter's activity and a key such
     * as utype, mobile, circlename or session_id.
     */
    BaseActivity baseActivity = new BaseActivity();
    /**
     * method_approve_holiday stores the holiday's converted to-date here before its request thread
     * reads the value.
     */
    public String str_type;
    /**
     * Holds the holiday from-date converted to yyyy-MM-dd by method_approve_holiday; like
     * str_type, it is written on the main thread before the worker thread that sends it starts.
     */
    String fromDate;
    /**
     * responseCode and responseMessage are written by a request thread and read later in the
     * Runnable posted to the main looper; all three request methods share them, so they hold
     * whatever the latest reply set.
     */
    String responseCode;
    String responseMessage;
    /**
     * One progress indicator is shown when each request starts and hidden on every outcome path,
     * including the early return for a bad holiday date.
     */
    CShowProgress progress;
    /**
     * Rebuilt on each check-out map tap with one entry each; their toString form, with square
     * brackets, is what MapsActivity receives.
     */
    ArrayList<String> checkOutLatitudes = new ArrayList<>();
    ArrayList<String> checkOutLongitudes = new ArrayList<>();
    /**
     * Selects the row layout in getView. It is compared ignoring case against tm_image_request,
     * dst, attendance_requests, tm and rm; any other value leaves only the shared text fields set.
     */
    String requestType;
    /**
     * Consulted only for users whose utype is D: for them, approve and decline buttons show only
     * when this equals Pending.
     */
    public String sort_type;
    private Activity activity;
    private String[] array_dst;
    private String[] array_dstmno;
    private String[] array_id;
    private String[] array_aid;
    private String[] array_from;
    private String[] array_to;
    private String[] array_total;
    private String[] array_reason;
    private String[] array_attendancetype;
    /**
     * Static, so each new adapter replaces the inflater used by all instances; the constructor
     * sets it from the activity.
     */
    private static LayoutInflater inflater = null;

    /**
     * The arrays are kept by reference, so changes the caller makes to them appear on the next
     * getView call.
     */
    public Adapter_leave_requests(Activity a, String[] array_dst, String[] array_from, String[] array_to, String[] array_total, String[] array_reason, String[] array_id, String[] array_dstmno, String[] array_aid, String[] array_attendancetype, String requestType, String sort_type) {
        activity = a;
        this.array_dst = array_dst;
        this.array_from = array_from;
        this.array_to = array_to;
        this.array_total = array_total;
        this.array_reason = array_reason;
        this.array_id = array_id;
        this.requestType = requestType;
        this.array_dstmno = array_dstmno;
        this.array_aid = array_aid;
        this.sort_type = sort_type;
        this.array_attendancetype = array_attendancetype;
        progress = new CShowProgress();
        inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Shows a YES/NO alert whose title and message are rendered as HTML, and position names the
     * row whose arrays the chosen request reads. The message text is also the dispatch key, so the
     * wording built in getView must keep the phrases tested below.
     */
    public void dialog_for_confirmation(final String message, String title, final int position) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(Html.fromHtml(title))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(Html.fromHtml(message))
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Trace: a tm approve tap builds "Do you want to approve <u>2 days</u>
                            // leave request of <u>name</u>", which contains approve and leave
                            // request, so VerifyLeaveByTM is called with Approve. "leave
                            // cancellation request" is tested separately because it does not
                            // contain the substring leave request.
                            if (message.contains("approve")) {
                                if (message.contains("leave request") || message.contains("leave cancellation request")) {
                                    method_submit_leave(Main_url.urll+"VerifyLeaveByTM", "Approve", position,message);
                                } else {
                                    // Holiday texts come from rm rows and go to VerifyHolidayByRM
                                    // with the same Approve or Decline action.
                                    if (message.contains("holiday")) {
                                        method_approve_holiday(Main_url.urll+"VerifyHolidayByRM", "Approve", position);
                                    } else if (message.contains("approve image")) {
                                        // A utype of E sends the image verdict to
                                        // VerifyImageOfTMByRM; any other utype uses
                                        // VerifyImageByTM.
                                        if(baseActivity.get_spdata(activity,"utype").equalsIgnoreCase("E")) {
                                            method_submit_leave(Main_url.urll+"VerifyImageOfTMByRM", "Approve", position,message);
                                        }
                                        else
                                        {
                                            method_submit_leave(Main_url.urll+"VerifyImageByTM", "Approve", position,message);
                                        }
                                    } else {
                                        // The attendance text "Do you want to approve ?" matches
                                        // none of the phrases above, so it lands here and goes to
                                        // the check-out endpoint.
                                        method_submit(Main_url.urll+"ApproveAndDeclineCheckOutByTM1", "Approve", position);
                                    }
                                }


                            } else {
                                // Every text without approve reaches this branch. Decline texts
                                // follow the same phrase tests as above, while the dst text "Do
                                // you want to cancel leave ?" matches only cancel leave and is
                                // handed to Messages_list.dialog_for_cancel_leave, so that host
                                // type is required there.
                                if (message.contains("leave request") || message.contains("leave cancellation request")) {
                                    method_submit_leave(Main_url.urll+"VerifyLeaveByTM", "Decline", position,message);
                                } else if (message.contains("cancel leave")) {
                                    ((Messages_list) activity).dialog_for_cancel_leave(position);
                                } else if (message.contains("holiday")) {
                                    method_approve_holiday(Main_url.urll+"VerifyHolidayByRM", "Decline", position);
                                } else if (message.contains("decline image")) {
                                    if(baseActivity.get_spdata(activity,"utype").equalsIgnoreCase("E")) {
                                        method_submit_leave(Main_url.urll+"VerifyImageOfTMByRM", "Decline", position,message);
                                    }
                                    else
                                    {
                                        method_submit_leave(Main_url.urll+"VerifyImageByTM", "Decline", position,message);
                                    }
                                } else {
                                    // Reached by the attendance text "Do you want to decline ?".
                                    method_submit(Main_url.urll+"ApproveAndDeclineCheckOutByTM1", "Decline", position);
                                }

                            }
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // NO only closes the dialog; no request is sent.
                            dialog.cancel();
                        }

                    });
            // The divider and title views are looked up by platform identifiers after show,
            // because they exist only once the dialog is built. If the divider cannot be found,
            // the exception from the next line ends in the empty catch, and the title colour is
            // not applied either.
            Dialog dialog = builder.show();
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(dividerId);
            divider.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
            TextView title1 = (TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null));
            title1.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        } catch (Exception ex) {
        }
    }

    @Override
    public int getCount() {
        // The row count comes from array_dst alone.
        return array_dst.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than any row data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates list_item_for_leave_requests once per recycled view and keeps its children in a
     * ViewHolder tag, then fills the row for requestType. Listeners set here are replaced on each
     * call and capture the current position, so a recycled view acts on its new row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with no parent, so the layout root's own layout parameters are not applied.
            convertView = inflater.inflate(R.layout.list_item_for_leave_requests, null);
            holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
            holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
            holder.tv3 = (TextView) convertView.findViewById(R.id.tv3);
            holder.tv4 = (TextView) convertView.findViewById(R.id.tv4);
            holder.tv_dl = (TextView) convertView.findViewById(R.id.tv_dl);
            holder.approveButton = (ImageView) convertView.findViewById(R.id.iv_approve);
            holder.declineButton = (ImageView) convertView.findViewById(R.id.iv_decline);
            holder.changeImageButton = (ImageView) convertView.findViewById(R.id.iv_changeimage);
            holder.tv5 = (TextView) convertView.findViewById(R.id.tv5);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Image request rows: tv1 shows the name from array_reason, tv3 the upload date from
        // array_from, and array_total holds the image link.
        if (requestType.equalsIgnoreCase("tm_image_request")) {
            holder.tv1.setText(Html.fromHtml(array_reason[position]));
            holder.tv2.setText(Html.fromHtml("<u>Mobile</u>:   " + array_dstmno[position]));
            holder.tv3.setText(Html.fromHtml("<u>Upload date</u>:  " + array_from[position]));
            holder.tv4.setVisibility(View.INVISIBLE);
            holder.tv5.setVisibility(View.INVISIBLE);
            holder.tv_dl.setVisibility(View.INVISIBLE);
            // The literal text null and an empty string both count as no image: the buttons are
            // hidden and the default profile icon is shown, so only rows with a link can be
            // approved or declined.
            if (!(array_total[position].equalsIgnoreCase("null") || array_total[position].equalsIgnoreCase(""))) {
                // Glide loads the link into the image button, caches it on disk and shows the stub
                // drawable until the image arrives.
                Glide.with(activity).load(array_total[position])
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.stub)
                        .into(holder.changeImageButton);
                // Shown again here because a recycled row may have hidden them.
                holder.approveButton.setVisibility(View.VISIBLE);
                holder.declineButton.setVisibility(View.VISIBLE);
            } else {
                holder.approveButton.setVisibility(View.INVISIBLE);
                holder.declineButton.setVisibility(View.INVISIBLE);
                holder.changeImageButton.setImageResource(R.drawable.icon_profile);
            }
            // Tapping the image opens Profile_image, passing the link as imglink and the name as
            // heading.
            holder.changeImageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent changeUserImage = new Intent(activity, Profile_image.class);
                    changeUserImage.putExtra("imglink", array_total[position]);
                    changeUserImage.putExtra("heading", array_reason[position]);
                    activity.startActivity(changeUserImage);
                }
            });
            holder.approveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This wording contains approve image, which routes YES to an image
                    // verification endpoint.
                    dialog_for_confirmation("Do you want to approve image of " + array_reason[position] + " ?", "Alert", position);
                }
            });
            holder.declineButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This wording contains decline image, which dialog_for_confirmation routes to
                    // the same image endpoints with Decline.
                    dialog_for_confirmation("Do you want to decline image of " + array_reason[position] + " ?", "Alert", position);
                }
            });

        } else {
            // All other modes share this layout: status or name in tv1, the from and to dates, the
            // total in tv4 and the subject in tv5. The mode branches below then override some of
            // these.
            holder.changeImageButton.setVisibility(View.INVISIBLE);
            holder.tv1.setText(Html.fromHtml(array_dst[position]));
            holder.tv2.setText(Html.fromHtml("<u>From Date</u>:- " + array_from[position]));
            holder.tv3.setText(Html.fromHtml("<u>To Date</u>:- " + array_to[position]));
            holder.tv4.setText(Html.fromHtml(array_total[position]));
            holder.tv5.setText(Html.fromHtml("<u>Subject</u>:- " + array_reason[position]));

            // dst rows list the user's own requests, and array_dst holds each request's status.
            if (requestType.equalsIgnoreCase("dst")) {
                // Declined or pending rows get no buttons. Other statuses, such as Approve, can
                // offer at most a cancel through the decline button.
                if ((array_dst[position].equals("Decline")) || (array_dst[position].equals("Pending"))) {
                    holder.declineButton.setVisibility(View.INVISIBLE);
                    holder.approveButton.setVisibility(View.INVISIBLE);
                } else {
                    // Both dates use dd/MMM/yyyy. Today is formatted and parsed back so its time
                    // of day is dropped and only calendar days are compared.
                    try {
                        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MMM/yyyy");
                        String dateInString = array_to[position];
                        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter1 = new SimpleDateFormat("dd/MMM/yyyy");
                        Date date1 = formatter1.parse(dateInString);
                        Calendar cal1 = Calendar.getInstance();
                        cal1.setTime(date1);
                        String present_date = dateFormat1.format(Calendar.getInstance().getTime());
                        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MMM/yyyy");
                        Date date2 = formatter2.parse(present_date);
                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTime(date2);
                        Date toPresentDate = cal2.getTime();
                        Date xDateVal = cal1.getTime();

                        // after is strict, so a leave ending today cannot be cancelled while one
                        // ending tomorrow can, provided its type is Leave; rows of other
                        // attendance types never get the button.
                        if (xDateVal.after(toPresentDate)) {
                            if (array_attendancetype[position].equalsIgnoreCase("Leave")) {
                                holder.declineButton.setVisibility(View.VISIBLE);
                            } else {
                                holder.declineButton.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            holder.declineButton.setVisibility(View.INVISIBLE);
                        }
                    } catch (ParseException e) {
                        // An unparseable to-date leaves the decline button's visibility as the
                        // recycled view had it.
                        e.printStackTrace();
                    }
                    // Approve is never offered on the user's own list.
                    holder.approveButton.setVisibility(View.INVISIBLE);
                }
                // Status colours are green for Approve, red for Decline and dark yellow for
                // Pending; other values keep whatever colour the view had.
                if (array_dst[position].equals("Approve")) {
                    holder.tv1.setTextColor(activity.getResources().getColor(R.color.green));
                } else if (array_dst[position].equals("Decline")) {
                    holder.tv1.setTextColor(activity.getResources().getColor(R.color.red));
                } else if (array_dst[position].equals("Pending")) {
                    holder.tv1.setTextColor(activity.getResources().getColor(R.color.darkyellow));
                }
                holder.declineButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This text lacks approve and contains cancel leave, so YES hands the row
                        // to Messages_list.dialog_for_cancel_leave instead of sending a request
                        // from this adapter.
                        dialog_for_confirmation("Do you want to cancel leave ?", "Alert", position);
                    }
                });
                // An array_attendancetype of Leave marks a leave; any other value is labelled as a
                // cancellation.
                if (array_attendancetype[position].equalsIgnoreCase("Leave")) {
                    holder.tv_dl.setText("Day(s) Leave");
                } else {
                    holder.tv_dl.setText("Leave(s) Cancel");
                }
            } else if (requestType.equalsIgnoreCase("attendance_requests")) {
                // Both short texts reach ApproveAndDeclineCheckOutByTM1 through method_submit.
                holder.approveButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_for_confirmation("Do you want to approve ?", "Alert", position);
                    }
                });
                holder.declineButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_for_confirmation("Do you want to decline ?", "Alert", position);
                    }
                });
                // In this mode array_from is the date, array_to the time, and array_attendancetype
                // supplies the word before Time.
                holder.tv2.setText(Html.fromHtml("<u>Date</u>:- " + array_from[position]));
                holder.tv3.setText(Html.fromHtml("<u>" + array_attendancetype[position] + " Time</u>:- " + array_to[position]));
                // Zero width and height collapse the subject line, which this mode does not use.
                holder.tv5.getLayoutParams().height = 0;
                holder.tv5.getLayoutParams().width = 0;
                holder.tv_dl.setText("");
                holder.tv4.setText("");
                // tv4 becomes a check-out location button showing the icon_co drawable instead of
                // a total.
                holder.tv4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_co, 0, 0, 0);
                holder.tv4.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared first so the map receives only this row's point.
                        checkOutLatitudes.clear();
                        checkOutLongitudes.clear();
                        try {
                            // A row opens the map if either coordinate text is longer than three
                            // characters; otherwise a toast says no location was found. Check-in
                            // and distance coordinates are passed as 0, and the type as Single.
                            if (array_total[position].length() > 3 || array_reason[position].length() > 3) {
                                checkOutLatitudes.add(array_total[position]);
                                checkOutLongitudes.add(array_reason[position]);
                                Intent i = new Intent(activity, MapsActivity.class);
                                i.putExtra("send_cilat", "0");
                                i.putExtra("send_cilng", "0");
                                // List toString wraps the value in square brackets, and that text
                                // is what is sent as send_colat and send_colng.
                                i.putExtra("send_colat", checkOutLatitudes + "");
                                i.putExtra("send_colng", checkOutLongitudes + "");
                                i.putExtra("send_distlat", "0");
                                i.putExtra("send_distlng", "0");
                                i.putExtra("ciname", "");
                                i.putExtra("coname", "Check-Out");
                                i.putExtra("type", "Single");
                                activity.startActivity(i);
                            } else {
                                Toast.makeText(activity, "No location found", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Any failure here is shown as a toast with the exception's message
                            // text.
                            Toast.makeText(activity, e.getMessage() + "", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else if (requestType.equalsIgnoreCase("tm")) {
                // tm rows are leave and leave cancellation requests awaiting approval; both the
                // label and the question wording depend on array_attendancetype.
                if (array_attendancetype[position].equalsIgnoreCase("Leave")) {
                    holder.tv_dl.setText("Day(s) Leave");
                } else {
                    holder.tv_dl.setText("Leave(s) Cancel");
                }

                if (array_attendancetype[position].equalsIgnoreCase("Leave")) {
                    holder.approveButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The day count from array_total and the name from array_dst appear in
                            // the question, and its phrase leave request sends YES to
                            // VerifyLeaveByTM.
                            dialog_for_confirmation("Do you want to approve <u>" + array_total[position] + " days</u>" + " leave request of <u>" + array_dst[position] + "</u>", "Alert", position);
                        }
                    });
                    holder.declineButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog_for_confirmation("Do you want to decline <u>" + array_total[position] + " days</u>" + " leave request of <u>" + array_dst[position] + "</u>", "Alert", position);
                        }
                    });
                } else {
                    holder.approveButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A leave cancellation request goes to the same VerifyLeaveByTM
                            // endpoint; only the wording differs.
                            dialog_for_confirmation("Do you want to approve <u>" + array_total[position] + " days</u>" + " leave cancellation request of <u>" + array_dst[position] + "</u>", "Alert", position);
                        }
                    });
                    holder.declineButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog_for_confirmation("Do you want to decline <u>" + array_total[position] + " days</u>" + " leave cancellation request of <u>" + array_dst[position] + "</u>", "Alert", position);
                        }
                    });
                }
            } else if (requestType.equalsIgnoreCase("rm")) {
                // rm rows are holiday requests. An array_aid of 0 shows both buttons, and any
                // other value hides them.
                if (!array_aid[position].equalsIgnoreCase("0")) {
                    holder.declineButton.setVisibility(View.INVISIBLE);
                    holder.approveButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.declineButton.setVisibility(View.VISIBLE);
                    holder.approveButton.setVisibility(View.VISIBLE);
                }
                holder.tv_dl.setText("Day(s) Holiday");
                holder.approveButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The phrase holiday sends YES to method_approve_holiday.
                        dialog_for_confirmation("Do you want to approve <u>" + array_total[position] + " days</u>" + " holiday request of <u>" + array_dst[position] + "</u>", "Alert", position);
                    }
                });
                holder.declineButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_for_confirmation("Do you want to decline <u>" + array_total[position] + " days</u>" + " holiday request of <u>" + array_dst[position] + "</u>", "Alert", position);
                    }
                });
            }
            // Runs after the mode branches and can override them. For utype D, buttons show only
            // when sort_type is Pending; for other users, every mode except dst and rm has its
            // buttons hidden, while dst and rm keep what their branches set.
            if (baseActivity.get_spdata(activity, "utype").equalsIgnoreCase("D")) {
                if (sort_type.equalsIgnoreCase("Pending")) {
                    holder.declineButton.setVisibility(View.VISIBLE);
                    holder.approveButton.setVisibility(View.VISIBLE);
                } else {
                    holder.declineButton.setVisibility(View.INVISIBLE);
                    holder.approveButton.setVisibility(View.INVISIBLE);
                }
            } else if (!requestType.equalsIgnoreCase("dst") && !requestType.equalsIgnoreCase("rm")) {
                holder.declineButton.setVisibility(View.INVISIBLE);
                holder.approveButton.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }


    @Override
    public void onClick(final View v) {
    }

    private class OnItemClickListener implements OnClickListener {
        private int mPosition;

        @Override
        public void onClick(View v) {


        }
    }

    /**
     * Caches the row's child views in the convertView tag, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView tv1, tv2, tv3, tv4, tv5, tv_dl;
        ImageView approveButton, declineButton, changeImageButton;
    }

    /**
     * Converts the row's from and to dates from dd/MMM/yyyy, where the month is a short name, to
     * yyyy-MM-dd on the calling thread, then posts the holiday verdict. The worker thread reads
     * the converted values from fromDate and str_type.
     */
    public void method_approve_holiday(final String URL, final String action, final int index) {
        progress.showProgress(activity);
        try {
            String dateInString = array_from[index];
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy");
            Date date = formatter.parse(dateInString);
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
            fromDate = formatter1.format(date.getTime());

            String dateInString1 = array_to[index];
            SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MMM/yyyy");
            Date date1 = formatter2.parse(dateInString1);
            SimpleDateFormat formatter3 = new SimpleDateFormat("yyyy-MM-dd");
            str_type = formatter3.format(date1.getTime());

        } catch (Exception e) {
            // A date that fails to parse stops the method here with the progress hidden, so no
            // request is sent.
            progress.hideProgress();
            new Connection_dialog().showAlertDialog(activity, "Error", "Invalid holiday date.", false);
            return;
        }
        // Network work runs off the main thread, and results reach the UI only through the Handler
        // on the main looper.
        Thread t = new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(URL);
                    List<NameValuePair> nameValuePairs = new ArrayList<>(8);
                    // Sends as form fields the user's mobile, the action, the row's number from
                    // array_dstmno, the circle, the session key, the holiday type from
                    // array_reason and both converted dates.
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", baseActivity.get_spdata(activity, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", action));
                    nameValuePairs.add(new BasicNameValuePair("DistributorNo", array_dstmno[index]));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", baseActivity.get_spdata(activity, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(activity, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("HolidayType", array_reason[index]));
                    nameValuePairs.add(new BasicNameValuePair("FromDate", fromDate));
                    nameValuePairs.add(new BasicNameValuePair("ToDate", str_type));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    // BasicResponseHandler returns the body as a string and throws for status
                    // codes of 300 and above, which the outer catch turns into the connectivity
                    // dialog.
                    String response = httpclient.execute(httppost, responseHandler);
                    System.out.println("Response : " + response);
                    try {
                        // Wrapping the reply in brackets lets a single JSON object parse as a
                        // one-element array; if several comma-separated objects arrive, the last
                        // one's XCNF1 and XCNF2 win. A reply that is already an array becomes a
                        // nested array, so the cast to JSONObject fails and the catch reports an
                        // invalid response.
                        final JSONArray jsonArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final JSONObject object = (JSONObject) jsonArray.get(i);
                            responseCode = object.getString("XCNF1");
                            responseMessage = object.getString("XCNF2");
                        }
                    } catch (Exception e) {
                        // An empty code can never equal 0X1, so the failure dialog is always shown
                        // with this message.
                        responseCode = "";
                        responseMessage = "Invalid response from server.";
                    }
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            // 0X1 is the success code. On success, the holiday list is reloaded
                            // from GetHolidayRMWise through Holiday_management_rm, so this path
                            // needs that host.
                            if (responseCode.equalsIgnoreCase("0X1")) {
                                new Connection_dialog().showAlertDialog(activity, "Success!!", responseMessage, true);
                                ((Holiday_management_rm) activity).leave_requests(Main_url.urll+"GetHolidayRMWise");
                            } else {
                                new Connection_dialog().showAlertDialog(activity, "Oops!!", responseMessage, false);
                            }
                        }
                    });


                } catch (final Exception e) {
                    // Request or network failures show the exception message in front of the
                    // connectivity text.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            new Connection_dialog().showAlertDialog(activity, "Error", e.getMessage() + "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    // The client's connections are shut down after every attempt; the posted
                    // Runnable only reads fields, so it does not need the client.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        });
        t.start();
    }

    /**
     * Posts an attendance check-out verdict built from twelve row fields. In this mode array_total
     * and array_reason hold the check-out latitude and longitude, array_to the out time and
     * array_from the date.
     */
    public void method_submit(final String URL, final String action, final int index) {
        progress.showProgress(activity);
        Thread t = new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(URL);
                    List<NameValuePair> nameValuePairs = new ArrayList<>(12);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", baseActivity.get_spdata(activity, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("Status", action));
                    nameValuePairs.add(new BasicNameValuePair("Id", array_id[index]));
                    nameValuePairs.add(new BasicNameValuePair("EmpId", array_dstmno[index]));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", baseActivity.get_spdata(activity, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(activity, "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("AttendanceOutTime", array_to[index]));
                    nameValuePairs.add(new BasicNameValuePair("LatitudeOut", array_total[index]));
                    nameValuePairs.add(new BasicNameValuePair("LongitudeOut", array_reason[index]));
                    nameValuePairs.add(new BasicNameValuePair("AId", array_aid[index]));
                    nameValuePairs.add(new BasicNameValuePair("AttendanceType", array_attendancetype[index]));
                    nameValuePairs.add(new BasicNameValuePair("AttendanceDate", array_from[index]));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String response = httpclient.execute(httppost, responseHandler);
                    System.out.println("Response : " + response);
                    try {
                        // Uses the same bracket-wrapping parse as the other request methods, with
                        // the same last-object-wins rule.
                        final JSONArray jsonArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final JSONObject object = (JSONObject) jsonArray.get(i);
                            responseCode = object.getString("XCNF1");
                            responseMessage = object.getString("XCNF2");

                        }
                    } catch (Exception e) {
                        responseCode = "";
                        responseMessage = "Invalid response from server.";
                    }
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            // On success, the attendance list is reloaded from
                            // GetAttendanceForApprovalByTM through Messages_list.
                            if (responseCode.equalsIgnoreCase("0X1")) {
                                new Connection_dialog().showAlertDialog(activity, "Success!!", responseMessage, true);
                                ((Messages_list) activity).get_data_from_server(Main_url.urll+"GetAttendanceForApprovalByTM");

                            } else {
                                new Connection_dialog().showAlertDialog(activity, "Oops!!", responseMessage, false);
                            }
                        }
                    });


                } catch (final Exception e) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            // Unlike method_approve_holiday, the exception message is not shown
                            // here.
                            new Connection_dialog().showAlertDialog(activity, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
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
     * Posts a leave or image verdict for the row's Id. message is the confirmation text, and it
     * only decides which list is reloaded afterwards. The row's array_dstmno value is sent under
     * both DSTMobileNo and TMMobileNo.
     */
    public void method_submit_leave(final String URL, final String action, final int index,final String message) {
        progress.showProgress(activity);
         Thread t = new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(URL);
                    List<NameValuePair> nameValuePairs = new ArrayList<>(7);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", baseActivity.get_spdata(activity, "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", action));
                    nameValuePairs.add(new BasicNameValuePair("Id", array_id[index]));
                    nameValuePairs.add(new BasicNameValuePair("DSTMobileNo", array_dstmno[index]));
                    nameValuePairs.add(new BasicNameValuePair("TMMobileNo", array_dstmno[index]));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", baseActivity.get_spdata(activity, "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(activity, "session_id")));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String response = httpclient.execute(httppost, responseHandler);
                    System.out.println("Response : " + response);
                    try {
                        final JSONArray jsonArray = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final JSONObject object = (JSONObject) jsonArray.get(i);
                            responseCode = object.getString("XCNF1");
                            responseMessage = object.getString("XCNF2");

                        }
                    } catch (Exception e) {
                        responseCode = "";
                        responseMessage = "Invalid response from server.";
                    }
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            if (responseCode.equalsIgnoreCase("0X1")) {
                                new Connection_dialog().showAlertDialog(activity, "Success!!", responseMessage, true);
                                Messages_list messages_list = ((Messages_list) activity);
                                    // Image verdicts reload an image list chosen by the screen's
                                    // heading extra and by utype. A heading containing Champ image
                                    // request reloads GetImageForApprovalByTM for utype D,
                                    // GetImageForApprovalByRM for E, and nothing for any other
                                    // utype; other headings reload GetImageForApprovalOfTMByRM.
                                    if(message.contains("approve image")||message.contains("decline image")) {
                                       if(messages_list.getIntent().getStringExtra("heading").contains("Champ image request")){
                                            if(baseActivity.get_spdata(activity,"utype").equalsIgnoreCase("D")) {
                                                messages_list.get_image_request(Main_url.urll+"GetImageForApprovalByTM");
                                            }else
                                            {
                                                if(baseActivity.get_spdata(activity,"utype").equalsIgnoreCase("E")) {
                                                    messages_list.get_image_request(Main_url.urll+"GetImageForApprovalByRM");
                                                }
                                            }
                                    }else {
                                           messages_list.get_image_request(Main_url.urll+"GetImageForApprovalOfTMByRM");
                                       }
                                    }
                                else
                                {
                                     // Leave verdicts reload the leave list from
                                     // GetFosLeaveDetailsByTM.
                                     messages_list.leave_requests(Main_url.urll+"GetFosLeaveDetailsByTM");
                            }
                            } else {
                                new Connection_dialog().showAlertDialog(activity, "Oops!!", responseMessage, false);
                            }
                        }
                    });
                } catch (final Exception e) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.hideProgress();
                            new Connection_dialog().showAlertDialog(activity, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        });
        // Returns right after starting the thread, so callers see the outcome only through the
        // dialogs.
        t.start();
    }
}
