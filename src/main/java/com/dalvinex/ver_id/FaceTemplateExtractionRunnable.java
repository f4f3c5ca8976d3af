/*
 * Runs one face detection and template extraction job from start to end on the thread that calls
 * run, and reports each stage to a listener on the main thread. run detects the face with the
 * library's background processing and announces the detected face. It then polls the library every
 * 500 ms until a result arrives or TIMEOUT has passed since run began. Every callback is posted to
 * the main looper and reaches the listener only if it is still reachable through the weak
 * reference.
 */
package com.dalvinex.ver_id;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;

import java.lang.ref.WeakReference;

public class FaceTemplateExtractionRunnable implements Runnable {

    /**
     * Time limit in milliseconds, counted from the start of run, so detection time is included: if
     * detection takes 2 s, polling gets about 28 s.
     */
    public static final long TIMEOUT = 30000;

    public interface Listener {
        void onFaceDetected(long faceId, FBFace face);
        void onFaceDetectionFailed(Exception e);
        void onTemplateExtractionProgress(long faceId, double progress);
        void onTemplateExtracted(long faceId, FBFace face);
        void onTemplateExtractionFailed(long faceId, Exception e);
    }

    private final VerIDImage image;
    /**
     * Weak, so this job does not keep the listener alive; callbacks are silently dropped once the
     * listener is collected.
     */
    private final WeakReference<Listener> listener;
    /**
     * Null until run starts, and getElapsedTime reports 0 while it is null.
     */
    private Long startTime;

    public FaceTemplateExtractionRunnable(VerIDImage image, FaceTemplateExtractionRunnable.Listener listener) {
        this.image = image;
        this.listener = new WeakReference<>(listener);
    }

    private long getElapsedTime() {
        return startTime == null ? 0 : System.currentTimeMillis() - startTime;
    }

    private void onFaceDetected(final long faceId, final FBFace face) {
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                Listener listenerStrongRef = listener.get();
                if (listenerStrongRef != null) {
                    listenerStrongRef.onFaceDetected(faceId, face);
                }
            }
        });
    }

    private void onFaceDetectionFailed(final Exception e) {
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                Listener listenerStrongRef = listener.get();
                if (listenerStrongRef != null) {
                    listenerStrongRef.onFaceDetectionFailed(e);
                }
            }
        });
    }

    private void onTemplateExtractionFailed(final long faceId, final Exception e) {
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                Listener listenerStrongRef = listener.get();
                if (listenerStrongRef != null) {
                    listenerStrongRef.onTemplateExtractionFailed(faceId, e);
                }
            }
        });
    }

    private void onTemplateExtractionProgress(final long faceId, final double progress) {
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                Listener listenerStrongRef = listener.get();
                if (listenerStrongRef != null) {
                    listenerStrongRef.onTemplateExtractionProgress(faceId, progress);
                }
            }
        });
    }

    private void postOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Unlike the other notifiers this one is protected, so subclasses can call or override it.
     */
    protected void notifyTemplateExtracted(final long faceId, final FBFace face) {
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                Listener listenerStrongRef = listener.get();
                if (listenerStrongRef != null) {
                    listenerStrongRef.onTemplateExtracted(faceId, face);
                }
            }
        });
    }

    @Override
    public void run() {
        FBFace face;
        try {
            // Any exception from decoding or detection, including the undecodable JPEG case, is
            // wrapped and reported as a detection failure.
            startTime = System.currentTimeMillis();
            switch (image.getDataType()) {
                case GRAYSCALE:
                case BITMAP:
                    face = FaceAuthentication.detectFaceInImageUsingBackgroundProcessing(image.getGrayscaleData(), image.getWidth(), image.getHeight(), 1, false, null);
                    break;
                case JPEG:
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(image.getJpegData(), 0, image.getJpegData().length, options);
                    if (bitmap == null) {
                        throw new Exception("Unable to decode image");
                    }
                    byte[] grayscaleData = VerID.shared.getPlatformUtils().bitmapToGrayscale(bitmap, image.getExifOrientation());
                    int width;
                    int height;
                    // Quarter-turn orientations swap the decoded size: a 640×480 JPEG tagged
                    // ROTATE_270 is passed as 480×640.
                    if (image.getExifOrientation() == ExifInterface.ORIENTATION_TRANSVERSE || image.getExifOrientation() == ExifInterface.ORIENTATION_TRANSPOSE || image.getExifOrientation() == ExifInterface.ORIENTATION_ROTATE_90 || image.getExifOrientation() == ExifInterface.ORIENTATION_ROTATE_270) {
                        width = options.outHeight;
                        height = options.outWidth;
                    } else {
                        width = options.outWidth;
                        height = options.outHeight;
                    }
                    face = FaceAuthentication.detectFaceInImageUsingBackgroundProcessing(grayscaleData, width, height, 1, false, null);
                    break;
                case YUV:
                    face = FaceAuthentication.detectFaceInImageUsingBackgroundProcessing(image.getYuvImage().getYuvData(), image.getWidth(), image.getHeight(), image.getExifOrientation(), false, null);
                    break;
                default:
                    // Other data types give no face and end as "Face not detected".
                    face = null;
            }
        } catch (final Exception e) {
            onFaceDetectionFailed(new Exception(e));
            return;
        }
        if (face != null) {
            long faceId = face.getId();
            onFaceDetected(faceId, face);
            // One poll right after detection; a result here skips the wait loop entirely.
            FBFace poll = FaceAuthentication.pollBackgroundProcessingByFaceId(faceId);
            while (poll == null && getElapsedTime() < TIMEOUT) {
                try {
                    // Progress is always reported as 0, after each poll, including the poll that
                    // returns the result.
                    Thread.sleep(500);
                    poll = FaceAuthentication.pollBackgroundProcessingByFaceId(faceId);
                    onTemplateExtractionProgress(faceId, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    onTemplateExtractionFailed(faceId, new Exception(e));
                    return;
                }
            }
            // A null result here means the time limit passed; a face unsuitable for recognition
            // fails as well.
            if (poll == null) {
                onTemplateExtractionFailed(faceId, new Exception("Job timed out"));
            } else if (poll.isSuitableForRecognition()) {
                notifyTemplateExtracted(faceId, poll);
            } else {
                onTemplateExtractionFailed(faceId, new Exception("Face not suitable for recognition"));
            }
        } else {
            onFaceDetectionFailed(new Exception("Face not detected"));
        }
    }
}
