/*
 * Shows a help-desk contact dialog with two phone numbers and two email addresses as underlined
 * text. Tapping a number opens the dialer with it filled in. Tapping an address opens a chooser to
 * compose an email to it. The dialog cannot be cancelled by back or outside touches, so the cross
 * is its only exit, and that exit also stores helpdesk_icon as "white".
 */
package welberia.salaryconnect.dialoges;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;

public class Helpdesk_dialog {

    Context context;
    Dialog dialog;
    BaseActivity baseActivity = new BaseActivity();

    public void show_dialog_method(Context mcontext) {
        try {
            context = mcontext;
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_for_contact_us);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            ImageView cross = (ImageView) dialog.findViewById(R.id.cross);

            cross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored value is written before the dialog closes, so it is saved even
                    // though nothing else runs afterwards.
                    baseActivity.add_spdata(context, "helpdesk_icon", "white");
                    dialog.cancel();
                }
            });
            TextView number1 = (TextView) dialog.findViewById(R.id.tv_number1);
            TextView number2 = (TextView) dialog.findViewById(R.id.tv_number2);

            // Html.fromHtml only adds the underline, so getText later returns the plain number.
            number1.setText(Html.fromHtml("<u>+91 5550100000</u>"));
            number2.setText(Html.fromHtml("<u>+91 5550100000</u>"));

            number1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // The tel: URI is built from the text as displayed. ACTION_DIAL only fills in
                    // the dialer and does not place the call.
                    intent.setData(Uri.parse("tel:" + number1.getText().toString()));
                    context.startActivity(intent);
                }
            });

            number2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + number2.getText().toString()));
                    context.startActivity(intent);
                }
            });

            TextView email1 = (TextView) dialog.findViewById(R.id.tv_email1);
            TextView email2 = (TextView) dialog.findViewById(R.id.tv_email2);

            email1.setText(Html.fromHtml("<u>support@helpdesk.example</u>"));
            email2.setText(Html.fromHtml("<u>escalation@helpdesk.example</u>"));

            email1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i = new Intent(Intent.ACTION_SEND);
                    // This MIME type narrows the chooser to apps that handle email.
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{email1.getText().toString()});
                    try {
                        // With no matching app, ActivityNotFoundException is caught and a toast is
                        // shown instead.
                        context.startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }

                }
            });

            email2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{email2.getText().toString()});
                    try {
                        context.startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Back presses and outside touches are ignored, leaving the cross as the only way to
            // close.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
        }

    }
}
