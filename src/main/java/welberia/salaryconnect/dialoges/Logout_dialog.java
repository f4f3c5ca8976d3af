/*
 * Shows a YES/NO alert in the given context. YES wipes the SecureSharedPreferences store and
 * starts LoginActivity on a new task while clearing the old one, so Back cannot return to
 * signed-in screens. NO just cancels the alert.
 */
package welberia.salaryconnect.dialoges;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import welberia.salaryconnect.activities.common.LoginActivity;

import com.github.rtoshiro.secure.SecureSharedPreferences;

/**
 * Asks before logging out. YES clears the stored session and opens login on a fresh task, the
 * same way an expired session does.
 */
public class Logout_dialog {

    public void dialog_for_logout(final Context context) {
        // Any exception while building or showing the alert is swallowed, so the call then does
        // nothing.
        try {
            new AlertDialog.Builder(context)
                    .setTitle("Logout")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Do you want to logout ?")
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new SecureSharedPreferences(context).edit().clear().commit();
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // NEW_TASK is needed for CLEAR_TASK to take effect, and it also lets a
                            // non-activity context start the activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .show();
        } catch (Exception e) {
        }
    }
}
