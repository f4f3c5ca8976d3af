package welberia.salaryconnect.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Shared busy indicator: a spinner in a borderless dialog that Back and outside taps cannot close.
 * One instance shows at most one dialog; hideProgress closes it.
 */
public class CShowProgress {

    Dialog dialog;

    public void showProgress(Context context) {
        try {
            hideProgress();
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(new ProgressBar(context));
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Dialog.dismiss may be called from any thread; it is posted to the dialog's own thread.
     */
    public void hideProgress() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }
}
