/*
 * Face contract implemented by FBFace: bounds, center, feature points, rotation, id and status
 * checks, Parcelable so faces can be written to a Parcel.
 */
package com.dalvinex.detreclib.detection;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcelable;

public interface IFace extends Parcelable {
    RectF getBounds();
    PointF getCenterOfFace();
    PointF[] getEyeCoordinates();
    long getId();
    PointF getMouth();
    PointF getNose();
    FBFace.Rotation getRotation();
    boolean hasExtractedTemplate();
    boolean isBackgroundProcessing();
    boolean isDiscardable();
    boolean isSuitableForRecognition();
}
