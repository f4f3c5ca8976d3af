/*
 * Holds the settings for a face registration session: the user ID, the bearings to register,
 * whether to append to an existing user's faces, and a liveness detection strength that decides
 * the bearings. setLivenessDetection sets the strength and rewrites bearingsToRegister, and every
 * constructor that takes a strength goes through it. Values travel in a Bundle (toBundle and the
 * private constructor used by CREATOR), in org.json JSON (toJSON and the JSONObject constructor),
 * and through the GSON coder in the annotation.
 */
package com.dalvinex.ver_id.session;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvinex.ver_id.VerID;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User registration session settings class.
 *
 */

@JsonAdapter(VerIDRegistrationSessionSettingsCoder.class)
public class VerIDRegistrationSessionSettings extends VerIDSessionSettings {

    /**
     * Bearings to collect during liveness detection.
     *
     */
    public VerID.Bearing[] bearingsToRegister = new VerID.Bearing[] {
            VerID.Bearing.STRAIGHT
    };

    /**
     * The ID of the user to register.
     */
    public String userId;

    /**
     * Indicate if faces should be appended for a previously registered user or preexisting faces should be replaced.
     *
     * Defaults to <code>true</code> (append).
     */
    public boolean appendIfUserExists = true;
    /**
     * Private; setLivenessDetection is its only setter and also resets bearingsToRegister.
     */
    private VerID.LivenessDetection livenessDetection = VerID.LivenessDetection.REGULAR;

    public VerIDRegistrationSessionSettings() {
        // Uses a null user ID and REGULAR strength, so bearingsToRegister becomes STRAIGHT alone.
        this(null, VerID.LivenessDetection.REGULAR);
    }

    private VerIDRegistrationSessionSettings(Bundle bundle) {
        super(bundle);
        // Face templates are included whatever the Bundle holds; appendIfUserExists falls back to
        // true when its key is missing.
        includeFaceTemplatesInResult = true;
        userId = bundle.getString("userId");
        // The Bundle returns the array as a Serializable Object[], so it is copied into a typed
        // Bearing array of the same length; the key must be present.
        bearingsToRegister = Arrays.copyOf((Object[])bundle.getSerializable("bearingsToRegister"), ((Object[])bundle.getSerializable("bearingsToRegister")).length, VerID.Bearing[].class);
        showResult = bundle.getBoolean("showResult");
        livenessDetection = (VerID.LivenessDetection) bundle.getSerializable("livenessDetection");
        appendIfUserExists = bundle.getBoolean("appendIfUserExists", true);
    }

    /**
     * Constructor.
     * @param livenessDetection Liveness detection strength
     */
    public VerIDRegistrationSessionSettings(@NonNull VerID.LivenessDetection livenessDetection) {
        this(null, livenessDetection);
    }

    /**
     * Constructor
     * @param userId User ID to register
     */
    public VerIDRegistrationSessionSettings(@NonNull String userId) {
        this(userId, VerID.LivenessDetection.REGULAR);
    }

    /**
     * Constructor
     * @param userId User ID to register
     * @param livenessDetection Liveness detection strength
     */
    public VerIDRegistrationSessionSettings(@Nullable String userId, @NonNull VerID.LivenessDetection livenessDetection) {
        super();
        // Registration collects three results and sets expiryTime to 60000, replacing the parent's
        // values.
        numberOfResultsToCollect = 3;
        expiryTime = 60000;
        this.userId = userId;
        includeFaceTemplatesInResult = true;
        // Runs last, so the bearings it sets are the ones the new object keeps.
        setLivenessDetection(livenessDetection);
    }

    public VerIDRegistrationSessionSettings(JSONObject obj) {
        super(obj);
        includeFaceTemplatesInResult = true;
        // Each key applies only when present, so absent keys keep the parent's or the field
        // defaults. setLivenessDetection is not called here, so bearingsToRegister comes only from
        // the JSON or stays STRAIGHT.
        if (obj.has("userId")) {
            userId = obj.optString("userId");
        }
        if (obj.has("livenessDetection")) {
            try {
                this.livenessDetection = VerID.LivenessDetection.valueOf(obj.optString("livenessDetection", VerID.LivenessDetection.REGULAR.name()));
            } catch (IllegalArgumentException e) {
                this.livenessDetection = null;
            }
            if (this.livenessDetection == null) {
                this.livenessDetection = VerID.LivenessDetection.REGULAR;
            }
        }
        if (obj.has("bearingsToRegister")) {
            JSONArray bearingArray = obj.optJSONArray("bearingsToRegister");
            ArrayList<VerID.Bearing> bearings = new ArrayList<>();
            // Unknown names are dropped, and the list replaces the default only when at least one
            // valid bearing remains. For example, ["LEFT","BAD"] gives LEFT, while ["BAD"] keeps
            // STRAIGHT.
            for (int i=0; i<bearingArray.length(); i++) {
                String bearingString = bearingArray.optString(i);
                if (bearingString != null) {
                    VerID.Bearing bearing;
                    try {
                        bearing = VerID.Bearing.valueOf(bearingString);
                    } catch (IllegalArgumentException e) {
                        bearing = null;
                    }
                    if (bearing != null) {
                        bearings.add(bearing);
                    }
                }
            }
            if (!bearings.isEmpty()) {
                this.bearingsToRegister = bearings.toArray(new VerID.Bearing[0]);
            }
        }
        if (obj.has("appendIfUserExists")) {
            // A present value that does not convert to a boolean reads as false, unlike the field
            // default of true.
            this.appendIfUserExists = obj.optBoolean("appendIfUserExists", false);
        }
    }

    @Override
    protected Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putString("userId", userId);
        bundle.putSerializable("bearingsToRegister", bearingsToRegister);
        bundle.putBoolean("showResult", showResult);
        bundle.putSerializable("livenessDetection", livenessDetection);
        bundle.putBoolean("appendIfUserExists", appendIfUserExists);
        return bundle;
    }

    /**
     * Get liveness detection strength
     * @return Liveness detection strength
     */
    public VerID.LivenessDetection getLivenessDetection() {
        return livenessDetection;
    }

    /**
     * Set liveness detection strength
     * @param livenessDetection Liveness detection strength
     */
    public void setLivenessDetection(VerID.LivenessDetection livenessDetection) {
        this.livenessDetection = livenessDetection;
        // STRICT selects six bearings; REGULAR, NONE, null or any other value gives STRAIGHT
        // alone.
        if (livenessDetection == VerID.LivenessDetection.STRICT) {
            bearingsToRegister = new VerID.Bearing[] {VerID.Bearing.STRAIGHT, VerID.Bearing.LEFT, VerID.Bearing.LEFT_UP, VerID.Bearing.UP, VerID.Bearing.RIGHT_UP, VerID.Bearing.RIGHT};
        } else {
            bearingsToRegister = new VerID.Bearing[] {VerID.Bearing.STRAIGHT};
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = super.toJSON();
        // putOpt skips a null userId, so no key is written and the JSON constructor then leaves
        // userId null.
        obj.putOpt("userId", userId);
        // Writes the strength by name so that the JSON constructor can read it back with valueOf.
        obj.put("livenessDetection", this.livenessDetection.name());
        JSONArray bearingArray = new JSONArray();
        for (VerID.Bearing bearing : bearingsToRegister) {
            bearingArray.put(bearing.name());
        }
        obj.put("bearingsToRegister", bearingArray);
        obj.put("appendIfUserExists", this.appendIfUserExists);
        return obj;
    }

    public static final Parcelable.Creator<VerIDRegistrationSessionSettings> CREATOR = new Parcelable.Creator<VerIDRegistrationSessionSettings>() {
        public VerIDRegistrationSessionSettings createFromParcel(Parcel parcel) {
            Bundle bundle = parcel.readBundle();
            return new VerIDRegistrationSessionSettings(bundle);
        }

        public VerIDRegistrationSessionSettings[] newArray(int size) {
            return new VerIDRegistrationSessionSettings[size];
        }
    };
}
