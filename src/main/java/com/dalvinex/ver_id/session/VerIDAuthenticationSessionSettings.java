/*
 * Holds the settings of a face authentication session: the user ID, a liveness detection strength
 * and the anti-spoofing methods derived from it, on top of the liveness detection settings it
 * extends. setLivenessDetection ties these together by setting the anti-spoofing methods and
 * bearings from the strength, and the two-argument constructor calls it. The settings move between
 * components in two ways: as a Bundle inside a Parcel (toBundle and CREATOR), and as JSON (toJSON,
 * the JSONObject constructor and the GSON coder named in the annotation).
 */
package com.dalvinex.ver_id.session;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.dalvinex.ver_id.VerID;
import com.google.gson.annotations.JsonAdapter;

import java.util.Arrays;
import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User authentication session settings class.
 *
 */
@JsonAdapter(VerIDAuthenticationSessionSettingsCoder.class)
public class VerIDAuthenticationSessionSettings extends VerIDLivenessDetectionSessionSettings {

    /**
     * ID of the user to authenticate.
     */
    public String userId = "default";
    /**
     * Anti-spoofing methods to apply.
     *
     * Defaults to no methods
     */
    public VerID.AntiSpoofingMethod[] antiSpoofingMethods = new VerID.AntiSpoofingMethod[0];
    /**
     * Private; setLivenessDetection is its only setter, and that setter also rewrites
     * antiSpoofingMethods and bearings.
     */
    private VerID.LivenessDetection livenessDetection = VerID.LivenessDetection.REGULAR;

    /**
     * Constructor.
     */
    public VerIDAuthenticationSessionSettings() {
        super();
        // Authentication results carry face templates by default. This constructor does not call
        // setLivenessDetection, so livenessDetection is REGULAR while antiSpoofingMethods keeps
        // its empty default.
        includeFaceTemplatesInResult = true;
    }

    private VerIDAuthenticationSessionSettings(Bundle bundle) {
        super(bundle);
        userId = bundle.getString("userId");
        segmentStartDelay = bundle.getLong("segmentStartDelay");
        segmentDuration  = bundle.getLong("segmentDuration");
        // The Bundle returns the array as a Serializable Object[], so it is copied into a typed
        // AntiSpoofingMethod array of the same length; the key must be present, as toBundle writes
        // it.
        antiSpoofingMethods = Arrays.copyOf((Object[])bundle.getSerializable("antiSpoofingMethods"), ((Object[])bundle.getSerializable("antiSpoofingMethods")).length, VerID.AntiSpoofingMethod[].class);
        showResult = bundle.getBoolean("showResult");
        livenessDetection = (VerID.LivenessDetection) bundle.getSerializable("livenessDetection");
        bearings = (EnumSet<VerID.Bearing>) bundle.getSerializable("bearings");
    }

    /**
     * Constructor.
     * @param userId User to authenticate
     */
    public VerIDAuthenticationSessionSettings(@NonNull String userId) {
        // Delegates with REGULAR, so the setter sets anti-spoofing to BEARING and bearings to a
        // copy of the defaults.
        this(userId, VerID.LivenessDetection.REGULAR);
    }

    /**
     * Constructor
     * @param userId User to authenticate
     * @param livenessDetection Liveness detection strength
     */
    public VerIDAuthenticationSessionSettings(@NonNull String userId, @NonNull VerID.LivenessDetection livenessDetection) {
        super();
        this.userId = userId;
        this.livenessDetection = livenessDetection;
        includeFaceTemplatesInResult = true;
        // Runs after the field assignments and derives antiSpoofingMethods and bearings from the
        // strength; for example, NONE gives no methods and STRAIGHT only.
        setLivenessDetection(livenessDetection);
    }

    public VerIDAuthenticationSessionSettings(JSONObject obj) throws JSONException {
        super(obj);
        // getString throws JSONException when userId is missing, so that key is required; a
        // missing livenessDetection falls back to REGULAR.
        userId = obj.getString("userId");
        livenessDetection = VerID.LivenessDetection.valueOf(obj.optString("livenessDetection", VerID.LivenessDetection.REGULAR.name()));
        includeFaceTemplatesInResult = true;
        // Only the anti-spoofing methods are derived here; bearings keep what the parent
        // constructor read from the JSON.
        if (livenessDetection != VerID.LivenessDetection.NONE) {
            antiSpoofingMethods = new VerID.AntiSpoofingMethod[] {VerID.AntiSpoofingMethod.BEARING};
        }
    }

    @Override
    protected Bundle toBundle() {
        // Extends the parent's Bundle; each key here must match what the private Bundle
        // constructor reads.
        Bundle bundle = super.toBundle();
        bundle.putString("userId", userId);
        bundle.putLong("segmentStartDelay", segmentStartDelay);
        bundle.putLong("segmentDuration", segmentDuration);
        bundle.putSerializable("antiSpoofingMethods", antiSpoofingMethods);
        bundle.putSerializable("livenessDetection", livenessDetection);
        bundle.putSerializable("bearings", bearings);
        return bundle;
    }

    /**
     * Get liveness detection strength
     * @return Liveness detection strength
     */
    public VerID.LivenessDetection getLivenessDetection() { return livenessDetection; }

    /**
     * Set liveness detection strength
     * @param livenessDetection Liveness detection strength
     */
    public void setLivenessDetection(VerID.LivenessDetection livenessDetection) {
        this.livenessDetection = livenessDetection;
        // STRICT and REGULAR both select BEARING anti-spoofing and a fresh copy of
        // DEFAULT_BEARINGS, so later edits to bearings leave the shared static set alone. Any
        // other value, including NONE or null, clears the methods and keeps only STRAIGHT.
        if (livenessDetection == VerID.LivenessDetection.STRICT || livenessDetection == VerID.LivenessDetection.REGULAR) {
            antiSpoofingMethods = new VerID.AntiSpoofingMethod[]{VerID.AntiSpoofingMethod.BEARING};
            bearings = EnumSet.copyOf(DEFAULT_BEARINGS);
        } else {
            antiSpoofingMethods = new VerID.AntiSpoofingMethod[0];
            bearings = EnumSet.of(VerID.Bearing.STRAIGHT);
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Adds userId and the strength to the parent's JSON; the anti-spoofing methods are not
        // written, since the readers derive them from the strength.
        JSONObject obj = super.toJSON();
        obj.put("userId", userId);
        obj.put("livenessDetection", livenessDetection);
        return obj;
    }

    public static final Parcelable.Creator<VerIDAuthenticationSessionSettings> CREATOR = new Parcelable.Creator<VerIDAuthenticationSessionSettings>() {
        public VerIDAuthenticationSessionSettings createFromParcel(Parcel parcel) {
            // Rebuilds the settings from the Bundle keys that toBundle writes.
            Bundle bundle = parcel.readBundle();
            return new VerIDAuthenticationSessionSettings(bundle);
        }

        public VerIDAuthenticationSessionSettings[] newArray(int size) {
            return new VerIDAuthenticationSessionSettings[size];
        }
    };
}
