package welberia.salaryconnect.firebase_classes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.LoginActivity;

import com.github.rtoshiro.secure.SecureSharedPreferences;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the push messages. The data key "message" holds the text; the words in it pick the
 * flag the home screens read on their next start (in the secure preferences, value = the text):
 * "Image Approved/Declined" fosimageapproved, "Leave Request" fosleaverequest for a Champ (B) and
 * distleaverequest for the others, "Attendance Request Approve/Decline" fosattendancerequest,
 * "Attendance Approval Request" distattendancerequest, "Holiday Approve/Decline"
 * distholidayapproval, "Holiday Approval" rmholidayapproval. The optional data key
 * "reqcount_image" is the count of image requests awaiting approval. Every message is also sent
 * as the local broadcast "pushNotification" (extra "message") for the screen in front, and put in
 * the notification tray; tapping it opens the app at its home screen.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "salaryconnect";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String message = data.get("message");
        if (message == null) {
            return;
        }

        String flagKey = null;
        if (message.contains("Image Approved") || message.contains("Image Declined")) {
            flagKey = "fosimageapproved";
        } else if (message.contains("Leave Request")) {
            flagKey = BaseActivity.get_spdata(this, "utype").equalsIgnoreCase("B") ? "fosleaverequest" : "distleaverequest";
        } else if (message.contains("Attendance Request Approve") || message.contains("Attendance Request Decline")) {
            flagKey = "fosattendancerequest";
        } else if (message.contains("Attendance Approval Request")) {
            flagKey = "distattendancerequest";
        } else if (message.contains("Holiday Approve") || message.contains("Holiday Decline")) {
            flagKey = "distholidayapproval";
        } else if (message.contains("Holiday Approval")) {
            flagKey = "rmholidayapproval";
        }
        SharedPreferences.Editor editor = new SecureSharedPreferences(this).edit();
        if (flagKey != null) {
            editor.putString(flagKey, message);
        }
        if (data.get("reqcount_image") != null) {
            editor.putString("reqcount_image", data.get("reqcount_image"));
        }
        editor.commit();

        Intent pushNotification = new Intent("pushNotification");
        pushNotification.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

        show_notification(message);
    }

    /**
     * A new device token: kept in the plain preference file ah_firebase under regId, which the
     * OTP screen reads, and announced with the local broadcast "registrationComplete".
     */
    @Override
    public void onNewToken(String token) {
        getSharedPreferences("ah_firebase", 0).edit().putString("regId", token).commit();
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void show_notification(String message) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ll)
                .setContentTitle("SalaryConnect")
                .setContentText(Html.fromHtml(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
