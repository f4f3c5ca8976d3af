/*
 * Input face for detection, made of an id, an eye distance and an eye-center point. It is
 * Parcelable, with fields written and read in the order id, distance, x, y. FaceDetection builds
 * these from Android FaceDetector results with id -1.
 */
package com.dalvinex.detreclib.detection;

import android.os.Parcel;
import android.os.Parcelable;

public class InFace implements Parcelable {
    public float center_eye_x;
    public float center_eye_y;
    public float eye_distance;
    public long face_id;
    public static final Creator<InFace> CREATOR;
    static {
        CREATOR = new Creator<InFace>() {
            @Override
            public InFace createFromParcel(Parcel in) {
                return new InFace(in);
            }

            @Override
            public InFace[] newArray(int size) {
                return new InFace[size];
            }
        };
    }
    /**
     * Takes eye_distance before the center coordinates, unlike the field declaration order;
     * passing center x second would set the distance instead.
     */
    public InFace(long face_id, float eye_distance, float center_eye_x, float center_eye_y) {
        this.face_id = face_id;
        this.eye_distance = eye_distance;
        this.center_eye_x = center_eye_x;
        this.center_eye_y = center_eye_y;
    }
    /**
     * Must read a long and then three floats in writeToParcel's order, because Parcel values carry
     * no names.
     */
    private InFace(Parcel parcel) {
        this.face_id = parcel.readLong();
        this.eye_distance = parcel.readFloat();
        this.center_eye_x = parcel.readFloat();
        this.center_eye_y = parcel.readFloat();
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.face_id);
        dest.writeFloat(this.eye_distance);
        dest.writeFloat(this.center_eye_x);
        dest.writeFloat(this.center_eye_y);
    }
}
