/*
 * Runs a face check for the stored mobile number, then posts one form to the web service and hands
 * the outcome back to its caller. onCreate starts the verification. onActivityResult builds the
 * form with signed_in_form, reads the location for attendance, shows the spinner and starts
 * SubmitTask. SubmitTask does the network work off the main thread; for attendance it first calls
 * checked_in_today to choose between check-in and check-out, and it sends the form through post.
 * Every ending, including cancellation and errors, goes through send_result, which closes the
 * activity.
 */
package welberia.salaryconnect.face_recognition;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.connection.GPSTracker;
import welberia.salaryconnect.constants.Main_url;
import welberia.salaryconnect.utils.CShowProgress;

import com.dalvinex.ver_id.VerIDAuthenticationIntent;
import com.dalvinex.ver_id.VerIDIntent;
import com.dalvinex.ver_id.session.VerIDAuthenticationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionResult;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Verifies the signed-in Champ's face, then sends what the caller asked for (extra "type"):
 * "attendance" checks in, or checks out when the server has today's check-in, at the current
 * location; "Leave" requests leave and "Cancel Leave" asks to cancel leave "lid", both with
 * StartDate, EndDate and Reason. The result goes back to the caller as the extras "heading"
 * ("Success!!" on success) and "message".
 */
public class LoadingActivity extends AppCompatActivity {

    /**
     * Request code of the face verification; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int AUTHENTICATION = 1;
    CShowProgress progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progress = new CShowProgress();
        // The verification starts only on a first start. After recreation, the verification
        // already running delivers its result to onActivityResult, and starting it again would
        // open a second session.
        if (savedInstanceState == null) {
            // The stored mobile number is given to the verification session; the same value is
            // later sent as MobileNo and, for the attendance lookup, as EmployeeId.
            VerIDAuthenticationSessionSettings settings = new VerIDAuthenticationSessionSettings(BaseActivity.get_spdata(this, "mobile"));
            startActivityForResult(new VerIDAuthenticationIntent(this, settings), AUTHENTICATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != AUTHENTICATION) {
            return;
        }
        // A missing data intent is handled like a cancel, so the session result is read only from
        // a real reply.
        if (resultCode != RESULT_OK || data == null) {
            send_result("Oops!!", "Face verification was cancelled.");
            return;
        }
        VerIDSessionResult result = new VerIDIntent(data).getSessionResult();
        if (!result.isPositive()) {
            send_result("Oops!!", "Face not verified (" + result.outcome + "). Please try again.");
            return;
        }

        List<NameValuePair> nameValuePairs = signed_in_form(this);
        String method;
        if (getIntent().getStringExtra("type").equalsIgnoreCase("attendance")) {
            GPSTracker gps = new GPSTracker(this);
            // A reading of exactly 0 on both axes is taken as no fix, and the flow ends before any
            // request is sent.
            if (gps.getLatitude() == 0 && gps.getLongitude() == 0) {
                send_result("Oops!!", "Location Not Found , Try Again or Check Location Settings. If your location is on, please wait and retry or cancel and reopen app");
                return;
            }
            // Kept in fields because SubmitTask adds them only after it knows whether this is a
            // check-in or a check-out.
            latitude = gps.getLatitude() + "";
            longitude = gps.getLongitude() + "";
            method = "attendance";
        } else {
            // Leave forms carry the leave id from lid and the caller's type as LeaveType; every
            // type other than attendance is sent to InsertLeave.
            nameValuePairs.add(new BasicNameValuePair("Id", getIntent().getStringExtra("lid")));
            nameValuePairs.add(new BasicNameValuePair("StartDate", getIntent().getStringExtra("StartDate")));
            nameValuePairs.add(new BasicNameValuePair("EndDate", getIntent().getStringExtra("EndDate")));
            nameValuePairs.add(new BasicNameValuePair("Reason", getIntent().getStringExtra("Reason")));
            nameValuePairs.add(new BasicNameValuePair("LeaveType", getIntent().getStringExtra("type")));
            method = "InsertLeave";
        }
        // onPostExecute hides the spinner before the result is sent.
        progress.showProgress(this);
        new SubmitTask(method, nameValuePairs).execute();
    }

    /**
     * Written on the main thread before SubmitTask starts, and read from its background thread.
     */
    String latitude, longitude;

    /**
     * Asks the server for today's attendance of the signed-in Champ: true when a check-in is
     * recorded, so the next attendance is the check-out.
     */
    private boolean checked_in_today() throws Exception {
        // Today's date in the device's default time zone is used as both ends of the range, so the
        // reply covers one day.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        List<NameValuePair> nameValuePairs = signed_in_form(this);
        nameValuePairs.add(new BasicNameValuePair("EmployeeId", BaseActivity.get_spdata(this, "mobile")));
        nameValuePairs.add(new BasicNameValuePair("AttendanceFrom", today));
        nameValuePairs.add(new BasicNameValuePair("AttendanceTo", today));
        JSONObject reply = post("GetAttendanceByDateRange", nameValuePairs);
        // Any code other than 0X1 counts as no check-in today, so the next attendance is a
        // check-in.
        if (!reply.getString("XCNF1").equalsIgnoreCase("0X1")) {
            return false;
        }
        // Only the first record is read. Example: an Attendance_Time of 09:12 gives true and a
        // check-out; an empty string or the text null gives false and a check-in.
        String inTime = reply.getJSONArray("dstlists").getJSONObject(0).getString("Attendance_Time");
        return !inTime.equals("") && !inTime.equalsIgnoreCase("null");
    }

    /** The signed-in user's MobileNo, s_key and CircleName, which every form here starts with. */
    static List<NameValuePair> signed_in_form(Context context) {
        // Capacity 8 fits the largest form built here: these 3 fields plus the 5 leave fields.
        // Attendance adds 2 fields and the lookup adds 3.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
        nameValuePairs.add(new BasicNameValuePair("MobileNo", BaseActivity.get_spdata(context, "mobile")));
        nameValuePairs.add(new BasicNameValuePair("s_key", BaseActivity.get_spdata(context, "session_id")));
        nameValuePairs.add(new BasicNameValuePair("CircleName", BaseActivity.get_spdata(context, "circlename")));
        return nameValuePairs;
    }

    /** Posts the form to the web method and gives its reply. */
    static JSONObject post(String method, List<NameValuePair> nameValuePairs) throws Exception {
        // The web method name is appended directly to the base address in Main_url.urll.
        HttpPost httppost = new HttpPost(Main_url.urll + method);
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            // BasicResponseHandler returns the body for a 2xx status and throws
            // HttpResponseException, which is an IOException, for other statuses. A body that is
            // not a JSON object throws JSONException.
            return new JSONObject(client.execute(httppost, new BasicResponseHandler()));
        } finally {
            // Runs on both success and failure and releases the connections of the client, which
            // is created anew for each call.
            client.getConnectionManager().shutdown();
        }
    }

    private void send_result(String heading, String message) {
        Intent intent = new Intent();
        intent.putExtra("heading", heading);
        intent.putExtra("message", message);
        // RESULT_OK is set for failures too; the caller tells outcomes apart by the heading.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Posts the form to the web method ("attendance": check-in or check-out, as today's record
     * says) and reports its XCNF1/XCNF2 reply.
     */
    class SubmitTask extends AsyncTask<Void, Void, String> {
        /**
         * Starts as attendance or InsertLeave; doInBackground replaces attendance with the
         * concrete check-in or check-out method.
         */
        private String method;
        private List<NameValuePair> nameValuePairs;
        /**
         * statusCode stays null when an IOException ends the request, and onPostExecute reports
         * that as no connectivity.
         */
        private String statusCode, statusMessage;

        SubmitTask(String method, List<NameValuePair> nameValuePairs) {
            this.method = method;
            this.nameValuePairs = nameValuePairs;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                if (method.equals("attendance")) {
                    boolean checkOut = checked_in_today();
                    // The lookup runs here, off the main thread. A check-out sends the coordinates
                    // as LatitudeOut and LongitudeOut, a check-in as Latitude and Longitude.
                    method = checkOut ? "CheckOutFosAttendance" : "CheckInFosAttendance";
                    nameValuePairs.add(new BasicNameValuePair(checkOut ? "LatitudeOut" : "Latitude", latitude));
                    nameValuePairs.add(new BasicNameValuePair(checkOut ? "LongitudeOut" : "Longitude", longitude));
                }
                JSONObject c = post(method, nameValuePairs);
                statusCode = c.getString("XCNF1");
                statusMessage = c.getString("XCNF2");
            } catch (Exception e) {
                // IOExceptions, including non-2xx HTTP replies, leave statusCode null. Other
                // failures, such as a missing XCNF1 key or bad JSON, set an empty code, so the
                // message with the exception text is shown.
                if (!(e instanceof IOException)) {
                    statusCode = "";
                    statusMessage = "Something went wrong, please try again. (" + e.getMessage() + ")";
                }
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(String code) {
            progress.hideProgress();
            // Runs on the main thread. The code picks the heading: Error for null, Success!! for
            // 0X1 in any case, otherwise Oops!! with the server's XCNF2 text.
            if (code == null) {
                send_result("Error", "We can not detect any internet connectivity. Please check your internet connection and try again.");
            } else if (code.equalsIgnoreCase("0X1")) {
                send_result("Success!!", statusMessage);
            } else {
                send_result("Oops!!", statusMessage);
            }
        }
    }
}
