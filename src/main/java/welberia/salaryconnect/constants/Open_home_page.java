/*
 * Routes the user to a start screen based on values read through BaseActivity.get_spdata. A
 * profile status other than "Y" sends the user to Profile. Otherwise the stored utype picks one of
 * six home activities. Every launch starts a fresh task that replaces the current one, and any
 * exception is dropped silently, so a failure simply leaves the user where they are.
 */
package welberia.salaryconnect.constants;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.Profile;
import welberia.salaryconnect.activities.distributor.Home_distributor;
import welberia.salaryconnect.activities.fos.Home_fos;
import welberia.salaryconnect.activities.ho.Home_ho;
import welberia.salaryconnect.activities.rm.Home_rm;
import welberia.salaryconnect.activities.tm.Home_tm;
import welberia.salaryconnect.activities.zm.Home_zm;

public class Open_home_page {
    /**
     * Used here only to call get_spdata with the context passed to open_home_page.
     */
    BaseActivity baseActivity=new BaseActivity();
    Context context;

    public final void open_home_page(Context context){
        try {
            this.context=context;
            // The status match is case sensitive, so a stored "y" counts as an incomplete profile
            // and leads to Profile.
            if (baseActivity.get_spdata(this.context,"profile_status").equals("Y")) {
                // The utype checks ignore case, so "b" and "B" both open Home_fos, and the stored
                // value is read again for each branch tested.
                if (baseActivity.get_spdata(this.context,"utype").equalsIgnoreCase("B")) {
                    Intent i = new Intent(this.context, Home_fos.class);
                    // CLEAR_TASK with NEW_TASK removes the existing back stack, so Back from the
                    // home screen leaves the app instead of returning to the screen that called
                    // this.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(i);
                } else if (baseActivity.get_spdata(this.context,"utype").equalsIgnoreCase("C")) {
                    Intent i = new Intent(this.context, Home_distributor.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(i);
                } else if (baseActivity.get_spdata(this.context,"utype").equalsIgnoreCase("D")) {
                    Intent i = new Intent(this.context, Home_tm.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(i);
                } else if (baseActivity.get_spdata(this.context,"utype").equalsIgnoreCase("E")) {
                    Intent i = new Intent(this.context, Home_rm.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(i);
                } else if (baseActivity.get_spdata(this.context,"utype").equalsIgnoreCase("F")) {
                    Intent i = new Intent(this.context, Home_zm.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(i);
                } else if (baseActivity.get_spdata(this.context,"utype").equalsIgnoreCase("G")) {
                    Intent i = new Intent(this.context, Home_ho.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(i);
                }
                else {
                    // Any other utype, including an empty one, only shows this toast and opens no
                    // screen.
                    Toast.makeText(context,"Coming Soon...",Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // Uses the same fresh-task launch as the home screens, so Back cannot return to
                // earlier screens.
                Intent i = new Intent(this.context, Profile.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(i);
            }
        }catch (Exception e){
        }
    }

}
