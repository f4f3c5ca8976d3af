/*
 * Runs face template extraction as background jobs of the detection library and reports the
 * outcome to listeners on the main thread. A worker thread calls extractFaceTemplateInImage, which
 * starts the job and returns a face whose ID keys every later call; the job's start time is then
 * recorded on the main thread. addListener registers interest and starts polling. pollRunnable
 * fires on a private "poll" handler thread, takes a snapshot of the listened IDs on the main
 * thread, polls the library for each ID on the shared background executor, and posts progress,
 * success or failure back to the main thread. The listener, start-time and finished-face maps are
 * read and written only on the main thread, and polling reschedules itself every 500 ms while any
 * polled job is still running.
 */
package com.dalvinex.ver_id;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.util.LongSparseArray;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;

public class FaceTemplateExtraction {

    public interface FaceTemplateExtractionListener {
        void onFaceTemplateExtractionProgress(long faceId, double progress);
        void onFaceTemplateExtracted(long faceId, FBFace face);
        void onFaceTemplateExtractionFailed(long faceId, Exception e);
    }

    /**
     * Expected job length in milliseconds, taken from the saved template extraction duration;
     * progress is only reported once this is set.
     */
    private Long expectedJobDuration;
    private Handler pollHandler;
    /**
     * Each tick hops from the poll thread to the main thread to the executor, so the listener map
     * is read only on the main thread and the library poll runs on the executor.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Snapshot of the face IDs that have listeners at this moment; IDs added later
                    // are picked up on a later tick.
                    final HashSet<Long> ids = new HashSet<>();
                    for (int i=0; i<listeners.size(); i++) {
                        ids.add(listeners.keyAt(i));
                    }
                    executeInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // If the snapshot is empty nothing is polled and finished stays true,
                            // so polling stops.
                            boolean finished = true;
                            for (long id : ids) {
                                try {
                                    FBFace face = FaceAuthentication.pollBackgroundProcessingByFaceId(id);
                                    // A null result means the job is still running; a face that is
                                    // not suitable for recognition, or a poll that throws, is
                                    // reported as a failure.
                                    if (face == null) {
                                        finished = false;
                                        onProgress(id);
                                    } else if (face.isSuitableForRecognition()) {
                                        onFinished(id, face);
                                    } else {
                                        onFailed(id);
                                    }
                                } catch (Exception e) {
                                    onFailed(id);
                                }
                            }
                            // Polling continues 500 ms later while at least one polled job is
                            // unfinished; otherwise any pending tick is dropped.
                            if (finished) {
                                pollHandler.removeCallbacks(pollRunnable);
                            } else {
                                pollHandler.postDelayed(pollRunnable, 500);
                            }
                        }
                    });
                }
            });
        }
    };
    /**
     * Listeners per face ID; an entry exists only while at least one listener waits, because
     * emptied sets are removed.
     */
    private LongSparseArray<HashSet<FaceTemplateExtractionListener>> listeners = new LongSparseArray<>();
    /**
     * Wall-clock start time per face ID, put when extraction is scheduled; its presence is what
     * lets addListener accept an ID.
     */
    private LongSparseArray<Long> jobStartTimes = new LongSparseArray<>();
    /**
     * Faces whose templates were extracted, kept so that listeners added after completion are
     * answered at once.
     */
    private LongSparseArray<FBFace> finishedFaces = new LongSparseArray<>();

    /**
     * The poll handler runs on its own thread, so ticks and their 500 ms delays do not occupy the
     * main thread.
     */
    public FaceTemplateExtraction() {
        HandlerThread handlerThread = new HandlerThread("poll");
        handlerThread.start();
        pollHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Runs the task on the shared executor from VerID. If the executor is null or shut down, the
     * task is dropped, every waiting listener gets a "Ver-ID unloaded" failure on the main thread,
     * finished faces are cleared and polling stops.
     */
    private void executeInBackground(Runnable runnable) {
        ThreadPoolExecutor backgroundExecutor = VerID.shared.getBackgroundExecutor();
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < listeners.size(); i++) {
                        long faceId = listeners.keyAt(i);
                        HashSet<FaceTemplateExtractionListener> faceTemplateExtractionListeners = listeners.valueAt(i);
                        for (Iterator<FaceTemplateExtractionListener> iter = faceTemplateExtractionListeners.iterator(); iter.hasNext(); ) {
                            FaceTemplateExtractionListener faceTemplateExtractionListener = iter.next();
                            faceTemplateExtractionListener.onFaceTemplateExtractionFailed(faceId, new Exception("Ver-ID unloaded"));
                            iter.remove();
                        }
                    }
                    listeners.clear();
                    finishedFaces.clear();;
                }
            });
            pollHandler.removeCallbacks(pollRunnable);
            return;
        }
        backgroundExecutor.execute(runnable);
    }

    /**
     * Fails and removes every listener of the face on the main thread; an ID with no listeners is
     * ignored.
     */
    private void onFailed(final long faceId) {
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listeners.get(faceId) != null) {
                    for (Iterator<FaceTemplateExtractionListener> iter = listeners.get(faceId).iterator(); iter.hasNext(); ) {
                        FaceTemplateExtractionListener faceTemplateExtractionListener = iter.next();
                        iter.remove();
                        faceTemplateExtractionListener.onFaceTemplateExtractionFailed(faceId, new Exception("Face not suitable for recognition"));
                    }
                    listeners.remove(faceId);
                }
            }
        });
    }

    /**
     * The face is stored even when no listener is waiting, so a later addListener gets it straight
     * away.
     */
    private void onFinished(final long faceId, final FBFace face) {
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishedFaces.put(faceId, face);
                if (listeners.get(faceId) != null) {
                    // The measured duration is saved through VerID and, if no expectation was
                    // known yet, the saved value becomes the expected duration for later progress
                    // reports.
                    Long jobStartTime = jobStartTimes.get(faceId);
                    if (jobStartTime != null) {
                        // Save the template extraction duration
                        long duration = System.currentTimeMillis() - jobStartTime;
                        VerID.shared.saveTemplateExtractionDuration(duration);
                        if (expectedJobDuration == null) {
                            expectedJobDuration = VerID.shared.getTemplateExtractionDuration();
                        }
                    }
                    // Each listener is taken out of the set before it is called, and the face's
                    // entry is then removed, so a listener hears of the result only once.
                    for (Iterator<FaceTemplateExtractionListener> iter = listeners.get(faceId).iterator(); iter.hasNext(); ) {
                        FaceTemplateExtractionListener faceTemplateExtractionListener = iter.next();
                        iter.remove();
                        faceTemplateExtractionListener.onFaceTemplateExtracted(faceId, face);
                    }
                    listeners.remove(faceId);
                }
            }
        });
    }

    /**
     * Reports the elapsed fraction of the expected duration; nothing is sent until both the start
     * time and the expected duration are known.
     */
    private void onProgress(final long faceId) {
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listeners.get(faceId) != null) {
                    Long jobStartTime = jobStartTimes.get(faceId);
                    if (jobStartTime != null && expectedJobDuration != null) {
                        // Clamped to 0..1: with an expected 3000 ms, 1500 ms elapsed gives 0.5 and
                        // 4500 ms gives 1.0; a negative difference gives 0.
                        double progress = Math.min(Math.max((double)(System.currentTimeMillis() - jobStartTime) / (double)((double)expectedJobDuration), 0), 1.0);
                        HashSet<FaceTemplateExtractionListener> faceTemplateExtractionListeners = listeners.get(faceId);
                        for (FaceTemplateExtractionListener faceTemplateExtractionListener : faceTemplateExtractionListeners) {
                            faceTemplateExtractionListener.onFaceTemplateExtractionProgress(faceId, progress);
                        }
                    }
                }
            }
        });
    }

    /**
     * A new main-looper Handler per call; the runnables all go into the main thread's queue.
     */
    private void postOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Drops any pending tick first, so a new tick does not wait behind a delayed one. Handler.post
     * returns false once the looper has quit, as after unload, and a fresh poll thread is then
     * created.
     */
    private void startPolling() {
        pollHandler.removeCallbacks(pollRunnable);
        if (!pollHandler.post(pollRunnable)) {
            HandlerThread handlerThread = new HandlerThread("poll");
            handlerThread.start();
            pollHandler = new Handler(handlerThread.getLooper());
            pollHandler.post(pollRunnable);
        }
    }

    /**
     * Add a listener for a face being processed
     * @param faceId The face identifier obtained from an instance of the FBFace class
     * @param listener Implementation of FaceTemplateExtractionListener
     */
    @UiThread
    public void addListener(long faceId, FaceTemplateExtractionListener listener) {
        // The start time is put on the main thread by a post made before extractFaceTemplateInImage
        // returns. A call that runs before that post is reported as not scheduled.
        if (jobStartTimes.get(faceId) == null) {
            listener.onFaceTemplateExtractionFailed(faceId, new Exception("Face not scheduled for background processing"));
            return;
        }
        // A face that already finished is delivered at once, without polling.
        if (finishedFaces.get(faceId) != null) {
            listener.onFaceTemplateExtracted(faceId, finishedFaces.get(faceId));
            return;
        }
        // Listeners are kept in a set, so adding an equal listener twice for one face registers it
        // once.
        if (listeners.get(faceId) == null) {
            listeners.put(faceId, new HashSet<FaceTemplateExtractionListener>());
        }
        listeners.get(faceId).add(listener);
        startPolling();
    }

    /**
     * Extract the face template in the provided image
     * @param verIDImage Image
     * @return Face structure with ID for background processing
     * @throws Exception If the face cannot be processed
     */
    @WorkerThread
    public FBFace extractFaceTemplateInImage(final VerIDImage verIDImage) throws Exception {
        final FBFace face;
        switch (verIDImage.getDataType()) {
            case BITMAP:
            case GRAYSCALE:
                face = FaceAuthentication.detectFaceInImageUsingBackgroundProcessing(verIDImage.getGrayscaleData(), verIDImage.getWidth(), verIDImage.getHeight(), 1, false, null);
                break;
            case JPEG:
                // The JPEG is decoded and converted to grayscale with its EXIF orientation passed
                // to the platform utils; the options record the decoded bitmap's size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeByteArray(verIDImage.getJpegData(), 0, verIDImage.getJpegData().length, options);
                if (bitmap == null) {
                    throw new Exception("Unable to decode image");
                }
                byte[] grayscaleData = VerID.shared.getPlatformUtils().bitmapToGrayscale(bitmap, verIDImage.getExifOrientation());
                int width;
                int height;
                // For the four orientations that turn the picture by a quarter, width and height
                // are swapped: a 640×480 JPEG tagged ROTATE_90 is passed as 480 wide and 640 high.
                if (verIDImage.getExifOrientation() == ExifInterface.ORIENTATION_TRANSVERSE || verIDImage.getExifOrientation() == ExifInterface.ORIENTATION_TRANSPOSE || verIDImage.getExifOrientation() == ExifInterface.ORIENTATION_ROTATE_90 || verIDImage.getExifOrientation() == ExifInterface.ORIENTATION_ROTATE_270) {
                    width = options.outHeight;
                    height = options.outWidth;
                } else {
                    width = options.outWidth;
                    height = options.outHeight;
                }
                face = FaceAuthentication.detectFaceInImageUsingBackgroundProcessing(grayscaleData, width, height, 1, false, null);
                break;
            case YUV:
                face = FaceAuthentication.detectFaceInImageUsingBackgroundProcessing(verIDImage.getYuvImage().getYuvData(), verIDImage.getWidth(), verIDImage.getHeight(), verIDImage.getExifOrientation(), false, null);
                break;
            // Any other data type gives a null result and schedules nothing.
            default:
                face = null;
        }
        if (face != null) {
            // The start time is written on the main thread, where the other maps are used;
            // addListener rejects this ID until this post has run.
            postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jobStartTimes.put(face.getId(), System.currentTimeMillis());
                }
            });
            // If the executor is unavailable, this call fails the listeners already waiting
            // instead of loading the expected duration.
            executeInBackground(new Runnable() {
                @Override
                public void run() {
                    // The duration is read in the background and then written on the main
                    // thread, with the rest of the state.
                    final Long templateExtractionDuration = VerID.shared.getTemplateExtractionDuration();
                    postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            expectedJobDuration = templateExtractionDuration;
                        }
                    });
                }
            });
        }
        return face;
    }

    /**
     * Returns null for an ID that has not finished or whose result was cleared.
     */
    @UiThread
    public FBFace getFinishedFace(long faceId) {
        return finishedFaces.get(faceId);
    }

    /**
     * Remove a face template extraction listener
     * @param faceId The face identifier obtained from an instance of the FBFace class
     * @param listener The face template extraction listener observing the processing of the face
     */
    @UiThread
    public void removeListener(long faceId, FaceTemplateExtractionListener listener) {
        if (listeners.get(faceId) != null && listeners.get(faceId).contains(listener)) {
            listeners.get(faceId).remove(listener);
            if (listeners.get(faceId).isEmpty()) {
                listeners.remove(faceId);
            }
        }
        // Polling stops once no face has a listener, even if jobs are still running; a later
        // addListener restarts it.
        if (listeners.size() == 0) {
            pollHandler.removeCallbacks(pollRunnable);
        }
    }

    /**
     * Unload the face template extraction. Any pending listeners will be notified that face template extraction is unavailable.
     */
    @UiThread
    public void unload() {
        // Each pending listener is failed. Start times are not cleared, so addListener still
        // accepts earlier IDs and then restarts polling on a new thread.
        for (int i = 0; i< listeners.size(); i++) {
            long faceId = listeners.keyAt(i);
            for (Iterator<FaceTemplateExtractionListener> iter = listeners.get(faceId).iterator(); iter.hasNext(); ) {
                FaceTemplateExtractionListener faceTemplateExtractionListener = iter.next();
                faceTemplateExtractionListener.onFaceTemplateExtractionFailed(faceId, new Exception("Face template extraction unloaded and no longer available"));
                iter.remove();
            }
        }
        listeners.clear();
        finishedFaces.clear();

        pollHandler.removeCallbacks(pollRunnable);
        // Quitting the looper ends the poll thread; startPolling detects this through the failed
        // post.
        pollHandler.getLooper().quit();
    }
}
