/*
 * Shows a dialog whose only content is the paraka drawable, loaded by Glide into the image view.
 * The window has no title, a transparent background and an undimmed backdrop. No close handler is
 * set, so closing is left to the dialog's default cancel behaviour.
 */
package welberia.salaryconnect.dialoges;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

public class Dialog_paraka {
    Context context;
    String title = "";
    String message = "";
    BaseActivity baseActivity = new BaseActivity();
    Dialog dialog;

    public void dialog_paraka(Context context) {
        try {
            this.context = context;
            dialog = new Dialog(this.context, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_parak);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            ImageView iv = (ImageView) dialog.findViewById(R.id.iv_paraka);

            // Wrapping the view in this target lets Glide play the drawable if it is animated,
            // instead of showing a single frame.
            GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(iv);
            Glide.with(this.context)
                    .load(R.drawable.paraka).into(imageViewTarget);
            dialog.show();

            // A dim amount of 0 leaves the screen behind undimmed even with FLAG_DIM_BEHIND set.
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.00f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } catch (Exception e) {
        }

    }
}
