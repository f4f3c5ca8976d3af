/*
 * Shows a result screen in the guide layout: a title and text from the launching intent, a hero
 * image with a checkmark overlaid, a Done button that finishes with RESULT_OK, and an optional
 * Tips button that opens TipsActivity. The image comes either from the intent's data URI or from a
 * drawable resource id. When both a URI and an image centre point are given, the image is decoded,
 * blurred, recentred on that point and tinted on a background thread. The result is then posted
 * back to the UI thread before the checkmark is added.
 */
package com.dalvinex.ver_id.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvinex.ver_id.R;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.util.ImageUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ResultActivity extends AppCompatActivity {

    /**
     * Intent extra holding a PointF; together with a data URI it selects the background
     * blur-and-centre path.
     */
    public static final String EXTRA_IMAGE_CENTRE = "EXTRA_IMAGE_CENTRE";
    /**
     * Intent extra holding a drawable resource id, read only when the intent carries no data URI.
     */
    public static final String EXTRA_IMAGE_SRC = "EXTRA_IMAGE_SRC";
    /**
     * Boolean intent extra; when true the left button becomes a Tips button, otherwise that button
     * is hidden.
     */
    public static final String EXTRA_SHOW_TIPS = "EXTRA_SHOW_TIPS";

    /**
     * Adds a new centred checkmark view to the hero frame on every call, so two calls would stack
     * two checkmarks; each image path calls it once.
     */
    private void addCheckmark() {
        ImageView checkmarkImageView = new ImageView(this);
        checkmarkImageView.setImageResource(R.mipmap.checkmark);
        checkmarkImageView.setScaleType(ImageView.ScaleType.CENTER);
        FrameLayout.LayoutParams checkmarkLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        checkmarkImageView.setLayoutParams(checkmarkLayoutParams);
        FrameLayout hero = findViewById(R.id.hero);
        hero.addView(checkmarkImageView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_guide);
        final ImageView imageView = findViewById(R.id.imageView);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The params are copied into a new object that later branches edit; the edits only take
        // effect when the object is applied again at the end of onCreate.
        final FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(imageView.getLayoutParams());
        imageViewLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        imageViewLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        imageViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(imageViewLayoutParams);
        final Intent intent = getIntent();
        Button rightButton = findViewById(R.id.buttonRight);
        rightButton.setText(R.string.done);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResultActivity.this.setResult(RESULT_OK);
                ResultActivity.this.finish();
            }
        });
        // With a null intent only the Done button is set up, and the image view keeps whatever the
        // layout gives it.
        if (intent != null) {
            ((TextView) findViewById(R.id.text)).setText(intent.getStringExtra(Intent.EXTRA_TEXT));
            if (intent.hasExtra(Intent.EXTRA_TITLE)) {
                getSupportActionBar().setTitle(intent.getStringExtra(Intent.EXTRA_TITLE));
            }
            final Uri uri = intent.getData();
            if (uri != null) {
                final PointF imageCentre = intent.getParcelableExtra(EXTRA_IMAGE_CENTRE);
                if (imageCentre != null) {
                    // Blur, centre and tint the image off the main thread
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Opening the URI can throw FileNotFoundException, which is caught
                                // below and falls back to loading the URI straight into the view.
                                InputStream inputStream = getContentResolver().openInputStream(uri);
                                Bitmap originalBitmap;
                                try {
                                    originalBitmap = BitmapFactory.decodeStream(inputStream);
                                } finally {
                                    // The stream is closed whether or not decoding succeeded; a
                                    // failure to close is only logged.
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                final Bitmap bitmap;
                                int color = getResources().getColor(R.color.background_light);
                                // decodeStream returns null for data it cannot decode; in that
                                // case no bitmap is set, but the checkmark is still shown.
                                if (originalBitmap != null) {
                                    Bitmap blurredBitmap = VerID.shared.getPlatformUtils().applyBlurFilter(originalBitmap);
                                    bitmap = VerID.shared.getPlatformUtils().applyGrayscaleMultiply(ImageUtil.centreImageOnPoint(blurredBitmap, imageCentre), color);
                                    // The blurred intermediate is released once the centred,
                                    // tinted bitmap has been built from it.
                                    blurredBitmap.recycle();
                                } else {
                                    bitmap = null;
                                }
                                ResultActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The background work can finish after the activity is
                                        // gone, so on API 17 and later a destroyed activity skips
                                        // the UI update; older versions lack isDestroyed and
                                        // always proceed.
                                        if (Build.VERSION.SDK_INT >= 17 && ResultActivity.this.isDestroyed()) {
                                            return;
                                        }
                                        if (bitmap != null) {
                                            imageView.setImageBitmap(bitmap);
                                        }
                                        addCheckmark();
                                    }
                                });
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                // Fall back to showing the image directly from the URI
                                ResultActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageURI(uri);
                                        addCheckmark();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Without a centre point the URI is shown as is, with no blur or tint.
                    imageView.setImageURI(uri);
                    addCheckmark();
                }
            } else if (intent.hasExtra(EXTRA_IMAGE_SRC)) {
                // A missing value defaults to 0; the drawable is shown at its natural size and
                // centred, because the params switch to wrap content.
                imageView.setImageResource(intent.getIntExtra(EXTRA_IMAGE_SRC, 0));
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageViewLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                imageViewLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            }
            Button leftButton = findViewById(R.id.buttonLeft);
            if (intent.getBooleanExtra(EXTRA_SHOW_TIPS, false)) {
                leftButton.setText(R.string.tips);
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ResultActivity.this, TipsActivity.class);
                        ResultActivity.this.startActivity(intent);
                    }
                });
            } else {
                leftButton.setVisibility(View.GONE);
            }
        }
        // Applies whatever width and height the branches above left in the copied params: match
        // parent by default, or wrap content for a resource image.
        imageView.setLayoutParams(imageViewLayoutParams);
    }
}
