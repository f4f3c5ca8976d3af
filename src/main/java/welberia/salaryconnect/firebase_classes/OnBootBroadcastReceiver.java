/*
 * Starts MyFirebaseMessagingService on any broadcast it receives, using an intent whose action
 * string is kept but whose target component is set directly by setClass.
 */
package welberia.salaryconnect.firebase_classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootBroadcastReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent serviceIntent=new Intent("welberia.smartapartmentmanager.smartapartmentmanager.firebase_classes.FirebaseMessagingReceiveService");
        serviceIntent.setClass(context,MyFirebaseMessagingService.class);
        context.startService(serviceIntent);
    }
}
