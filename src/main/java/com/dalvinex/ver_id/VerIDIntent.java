package com.dalvinex.ver_id;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcelable;

import com.dalvinex.ver_id.model.EyeCoordinates;
import com.dalvinex.ver_id.model.VerIDFaceDetectionResult;
import com.dalvinex.ver_id.session.VerIDSessionResult;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Ver-ID session intent
 */
@Deprecated
public class VerIDIntent extends Intent {

    public static final String EXTRA_USER_ID = "userId";
    /**
     * Same key as EXTRA_USER_ID, so both constants refer to the same extra.
     */
    public static final String EXTRA_USER_IDS = "userId";
    public static final String EXTRA_DETECTED_EYE_COORDINATES = "detectedEyeCoordinates";
    public static final String EXTRA_DETECTED_FACE_RECTS = "detectedFaceRects";
    public static final String EXTRA_FACE_DETECTION_RESULTS = "faceDetectionResults";
    public static final String EXTRA_FACE_IMAGE_FILE_NAMES = "faceImageFileNames";
    public static final String EXTRA_FACE_IMAGE_COUNT = "faceImageCount";

    public VerIDIntent() {
    }

    /**
     * @param intent Intent to cast to a Ver-ID intent
     */
    public VerIDIntent(Intent intent) {
        super(intent);
    }

    /**
     * Get detected eye coordinates from a Ver-ID intent
     * @return Detected eye coordinates or an empty array
     */
    public EyeCoordinates[] getDetectedEyeCoordinates() {
        // Returns an empty array, never null, when the extra is absent.
        if (hasExtra(VerIDIntent.EXTRA_DETECTED_EYE_COORDINATES)) {
            ArrayList<EyeCoordinates> faceCoordsList = getParcelableArrayListExtra(VerIDIntent.EXTRA_DETECTED_EYE_COORDINATES);
            return faceCoordsList.toArray(new EyeCoordinates[faceCoordsList.size()]);
        }
        return new EyeCoordinates[0];
    }

    /**
     * Get detected face rect list from a Ver-ID intent
     * @return Detected face rects or an empty array
     */
    public Rect[] getDetectedFaceRects() {
        if (hasExtra(VerIDIntent.EXTRA_DETECTED_FACE_RECTS)) {
            ArrayList<Rect> faceRectList = getParcelableArrayListExtra(VerIDIntent.EXTRA_DETECTED_FACE_RECTS);
            return faceRectList.toArray(new Rect[faceRectList.size()]);
        }
        return new Rect[0];
    }

    /**
     * Get face detection results from an intent
     * @return Face detection results or an empty array if no results are available
     */
    @Deprecated
    public VerIDFaceDetectionResult[] getFaceDetectionResults() {
        VerIDFaceDetectionResult[] results;
        if (hasExtra(EXTRA_FACE_DETECTION_RESULTS)) {
            // The class loader has to be set so that library Parcelable classes can be
            // unmarshalled from the extras.
            setExtrasClassLoader(getClass().getClassLoader());
            Parcelable[] parcelables = getParcelableArrayExtra(EXTRA_FACE_DETECTION_RESULTS);
            // The runtime type of the array is Parcelable[], so it is copied into a typed array
            // instead of being cast.
            results = Arrays.copyOf(parcelables, parcelables.length, VerIDFaceDetectionResult[].class);
        } else {
            results = new VerIDFaceDetectionResult[0];
        }
        return results;
    }

    /**
     * Get the face image file names
     * @return An array of face image file names or an empty array if none are available
     */
    @Deprecated
    public String[] getFaceImageFileNames() {
        String[] fileNames;
        if (hasExtra(EXTRA_FACE_IMAGE_FILE_NAMES)) {
            fileNames = getStringArrayExtra(EXTRA_FACE_IMAGE_FILE_NAMES);
            // The key can be present with a null value. Callers still get an empty array.
            if (fileNames == null) {
                fileNames = new String[0];
            }
        } else {
            fileNames = new String[0];
        }
        return fileNames;
    }

    /**
     * Get the image URIs from the intent's clip data
     * @return An array of the face image URIs
     */
    @SuppressLint("NewApi")
    public Uri[] getImageUris() {
        // Collects URIs from the clip data items in item order.
        if (getClipData() != null && getClipData().getItemCount() > 0) {
            ArrayList<Uri> uriList = new ArrayList<>();
            for (int i = 0; i < getClipData().getItemCount(); i++) {
                uriList.add(getClipData().getItemAt(i).getUri());
            }
            return uriList.toArray(new Uri[0]);
        }
        return new Uri[0];
    }

    /**
     * Get the session result of an intent
     * @return Session result
     */
    public VerIDSessionResult getSessionResult() {
        // Uses a fully qualified key, not one of the short EXTRA_ constants.
        if (hasExtra("com.dalvinex.ver_id.EXTRA_SESSION_RESULT")) {
            try {
                setExtrasClassLoader(getClass().getClassLoader());
                return (VerIDSessionResult)getParcelableExtra("com.dalvinex.ver_id.EXTRA_SESSION_RESULT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A missing or unreadable result gives an UNKNOWN_FAILURE result stamped with the current
        // time, never null.
        return new VerIDSessionResult(System.currentTimeMillis(), VerIDSessionResult.Outcome.UNKNOWN_FAILURE);
    }
}
