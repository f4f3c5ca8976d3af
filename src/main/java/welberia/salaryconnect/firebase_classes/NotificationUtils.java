package welberia.salaryconnect.firebase_classes;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Notification helpers for the push messages MyFirebaseMessagingService posts.
 */
public class NotificationUtils {

    /**
     * Removes every notification of the app from the tray; the home screens call it when they
     * come to the front.
     */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
