/*
 * Runs the tracker on one image and reports through a two-method listener: a found face goes to
 * onFaceTracked, anything else to onFaceTrackingFailed. The image's data type decides how pixels
 * reach FaceAuthentication.trackFaceInImage, and every path ends in a single null check. A missing
 * face, an undecodable JPEG or a thrown error therefore all land in the same catch, which logs the
 * elapsed time and notifies failure.
 */
package com.dalvinex.ver_id;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.util.ILogger;

public class VerIDFaceTrackingOperation extends VerIDOperation {

    VerIDImage image;
    Listener listener;

    public interface Listener {

        void onFaceTracked(FBFace face, VerIDImage image);

        void onFaceTrackingFailed(Exception exception, VerIDImage image);
    }

    /**
     * Create a face tracking operation.
     * @param image Image in which to track a face
     * @param listener Listener for the tracking event
     */
    public VerIDFaceTrackingOperation(VerIDImage image, Listener listener) {
        this.image = image;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Start time shared by both log messages, which report the milliseconds elapsed since this
        // point on success and on failure.
        long t1 = System.currentTimeMillis();
        try {
            FBFace face = null;
            switch (image.getDataType()) {
                case YUV:
                    face = FaceAuthentication.trackFaceInImage(image.getYuvImage().getYuvData(), image.getWidth(), image.getHeight(), image.getExifOrientation(), null);
                    break;
                case JPEG:
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(image.getJpegData(), 0, image.getJpegData().length, options);
                    if (bitmap != null) {
                        // Orientation 1 is passed to the tracker below, so the grayscale buffer is
                        // treated as upright and its size must match that layout; a stored 640 by
                        // 480 JPEG with orientation 6 is passed as 480 by 640.
                        byte[] grayscale = VerID.shared.getPlatformUtils().bitmapToGrayscale(bitmap, image.getExifOrientation());
                        int imageWidth;
                        int imageHeight;
                        // EXIF orientations 5 to 8 swap the width and height
                        if (image.getExifOrientation() == 7 || image.getExifOrientation() == 5 ||
                                image.getExifOrientation() == 6 || image.getExifOrientation() == 8) {
                            imageWidth = options.outHeight;
                            imageHeight = options.outWidth;
                        } else {
                            imageWidth = options.outWidth;
                            imageHeight = options.outHeight;
                        }
                        face = FaceAuthentication.trackFaceInImage(grayscale, imageWidth, imageHeight, 1, null);
                    }
                    break;
                case GRAYSCALE:
                case BITMAP:
                    face = FaceAuthentication.trackFaceInImage(image.getGrayscaleData(), image.getWidth(), image.getHeight(), 1, null);
                    break;
            }
            if (face == null) {
                // A null face, including one left null because the JPEG failed to decode, becomes
                // FACE_NOT_FOUND so it reaches the failure callback below.
                throw new FaceDetectionException(FaceDetectionException.Type.FACE_NOT_FOUND, null);
            }
            VerID.shared.log(ILogger.EventType.INFO, String.format("Face tracking: Face %s found in %d ms", new VerID.EulerAngleF(face).toBearing().toString(), System.currentTimeMillis() - t1), image, face);
            if (listener != null) {
                // An exception thrown by onFaceTracked is also caught below and reported through
                // onFaceTrackingFailed.
                listener.onFaceTracked(face, image);
            }
        } catch (Exception e) {
            VerID.shared.log(ILogger.EventType.INFO, String.format("Face tracking: Face not found in %d ms", System.currentTimeMillis() - t1), image, null);
            if (listener != null) {
                listener.onFaceTrackingFailed(e, image);
            }
        }
    }
}
