/*
 * Holds the settings for a liveness detection session: the timing of each face recording segment
 * and the set of head bearings to collect, on top of the base session settings. Each value is
 * carried three ways: in a Bundle (toBundle and the Bundle constructor used by CREATOR), in
 * org.json JSON (toJSON and the JSONObject constructor), and through the GSON coder in the
 * annotation. The keys in each reader and writer pair must match. New instances start with a copy
 * of DEFAULT_BEARINGS.
 */
package com.dalvinex.ver_id.session;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalvinex.ver_id.VerID;
import com.google.gson.annotations.JsonAdapter;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liveness detection session settings.
 *
 */
@JsonAdapter(VerIDLivenessDetectionSessionSettingsCoder.class)
public class VerIDLivenessDetectionSessionSettings extends VerIDSessionSettings {

    /**
     * The time to wait before face is registered within the segment.
     *
     * Defaults to 800ms.
     */
    public long segmentStartDelay = 800;
    /**
     * Face recording segment duration in milliseconds.
     *
     * Defaults to 3000ms.
     */
    public long segmentDuration = 3000;

    /**
     * Bearings to collect during liveness detection.
     */
    public EnumSet<VerID.Bearing> bearings = EnumSet.copyOf(DEFAULT_BEARINGS);

    /**
     * Constructor.
     */
    public VerIDLivenessDetectionSessionSettings() {
        super();
        // Liveness sessions collect two results by default, replacing the parent's value.
        numberOfResultsToCollect = 2;
    }

    protected VerIDLivenessDetectionSessionSettings(Bundle bundle) {
        super(bundle);
        segmentStartDelay = bundle.getLong("segmentStartDelay");
        segmentDuration = bundle.getLong("segmentDuration");
        // showResult falls back to false when the key is absent.
        showResult = bundle.getBoolean("showResult", false);
        bearings = (EnumSet<VerID.Bearing>) bundle.getSerializable("bearings");
    }

    public VerIDLivenessDetectionSessionSettings(JSONObject obj) {
        super(obj);
        // Missing timing keys fall back to the field defaults of 800 and 3000 ms.
        segmentStartDelay = obj.optLong("segmentStartDelay", 800);
        segmentDuration = obj.optLong("segmentDuration", 3000);
        // STRAIGHT is always in the result, whatever the JSON lists. For example, ["LEFT","RIGHT"]
        // yields STRAIGHT, LEFT and RIGHT, and a missing array yields STRAIGHT alone.
        bearings = EnumSet.of(VerID.Bearing.STRAIGHT);
        JSONArray bearingArray = obj.optJSONArray("bearings");
        if (bearingArray != null) {
            for (int i=0; i<bearingArray.length(); i++) {
                // A JSONException at one index is printed and that entry is skipped, so the later
                // entries are still read.
                try {
                    VerID.Bearing bearing = VerID.Bearing.valueOf(bearingArray.getString(i));
                    if (bearing != null) {
                        bearings.add(bearing);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected Bundle toBundle() {
        // Writes the keys the Bundle constructor reads back; bearings is stored as a Serializable
        // EnumSet.
        Bundle bundle = super.toBundle();
        bundle.putLong("segmentStartDelay", segmentStartDelay);
        bundle.putLong("segmentDuration", segmentDuration);
        bundle.putBoolean("showResult", showResult);
        bundle.putSerializable("bearings", bearings);
        return bundle;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = super.toJSON();
        obj.put("segmentStartDelay", segmentStartDelay);
        obj.put("segmentDuration", segmentDuration);
        // Bearings are written as enum names, the form the JSON constructor parses with valueOf.
        JSONArray bearingArray = new JSONArray();
        for (VerID.Bearing bearing : bearings) {
            bearingArray.put(bearing.name());
        }
        obj.put("bearings", bearingArray);
        return obj;
    }

    public static final Parcelable.Creator<VerIDLivenessDetectionSessionSettings> CREATOR = new Parcelable.Creator<VerIDLivenessDetectionSessionSettings>() {
        public VerIDLivenessDetectionSessionSettings createFromParcel(Parcel parcel) {
            Bundle bundle = parcel.readBundle();
            return new VerIDLivenessDetectionSessionSettings(bundle);
        }

        public VerIDLivenessDetectionSessionSettings[] newArray(int size) {
            return new VerIDLivenessDetectionSessionSettings[size];
        }
    };

    /**
     * Default bearings to collect
     */
    public static final EnumSet<VerID.Bearing> DEFAULT_BEARINGS = EnumSet.of(VerID.Bearing.STRAIGHT, VerID.Bearing.LEFT, VerID.Bearing.LEFT_UP, VerID.Bearing.RIGHT, VerID.Bearing.RIGHT_UP);
}
