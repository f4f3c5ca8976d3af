/*
 * Pairs a Bitmap with a VerIDFace so that both travel through a single Parcel.
 */
package com.dalvinex.ver_id.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class VerIDFaceDetectionResult implements Parcelable {
    public Bitmap image;
    public VerIDFace face;

    public VerIDFaceDetectionResult(Bitmap image, VerIDFace face) {
        this.image = image;
        this.face = face;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The image is written before the face, and createFromParcel must read them in this same
        // order.
        dest.writeParcelable(image, 0);
        dest.writeParcelable(face, 0);
    }

    public static final Creator<VerIDFaceDetectionResult> CREATOR = new Creator() {
        public VerIDFaceDetectionResult createFromParcel(Parcel source) {
            Bitmap image = source.readParcelable(Bitmap.class.getClassLoader());
            // VerIDFace's creator returns null when it cannot rebuild the face, so face may be
            // null even though one was written.
            VerIDFace face = source.readParcelable(VerIDFace.class.getClassLoader());
            return new VerIDFaceDetectionResult(image, face);
        }

        public VerIDFaceDetectionResult[] newArray(int size) {
            return new VerIDFaceDetectionResult[size];
        }
    };
}
