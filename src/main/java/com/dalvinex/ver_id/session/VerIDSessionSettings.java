package com.dalvinex.ver_id.session;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class of session settings. Settings travel to the session activity as one {@link Bundle}
 * made by {@link #toBundle()}; each subclass's CREATOR reads that bundle back.
 */
public abstract class VerIDSessionSettings implements Parcelable {

    /**
     * Lens facing of the camera to use
     */
    public enum CameraLensFacing {
        FRONT,
        BACK,
        EXTERNAL
    }

    /**
     * API secret used to load Ver-ID. Null to use the application's manifest meta-data.
     */
    public String apiSecret;
    /**
     * Legacy camera ID: 0 selects the back camera, any other non-negative ID the front camera.
     * Defaults to -1 (not set), so {@link #cameraLensFacing} decides.
     */
    public int cameraId = -1;
    /**
     * Camera to use. Defaults to the front camera.
     */
    public CameraLensFacing cameraLensFacing = CameraLensFacing.FRONT;
    /**
     * Mirror the camera preview. Defaults to false.
     */
    public boolean cameraMirroring = false;
    /**
     * Time in milliseconds after which the session expires. Defaults to 30 seconds.
     */
    public long expiryTime = 30000;
    /**
     * Number of times the user may retry a failed session. Defaults to 2.
     */
    public int maxRetryCount = 2;
    /**
     * Number of face detection results to collect. Defaults to 2.
     */
    public int numberOfResultsToCollect = 2;
    /**
     * Locale of the session's texts, or null for the app's locale
     */
    public Locale sessionLocale;
    /**
     * Show the result of the session to the user before returning it. Defaults to false.
     */
    public boolean showResult = false;
    /**
     * File to record a video of the session to, or null not to record one
     */
    public Uri videoURL;
    /**
     * Include face templates in the session result. Defaults to false.
     */
    public boolean includeFaceTemplatesInResult = false;

    public VerIDSessionSettings() {
    }

    /**
     * Reads the keys written by {@link #toBundle()}
     */
    protected VerIDSessionSettings(Bundle bundle) {
        apiSecret = bundle.getString("apiSecret");
        cameraId = bundle.getInt("cameraId", -1);
        cameraLensFacing = (CameraLensFacing) bundle.getSerializable("cameraLensFacing");
        cameraMirroring = bundle.getBoolean("cameraMirroring");
        expiryTime = bundle.getLong("expiryTime");
        maxRetryCount = bundle.getInt("maxRetryCount");
        numberOfResultsToCollect = bundle.getInt("numberOfResultsToCollect");
        sessionLocale = (Locale) bundle.getSerializable("sessionLocale");
        showResult = bundle.getBoolean("showResult");
        videoURL = bundle.getParcelable("videoURL");
        includeFaceTemplatesInResult = bundle.getBoolean("includeFaceTemplatesInResult");
    }

    /**
     * Reads the keys written by {@link #toJSON()}. Absent keys keep the defaults.
     */
    public VerIDSessionSettings(JSONObject obj) {
        cameraId = obj.optInt("cameraId", cameraId);
        if (obj.has("cameraLensFacing")) {
            cameraLensFacing = CameraLensFacing.valueOf(obj.optString("cameraLensFacing"));
        }
        cameraMirroring = obj.optBoolean("cameraMirroring", cameraMirroring);
        expiryTime = obj.optLong("expiryTime", expiryTime);
        maxRetryCount = obj.optInt("maxRetryCount", maxRetryCount);
        numberOfResultsToCollect = obj.optInt("numberOfResultsToCollect", numberOfResultsToCollect);
        if (obj.has("sessionLocale")) {
            sessionLocale = Locale.forLanguageTag(obj.optString("sessionLocale"));
        }
        showResult = obj.optBoolean("showResult", showResult);
        if (obj.has("videoURL")) {
            videoURL = Uri.parse(obj.optString("videoURL"));
        }
        includeFaceTemplatesInResult = obj.optBoolean("includeFaceTemplatesInResult", includeFaceTemplatesInResult);
    }

    protected Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("apiSecret", apiSecret);
        bundle.putInt("cameraId", cameraId);
        bundle.putSerializable("cameraLensFacing", cameraLensFacing);
        bundle.putBoolean("cameraMirroring", cameraMirroring);
        bundle.putLong("expiryTime", expiryTime);
        bundle.putInt("maxRetryCount", maxRetryCount);
        bundle.putInt("numberOfResultsToCollect", numberOfResultsToCollect);
        bundle.putSerializable("sessionLocale", sessionLocale);
        bundle.putBoolean("showResult", showResult);
        bundle.putParcelable("videoURL", videoURL);
        bundle.putBoolean("includeFaceTemplatesInResult", includeFaceTemplatesInResult);
        return bundle;
    }

    /**
     * The API secret is left out of the JSON.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("cameraId", cameraId);
        obj.put("cameraLensFacing", cameraLensFacing.name());
        obj.put("cameraMirroring", cameraMirroring);
        obj.put("expiryTime", expiryTime);
        obj.put("maxRetryCount", maxRetryCount);
        obj.put("numberOfResultsToCollect", numberOfResultsToCollect);
        if (sessionLocale != null) {
            obj.put("sessionLocale", sessionLocale.toLanguageTag());
        }
        obj.put("showResult", showResult);
        if (videoURL != null) {
            obj.put("videoURL", videoURL.toString());
        }
        obj.put("includeFaceTemplatesInResult", includeFaceTemplatesInResult);
        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(toBundle());
    }
}
