/*
 * Base class for runnable operations built on detectFace. That method converts a VerIDImage of any
 * data type into the input FaceAuthentication.detectFacesInImage takes and picks one face among
 * the detections. It releases the other faces through discardFace, and throws a
 * FaceDetectionException when the picked face is missing, unsuitable or of low quality. Subclasses
 * call detectFace from run, on whatever thread executes them, and pass the outcome to their
 * listeners.
 */
package com.dalvinex.ver_id;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.util.ILogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class VerIDOperation implements Runnable {

    public static class FaceDetectionResult {
        private FBFace face;
        private Bitmap bitmap;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public FBFace getFace() {
            return face;
        }
    }

    /**
     * Has at most one thread and an unbounded queue, so submitted tasks run one at a time in
     * submission order; a keep-alive of Long.MAX_VALUE nanoseconds keeps an idle thread alive in
     * practice.
     */
    private ThreadPoolExecutor debugImageExecutor = new ThreadPoolExecutor(0, 1,
            Long.MAX_VALUE, TimeUnit.NANOSECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * Anything posted to this handler runs on the main thread.
     */
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Prefers the first face suitable for recognition and falls back to the first face, then
     * discards every other face whose id is above -1. For faces A (unsuitable, id 3), B (suitable,
     * id 5) and C (id -1), B is returned, A is discarded and C is left alone; an empty array
     * returns null.
     */
    private FBFace getBestOfFaces(FBFace[] faces) {

        FBFace face = null;

        if (faces.length > 0) {
            for (FBFace f : faces) {
                if (f.isSuitableForRecognition()) {
                    face = f;
                    break;
                }
            }
            if (face == null) {
                face = faces[0];
            }
            for (FBFace f : faces) {
                if (f.getId() > -1 && (face == null || f.getId() != face.getId())) {
                    discardFace(f);
                }
            }
        }
        return face;
    }

    /**
     * Detect a face in the given image
     * @param image Image in which to detect a face
     * @param angled True if the face is expected to be angled
     * @return Detected face
     * @throws Exception
     */
    protected FBFace detectFace(VerIDImage image, boolean angled) throws Exception {

        if (image == null) {
            throw new NullPointerException();
        }

        FBFace[] faces = new FBFace[0];
        long t1 = System.currentTimeMillis();
        switch (image.getDataType()) {
            case YUV:
                faces = FaceAuthentication.detectFacesInImage(image.getYuvImage().getYuvData(), image.getWidth(), image.getHeight(), image.getExifOrientation(), angled);
                break;
            case JPEG:
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeByteArray(image.getJpegData(), 0, image.getJpegData().length, options);
                // If the JPEG cannot be decoded, faces stays empty and the method ends with
                // FACE_NOT_FOUND.
                if (bitmap != null) {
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
                    faces = FaceAuthentication.detectFacesInImage(grayscale, imageWidth, imageHeight, 1, angled);
                }
                break;
            case GRAYSCALE:
            case BITMAP:
                faces = FaceAuthentication.detectFacesInImage(image.getGrayscaleData(), image.getWidth(), image.getHeight(), 1, angled);
            break;
        }

        FBFace face = getBestOfFaces(faces);

        /* Throw an exception if no faces are detected, the face is not suitable for recognition or if its quality is below acceptable. */
        FaceDetectionException trackingException = null;
        String message;
        // The checks run in this order, and a rejected face is discarded before the throw. The log
        // call below runs for every outcome, with the face or with null when none was found; a
        // quality of -120 gives the message "Low quality face (-120.00)".
        if (face == null) {
            trackingException = new FaceDetectionException(FaceDetectionException.Type.FACE_NOT_FOUND, null);
            message = "Face detection: Face not detected";
        } else if (!face.isSuitableForRecognition()) {
            discardFace(face);
            trackingException = new FaceDetectionException(FaceDetectionException.Type.FACE_UNSUITABLE_FOR_RECOGNITION, face);
            message = "Face detection: Face not suitable for recognition";
        } else if (face.getFaceQuality() < -100.f) {
            discardFace(face);
            trackingException = new FaceDetectionException(FaceDetectionException.Type.FACE_LOW_QUALITY, face);
            message = String.format("Face detection: Low quality face (%.02f)", face.getFaceQuality());
        } else {
            message = String.format("Face detection: Face %s detected", new VerID.EulerAngleF(face).toBearing().toString());
        }
        VerID.shared.log(ILogger.EventType.INFO, message, image, face);
        if (trackingException != null) {
            throw trackingException;
        }

        // Only successful detections record a duration, measured from before the pixel conversion.
        VerID.shared.saveTemplateExtractionDuration(System.currentTimeMillis()-t1);
        return face;
    }

    /**
     * Ignores null and swallows any error, so releasing a face never interrupts the caller's own
     * exception or result.
     */
    protected void discardFace(FBFace face) {
        if (face != null) {
            try {
                FaceAuthentication.discardFace(face);
            } catch (Exception e) {
                /* Ignore the exception */
            }
        }
    }
}
