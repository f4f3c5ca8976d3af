package com.dalvinex.ver_id.services;

import android.graphics.RectF;

import com.dalvinex.shared.Size;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.VerIDImage;
import com.dalvinex.ver_id.model.FaceDetectionResult;

/**
 * Detects and tracks the face in the session's images and guides it through the requested bearings
 */
public interface IFaceDetectionService {

    /**
     * Detect the face in the image and update the session's face detection status
     * @param image Image
     * @return Face detection result
     */
    FaceDetectionResult detectFaceInVerIDImage(VerIDImage image);

    /**
     * @return Angle in radians on screen from the given face angle to the bearing
     */
    double getAngleFromAngleToBearing(VerID.EulerAngleF angle, VerID.Bearing bearing);

    /**
     * @return Face bounds expected in an image of the given size
     */
    RectF getDefaultFaceBoundsInImageSize(Size imageSize);

    /**
     * @return Distance from the given face angle to the bearing, relative to the bearing thresholds
     */
    double getDistanceFromAngleToBearing(VerID.EulerAngleF angle, VerID.Bearing bearing);

    VerID.Bearing getRequestedBearing();

    void setRequestedBearing(VerID.Bearing bearing);
}
