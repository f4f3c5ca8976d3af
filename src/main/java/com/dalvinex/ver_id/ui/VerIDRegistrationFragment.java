/*
 * Shows a row of thumbnails of the faces captured so far during a registration session, drawn over
 * the camera overlay of the base fragment. onCreateView inflates the overlay and adds one empty
 * image slot per result to collect. onFaceDetectionResult then loads the face images saved for the
 * requested bearing, crops each to its face bounds, scales it to the slot size, mirrors it when
 * needed and places it in a slot, dimming the slots that are still empty. The requestedBearing
 * field carries state between updates so thumbnails are only rebuilt when the bearing changes or
 * the face is aligned. onCreateView must run before any detection result arrives, because the
 * update reads facesLayout.
 */
package com.dalvinex.ver_id.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvinex.ver_id.R;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.FaceDetectionResult;
import com.dalvinex.ver_id.model.VerIDFace;
import com.dalvinex.ver_id.session.FaceDetectionStatus;
import com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionResult;
import com.dalvinex.ver_id.session.VerIDSessionSettings;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class VerIDRegistrationFragment extends VerIDFragment<VerIDRegistrationSessionSettings> {

    /**
     * Bearing seen in the previous update, or null before the first one; compared against each new
     * result to decide whether to redraw.
     */
    VerID.Bearing requestedBearing;
    LinearLayout facesLayout;

    /**
     * Passing a null theme means no theme entry is put in the arguments.
     */
    public static VerIDRegistrationFragment newInstance(@NonNull VerIDRegistrationSessionSettings settings) {
        return newInstance(settings, null);
    }

    /**
     * Settings and theme go into the argument bundle under fixed keys, so they are restored with
     * the fragment; the theme key is only written when a theme is given.
     */
    public static VerIDRegistrationFragment newInstance(@NonNull VerIDRegistrationSessionSettings settings, @Nullable VerIDTheme theme) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("settings", settings);
        if (theme != null) {
            bundle.putParcelable("com.dalvinex.ver_id.EXTRA_THEME", theme);
        }
        VerIDRegistrationFragment fragment = new VerIDRegistrationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Attached directly to the base fragment's overlay container, so the lookup below searches
        // that container.
        inflater.inflate(R.layout.detected_faces_view, getViewOverlays(), true);
        facesLayout = (LinearLayout)getViewOverlays().findViewById(R.id.detectedFacesLayout);
        // These params are attached before the 32 dp bottom margin is set, but the view keeps this
        // same object, so the margin still applies at the next layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(facesLayout.getLayoutParams());
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        facesLayout.setLayoutParams(layoutParams);
        layoutParams.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        // One 51×64 dp slot per result to collect; every slot except the last gets a 16 dp right
        // margin, so three slots have two gaps.
        for (int i=0; i<getSettings().numberOfResultsToCollect; i++) {
            ImageView imageView = new ImageView(view.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()));
            if (1+i != getSettings().numberOfResultsToCollect) {
                rlp.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            }
            facesLayout.addView(imageView, rlp);
        }
        return view;
    }

    @Override
    protected void onFaceDetectionResult(VerIDSessionResult result, FaceDetectionResult detectionResult) {
        // Skips the update once the session is neither WAITING nor PROCESSING, or when the bearing
        // is unchanged and the face is not aligned; a redraw happens on the first update, on a
        // bearing change, or when the status is FACE_ALIGNED.
        if ((result.outcome != VerIDSessionResult.Outcome.WAITING && result.outcome != VerIDSessionResult.Outcome.PROCESSING) || (requestedBearing != null && requestedBearing == detectionResult.requestedBearing && detectionResult.status != FaceDetectionStatus.FACE_ALIGNED)) {
            return;
        }
        requestedBearing = detectionResult.requestedBearing;
        ArrayList<Bitmap> faceImages = new ArrayList<>();
        Set<Map.Entry<VerIDFace,Uri>> entrySet = result.getFaceImages(requestedBearing).entrySet();
        Point scaleTo = null;
        // The first slot's current size is the scaling target; with no slots, the crops keep their
        // own size.
        if (facesLayout.getChildCount() > 0) {
            scaleTo = new Point(facesLayout.getChildAt(0).getWidth(), facesLayout.getChildAt(0).getHeight());
        }
        for (Map.Entry<VerIDFace,Uri> entry : entrySet) {
            // Images that fail to decode are skipped, so later images move into earlier slots and
            // fewer slots may be filled.
            Bitmap faceImage = BitmapFactory.decodeFile(entry.getValue().getPath());
            if (faceImage != null) {
                Rect rect = new Rect();
                // The float face bounds are rounded and clamped to the decoded image, so the crop
                // stays inside the bitmap.
                entry.getKey().getBounds().round(rect);
                // Make sure the bounds are in the face image dimensions
                rect.bottom = Math.min(rect.bottom, faceImage.getHeight());
                rect.top = Math.max(rect.top, 0);
                rect.right = Math.min(rect.right, faceImage.getWidth());
                rect.left = Math.max(rect.left, 0);
                Bitmap croppedImage = Bitmap.createBitmap(faceImage, rect.left, rect.top, rect.width(), rect.height());
                if (scaleTo != null) {
                    int width = 0;
                    int height = 0;
                    double aspectRatioOfView = (double)scaleTo.x/(double)scaleTo.y;
                    double aspectRatioOfBitmap = (double)croppedImage.getWidth()/(double)croppedImage.getHeight();
                    // Scales so the image covers the slot while keeping its aspect ratio: a 51×64
                    // slot (ratio 0.80) and a 100×150 crop (ratio 0.67) give width 51 and height
                    // 51/0.67 ≈ 76.
                    if (aspectRatioOfView > aspectRatioOfBitmap) {
                        width = scaleTo.x;
                        height = (int)((double)scaleTo.x / aspectRatioOfBitmap);
                    } else {
                        height = scaleTo.y;
                        width = (int)((double)scaleTo.y * aspectRatioOfBitmap);
                    }
                    croppedImage = Bitmap.createScaledBitmap(croppedImage, width, height, true);
                }
                faceImages.add(croppedImage);
            }
        }
        // Stops as soon as a slot index has no child view.
        for (int i=0; i<getSettings().numberOfResultsToCollect; i++) {
            ImageView imageView = (ImageView)facesLayout.getChildAt(i);
            if (imageView == null) {
                return;
            }
            if (i < faceImages.size()) {
                imageView.setAlpha(1.0f);
                // Flips horizontally when exactly one of "front lens" and cameraMirroring is true,
                // e.g. a front lens with mirroring off, or a back lens with mirroring on.
                boolean mirror = getSettings().cameraLensFacing == VerIDSessionSettings.CameraLensFacing.FRONT;
                if (getSettings().cameraMirroring ^ mirror) {
                    Matrix mirrorImageMatrix = new Matrix();
                    mirrorImageMatrix.setScale(-1, 1);
                    Bitmap mirroredFaceImage = Bitmap.createBitmap(faceImages.get(i), 0, 0, faceImages.get(i).getWidth(), faceImages.get(i).getHeight(), mirrorImageMatrix, false);
                    faceImages.set(i, mirroredFaceImage);
                }
                RoundedBitmapDrawable roundedFaceImage = RoundedBitmapDrawableFactory.create(getResources(), faceImages.get(i));
                // Rounded to a 12 dp corner radius; the drawable is built from the possibly
                // mirrored bitmap.
                roundedFaceImage.setCornerRadius((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
                imageView.setImageDrawable(roundedFaceImage);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                // Unfilled slots show a half-transparent white placeholder, cropped to fill the
                // slot.
                imageView.setAlpha(0.5f);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.rounded_corner_white));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }
}
