/*
 * Shows one image full screen in a zoomable view under a collapsing toolbar, and lets the user
 * save it to external storage or share it. The caller passes the toolbar title in the "heading"
 * extra and the image address in "imglink". Glide loads that address into profileImage, and every
 * later action reads the bitmap back out of that view. The download and share menu items both cast
 * the view's current drawable to BitmapDrawable, so they depend on the view holding a bitmap when
 * they are chosen. onPause and onResume set the slide transitions used when leaving and returning.
 */
package welberia.salaryconnect.activities.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import welberia.salaryconnect.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.theappguruz.imagezoom.ImageViewTouch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class Profile_image extends AppCompatActivity {

    CollapsingToolbarLayout collapsingToolbar;
    ImageViewTouch profileImage;
    ProgressDialog progressDialog;
    ImageView backgroundImage;
    RelativeLayout footerLayout;
    BaseActivity baseHelper = new BaseActivity();

    private static final String urlNavHeaderBg = "http://images.example/header.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppThemeeee);
        setContentView(R.layout.activity_profile_image);
        backgroundImage = findViewById(R.id.iv_bg);
        profileImage = findViewById(R.id.iv_profileimage);
        footerLayout = findViewById(R.id.rl_footer);

        // For download image

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait while downloading....");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("heading"));

        // Only a non-empty "imglink" is loaded; with an empty one the view keeps what the layout
        // gives it and zoom_image is not run.
        if(! getIntent().getStringExtra("imglink").equalsIgnoreCase("")) {
            // asBitmap makes Glide deliver a Bitmap, so the view is set from a bitmap, which the
            // save and share casts rely on. DiskCacheStrategy.ALL keeps the fetched data on disk,
            // so reopening the same link need not fetch it again. The stub drawable shows until
            // loading completes.
            Glide.with(this).load(getIntent().getStringExtra("imglink")).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.stub).into(profileImage);
            // Hands the view's current bitmap back to the ImageViewTouch view through
            // setImageBitmapReset, so its zoom state starts over for that bitmap.
            zoom_image();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Home returns true at once so the Up arrow acts like Back; download and share run their
        // action and then still fall through to the superclass result.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_download) {
            save_image_to_memory();
        }

        if (id == R.id.action_share) {
            share_image();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The slide-up pair is set while this screen goes into the background, and the slide-down
        // pair in onResume when it comes back.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    public void save_image_to_memory() {

        // The footer stays visible for the duration of the write and is hidden again on both the
        // success path and the failure path.
        footerLayout.setVisibility(View.VISIBLE);

        // The bitmap is taken straight from the view, so what is saved is exactly what is on
        // screen.
        Bitmap bitmap=((BitmapDrawable)profileImage.getDrawable()).getBitmap();

        // Create time filename
        Calendar calendar = Calendar.getInstance();
        int second = calendar.get(Calendar.SECOND);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // The file name is this millisecond count followed by "society_download.JPEG"; for
        // example, a count of 1234 gives "1234society_download.JPEG".
        String time_string  = ""+ calendar.getTimeInMillis();

        // Files go straight into the root of external storage, and the path already ends with a
        // separator.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator.toString();

        try {

            File file = new File(path,time_string+"society_download.JPEG");

            FileOutputStream fOut = new FileOutputStream(file);
            try {
                // Quality 100 is the highest JPEG setting. The finally block closes the stream
                // even when compress or flush throws, and that exception still reaches the outer
                // catch.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
            footerLayout.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(),"Saved to Gallery",Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            footerLayout.setVisibility(View.INVISIBLE);
            // Any failure, such as a missing storage permission, is shown as its raw message; the
            // empty-string prefix turns a null message into the text "null".
            Toast.makeText(getApplicationContext(),""+e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    public void share_image(){

        Bitmap bitmap=((BitmapDrawable)profileImage.getDrawable()).getBitmap();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage writes the bitmap into the shared media store and returns the new entry's
        // content URI as a string, or null when the insert fails. That URI is what the receiving
        // app reads, since EXTRA_STREAM expects a Uri.
        String imagePath = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Title", null);
        if (imagePath == null) {
            Toast.makeText(getApplicationContext(),"Unable to share image",Toast.LENGTH_SHORT).show();
            return;
        }
        share.putExtra(Intent.EXTRA_STREAM,Uri.parse(imagePath));
        // createChooser asks the user to pick the target app each time instead of using a default.
        startActivity(Intent.createChooser(share, "Select"));

    }

    public void zoom_image(){

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        Bitmap bitmap=((BitmapDrawable)profileImage.getDrawable()).getBitmap();
        if(options.outWidth > 3000 || options.outHeight > 2000){
            options.inSampleSize = 4;
        } else if(options.outWidth > 2000 || options.outHeight > 1500) {
            options.inSampleSize = 3;
        } else if(options.outWidth > 1000 || options.outHeight > 1000) {
            options.inSampleSize = 2;
        }
        options.inJustDecodeBounds = false;

        profileImage.setImageBitmapReset(bitmap, 0, true);

    }

}
