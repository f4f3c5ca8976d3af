/*
 * Runs a fixed sequence. onCreate starts a Ver-ID registration session for the stored mobile.
 * onActivityResult checks the outcome and turns the first captured face image into a Base64 JPEG.
 * UploadImageTask posts it on a background thread, with the progress indicator shown just before
 * the task starts and hidden in onPostExecute. Every failure goes through show_failure, whose "Try
 * again" starts a new registration and whose "Cancel" closes this screen.
 */
package welberia.salaryconnect.face_recognition;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.Toast;

import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.fos.Home_fos;
import welberia.salaryconnect.utils.CShowProgress;

import com.dalvinex.ver_id.VerIDIntent;
import com.dalvinex.ver_id.VerIDRegistrationIntent;
import com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Face enrolment before a Champ's first attendance: registers the signed-in mobile's face, sends
 * the face picture to the server for the TL's approval (UpdateDSTImage), records the mobile under
 * "mno" in the plain preference file "temp_data" and returns to Home_fos. A failure is shown with
 * the choice to try again.
 */
public class IntroActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches before handling the registration result.
     */
    private static final int REGISTRATION = 1;
    CShowProgress progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progress = new CShowProgress();
        // Only on first creation; a recreated activity waits for the result of the session already
        // started instead of opening a second one.
        if (savedInstanceState == null) {
            start_registration();
        }
    }

    private void start_registration() {
        // The registration is keyed by the signed-in mobile from BaseActivity's stored data.
        VerIDRegistrationSessionSettings settings = new VerIDRegistrationSessionSettings(BaseActivity.get_spdata(this, "mobile"));
        startActivityForResult(new VerIDRegistrationIntent(this, settings), REGISTRATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REGISTRATION) {
            return;
        }
        // Backing out of the session gives a non-OK code or no data; both are reported as
        // cancelled.
        if (resultCode != RESULT_OK || data == null) {
            show_failure("Oops!!", "Face registration was cancelled.");
            return;
        }
        VerIDSessionResult result = new VerIDIntent(data).getSessionResult();
        if (!result.isPositive()) {
            show_failure("Oops!!", "Face registration failed (" + result.outcome + "). Please try again.");
            return;
        }
        // Only the first image is uploaded; any others are ignored.
        Uri[] imageUris = result.getImageUris();
        String encodedImage;
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(imageUris[0]);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality 50 keeps the upload small; Base64.DEFAULT also inserts line breaks
            // every 76 characters.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            show_failure("Oops!!", "The face picture could not be read. Please try again.");
            return;
        } finally {
            // The stream is closed whether or not decoding worked, and an error on close is
            // ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        progress.showProgress(this);
        new UploadImageTask(encodedImage).execute();
    }

    private void show_failure(String heading, String message) {
        new AlertDialog.Builder(this)
                .setTitle(heading)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens a new registration session, whose result comes back through
                        // onActivityResult again.
                        start_registration();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Posts the face picture (Base64 JPEG) as the Champ's image awaiting approval.
     */
    class UploadImageTask extends AsyncTask<Void, Void, String> {
        private String encodedImage;
        /**
         * Both stay null if the request or parsing fails, which onPostExecute reports as a
         * connectivity error.
         */
        private String statusCode, statusMessage;

        UploadImageTask(String encodedImage) {
            this.encodedImage = encodedImage;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Starts from LoadingActivity's signed-in form fields and adds the image; post
                // returns the parsed reply object.
                List<NameValuePair> nameValuePairs = LoadingActivity.signed_in_form(IntroActivity.this);
                nameValuePairs.add(new BasicNameValuePair("ImagePath", encodedImage));
                JSONObject c = LoadingActivity.post("UpdateDSTImage", nameValuePairs);
                statusCode = c.getString("XCNF1");
                statusMessage = c.getString("XCNF2");
            } catch (Exception e) {
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(String code) {
            progress.hideProgress();
            if (code == null) {
                show_failure("Error", "We can not detect any internet connectivity. Please check your internet connection and try again.");
            } else if (code.equalsIgnoreCase("0X1")) {
                // commit writes the value before Home_fos starts; mode 0 is MODE_PRIVATE.
                getSharedPreferences("temp_data", 0).edit().putString("mno", BaseActivity.get_spdata(IntroActivity.this, "mobile")).commit();
                Toast.makeText(IntroActivity.this, statusMessage, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(IntroActivity.this, Home_fos.class);
                // Clearing the task removes this screen and everything below it, so Back from
                // Home_fos cannot return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                show_failure("Oops!!", statusMessage);
            }
        }
    }
}
