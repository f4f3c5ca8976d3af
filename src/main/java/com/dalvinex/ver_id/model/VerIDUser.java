/*
 * Holds a user id and that user's set of bearings, converting it to and from three forms: a JSON
 * string with bearings as enum ordinals (the string constructor and toString), a Parcel carrying
 * the same ordinals, and Gson JSON through VerIDUserCoder, which uses bearing names instead. Both
 * constructors leave bearings non-null, replacing a missing list with an empty set.
 */
package com.dalvinex.ver_id.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.VerID.Bearing;
import com.google.gson.annotations.JsonAdapter;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JsonAdapter(VerIDUserCoder.class)
public class VerIDUser implements Parcelable {

    public final static String DEFAULT_USER_ID = "default";

    private String userId;
    private EnumSet<VerID.Bearing> bearings;

    public VerIDUser(String serializedUser) throws JSONException {
        JSONObject userObj = new JSONObject(serializedUser);
        // A missing userId key gives null rather than an empty string.
        this.userId = userObj.optString("userId", null);
        JSONArray bearingsList = userObj.optJSONArray("bearings");
        this.bearings = EnumSet.noneOf(VerID.Bearing.class);
        if (bearingsList != null) {
            for (int i=0; i<bearingsList.length(); i++) {
                // Each entry is an index into Bearing.values(), so [0, 2] adds the first and third
                // constants; a non-integer entry throws JSONException and an index past the last
                // constant throws ArrayIndexOutOfBoundsException.
                Bearing bearing = VerID.Bearing.values()[bearingsList.getInt(i)];
                bearings.add(bearing);
            }
        }
    }

    public VerIDUser(String userId, EnumSet<VerID.Bearing> bearings) {
        this.userId = userId;
        this.bearings = bearings;
        if (bearings == null) {
            this.bearings = EnumSet.noneOf(VerID.Bearing.class);
        }
    }

    public int describeContents() {
        return 0;
    }

    public EnumSet<VerID.Bearing> getBearingSet() {
        return bearings;
    }

    /**
     * Returns the internal set itself, so changes made by the caller also change this user.
     */
    public EnumSet<VerID.Bearing> getBearings() { return bearings; }

    public String getUserId() {
        return this.userId;
    }

    public String toString() {
        // Returned unchanged if building the JSON throws.
        String retVal = "{}";
        try {
            JSONObject object = new JSONObject();
            object.put("userId", this.userId);
            if (bearings != null) {
                JSONArray bearingsList = new JSONArray();
                for (VerID.Bearing bearing : bearings) {
                    // Ordinals are written so that the string constructor can read this output
                    // back; reordering the Bearing constants changes what stored strings mean.
                    bearingsList.put(bearing.ordinal());
                }
                object.put("bearings", bearingsList);
            }
            retVal = object.toString();
        } catch (JSONException e) {
        }
        return retVal;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        int[] bearingsInts;
        if (bearings != null) {
            bearingsInts = new int[bearings.size()];
            int i=0;
            for (Bearing bearing : bearings) {
                bearingsInts[i] = bearing.ordinal();
                i++;
            }
        } else {
            bearingsInts = new int[0];
        }
        // The count goes first so the reader knows whether an array follows and what size to
        // allocate for it; nothing more is written for an empty set.
        dest.writeInt(bearingsInts.length);
        if (bearingsInts.length > 0) {
            dest.writeIntArray(bearingsInts);
        }
    }

    public static final Creator<VerIDUser> CREATOR = new Creator() {
        public VerIDUser createFromParcel(Parcel source) {
            String userId = source.readString();
            int bearingsInt = source.readInt();
            EnumSet<Bearing> bearings = EnumSet.noneOf(Bearing.class);
            if (bearingsInt > 0) {
                int[] bearingsArray = new int[bearingsInt];
                source.readIntArray(bearingsArray);
                for (int bearingInt : bearingsArray) {
                    Bearing bearing = Bearing.values()[bearingInt];
                    bearings.add(bearing);
                }
            }
            return new VerIDUser(userId, bearings);
        }

        public VerIDUser[] newArray(int size) {
            return new VerIDUser[size];
        }
    };
}
