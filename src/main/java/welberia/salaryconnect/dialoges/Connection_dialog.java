/*
 * Shows a modal alert with a heading, a message and a success or error icon, and the alert closes
 * when its OK button is tapped.
 */
package welberia.salaryconnect.dialoges;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import welberia.salaryconnect.R;

public class Connection_dialog {
    Context context;

    /**
     * A null success value throws on unboxing and, like any other exception here, is dropped, so
     * no dialog appears.
     */
    public void showAlertDialog(Context context,String headingg,String messagee,Boolean success){
        try{
            this.context=context;
            // Declared final so the OK listener can close this exact dialog, and each call builds
            // a new one.
            final Dialog dialog = new Dialog(this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert);
            // Clears the window's default background so only the inflated layout is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ImageView iv_alert=(ImageView)dialog.findViewById(R.id.iv_alert);
            TextView tv_heading=(TextView)dialog.findViewById(R.id.tv_heading);
            TextView tv_message=(TextView)dialog.findViewById(R.id.tv_message);
            tv_heading.setText(headingg);
            tv_message.setText(messagee);
            TextView tv_ok=(TextView)dialog.findViewById(R.id.tv_ok);
            // True selects the success icon, and false selects the error icon.
            if (success){
                iv_alert.setImageResource(R.drawable.icon_successful);
            }
            else {
                iv_alert.setImageResource(R.drawable.icon_error);
            }

            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            dialog.show();
        }catch(Exception ex){
        }

    }

}
