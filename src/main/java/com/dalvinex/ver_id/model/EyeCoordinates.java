/*
 * Holds the positions of the left and right eyes and gives the point midway between them. An
 * instance is built from two points, from a VerIDFace, or from a Parcel. The Parcel form is four
 * floats in the order left.x, left.y, right.x, right.y, and writeToParcel and the Parcel
 * constructor must keep that order.
 */
package com.dalvinex.ver_id.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Eye coordinates
 */
public class EyeCoordinates implements Parcelable {

    public final PointF left;
    public final PointF right;

    /**
     * Initialise eye coordinates
     *
     * @param left Left eye coordinates
     * @param right Right eye coordinates
     */
    public EyeCoordinates(PointF left, PointF right) {
        // The given PointF objects are stored without copying, so later changes to them show
        // through here.
        this.left = left;
        this.right = right;
    }

    protected EyeCoordinates(Parcel in) {
        float[] coords = new float[4];
        // The array size must match the four floats written by writeToParcel.
        in.readFloatArray(coords);
        left = new PointF(coords[0], coords[1]);
        right = new PointF(coords[2], coords[3]);
    }

    public EyeCoordinates(VerIDFace face) {
        // Index 0 is taken as the left eye and index 1 as the right, so the face must supply at
        // least two points.
        left = face.getEyeCoordinates()[0];
        right = face.getEyeCoordinates()[1];
    }

    /**
     * Get the centre between the eyes
     *
     * @return Coordinates of the centre between the eyes
     */
    public PointF getCentre() {
        // Takes the midpoint. For example, left (10, 20) and right (30, 24) give (20, 22).
        return new PointF(left.x + (right.x - left.x) / 2.0f, left.y + (right.y - left.y) / 2.0f);
    }

    public static final Creator<EyeCoordinates> CREATOR = new Creator<EyeCoordinates>() {
        @Override
        public EyeCoordinates createFromParcel(Parcel in) {
            return new EyeCoordinates(in);
        }

        @Override
        public EyeCoordinates[] newArray(int size) {
            return new EyeCoordinates[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(new float[]{left.x, left.y, right.x, right.y});
    }
}
