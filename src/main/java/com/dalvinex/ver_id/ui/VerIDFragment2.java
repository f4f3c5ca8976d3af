/*
 * Runs a Camera2 face session inside a fragment and reports the outcome to a weakly held delegate.
 * The camera view callbacks give the layout size, from which setCameraPreviewSizeFromLayout picks
 * and fits a preview size. The next size callback makes connectCameraOutputs build the preview,
 * ImageReader and optional MediaRecorder outputs and call startSession. The ImageReader listener
 * turns each frame's first plane into a rotated, cropped greyscale VerIDImage kept in
 * currentImage. A face detection thread takes that image, runs detection and evaluation services
 * made from factories chosen in onAttach, and posts each result to the main thread. There the code
 * draws overlays, shows retry dialogs or calls endSession, which runs only once until the next
 * startSession.
 */
package com.dalvinex.ver_id.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinex.shared.ui.TransformableConstraintLayout;
import com.dalvinex.shared.ui.TransformableRelativeLayout;
import com.dalvinex.shared.ui.VerIDCameraFragment;
import com.dalvinex.ver_id.R;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.VerIDImage;
import com.dalvinex.ver_id.model.FaceDetectionResult;
import com.dalvinex.ver_id.services.IFaceDetectionEventLoggingService;
import com.dalvinex.ver_id.services.IFaceDetectionEventLoggingServiceFactory;
import com.dalvinex.ver_id.services.IFaceDetectionService;
import com.dalvinex.ver_id.services.IFaceDetectionServiceFactory;
import com.dalvinex.ver_id.services.IImageProviderService;
import com.dalvinex.ver_id.services.IImageProviderServiceFactory;
import com.dalvinex.ver_id.services.IImageWriterService;
import com.dalvinex.ver_id.services.IImageWriterServiceFactory;
import com.dalvinex.ver_id.services.IResultEvaluationService;
import com.dalvinex.ver_id.services.IResultEvaluationServiceFactory;
import com.dalvinex.ver_id.services.VerIDFaceDetectionService;
import com.dalvinex.ver_id.services.VerIDFaceDetectionServiceFactory;
import com.dalvinex.ver_id.services.VerIDImageWriterServiceFactory;
import com.dalvinex.ver_id.services.VerIDResultEvaluationServiceFactory;
import com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionResult;
import com.dalvinex.ver_id.session.VerIDSessionSettings;
import com.dalvinex.ver_id.util.Profiling;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Generic over the session settings type so the result evaluation factory receives settings of the
 * same type. The fragment is also its own default image provider and provider factory, and it
 * receives the camera view's lifecycle callbacks.
 */
@RequiresApi(21)
public class VerIDFragment2<T extends VerIDSessionSettings> extends Fragment implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener, IImageProviderService, IImageProviderServiceFactory, CameraViewWrapper.CameraViewCallback {

    /**
     * Explains why camera access is needed; OK asks for the CAMERA permission with
     * REQUEST_CAMERA_PERMISSION, and Cancel finishes the host activity.
     */
    public static class ConfirmationDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            // With no attached activity there is nothing to build the dialog on, so null is
            // returned.
            if (activity == null) {
                return null;
            }
            return new android.support.v7.app.AlertDialog.Builder(activity)
                    .setMessage(R.string.access_to_camera)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    }).create();
        }
    }

    /**
     * Shows a message passed in its arguments; OK finishes the host activity.
     */
    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";

        /**
         * Creates the dialog and puts the message in its arguments bundle under ARG_MESSAGE.
         */
        public static VerIDCameraFragment.ErrorDialog newInstance(String message) {
            VerIDCameraFragment.ErrorDialog dialog = new VerIDCameraFragment.ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            // The message is read back from the arguments at creation time, so getArguments must
            // not be null here.
            return new android.support.v7.app.AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.finish();
                        }
                    }).create();
        }
    }
    /**
     * Maps display rotation to a base rotation in degrees.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Maps a quarter-turn count (0 to 3, the same integers as the Surface.ROTATION_* keys) to an
     * EXIF orientation; used to rotate frames and to decide whether preview width and height swap.
     */
    private static final SparseIntArray EXIF_ORIENTATIONS = new SparseIntArray();
    /**
     * Maps a quarter-turn count to degrees for the MediaRecorder orientation hint, for example 3
     * to 270.
     */
    private static final SparseIntArray VIDEO_ORIENTATIONS = new SparseIntArray();
    private static final String FRAGMENT_DIALOG = "dialog";
    /**
     * Request code passed with the camera permission request from ConfirmationDialog.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int IMAGE_FORMAT = ImageFormat.NV21;
    /**
     * True only between mediaRecorder.start in onConfigured and stopRecordingVideo; it guards the
     * call to stop, which is only valid on a started recorder.
     */
    private boolean isVideoRecording = false;

    /**
     * Main-thread handler that holds the pending session timeout.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    protected DetectedFaceView detectedFaceView;
    private TransformableRelativeLayout viewOverlays;
    private TransformableRelativeLayout cameraOverlaysView;
    /**
     * Set in onCreateView; getRotationCompensation reads its rotation, so frames must not be
     * processed before the view exists.
     */
    private Display display;
    /**
     * Latest converted frame. The processing thread writes it and dequeueSampleBuffer takes it,
     * both under the fragment's monitor. A newer frame replaces an unread one, so detection always
     * sees the most recent image.
     */
    private VerIDImage currentImage;
    /**
     * Wrapper around the camera preview view.
     */
    private CameraViewWrapper cameraSurfaceView;

    /**
     * A {@link CameraCaptureSession } for camera preview.
     */
    private CameraCaptureSession cameraCaptureSession;

    /**
     * A reference to the opened {@link CameraDevice}.
     */
    private CameraDevice cameraDevice;
    // Only a camera that this fragment opened is closed here; one handed in by the camera service
    // stays open.
    private boolean ownsCameraDevice = false;
    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    private HandlerThread backgroundThread;
    /**
     * A {@link Handler} for running tasks in the background.
     */
    private Handler backgroundHandler;
    /**
     * An {@link ImageReader} that receives camera frames for face detection.
     */
    private ImageReader imageReader;
    /**
     * Runs the ImageReader listener, so frame conversion stays off both the main thread and the
     * camera callback thread.
     */
    private HandlerThread processingThread;
    private Handler processingHandler;
    private Size videoSize;
    private MediaRecorder mediaRecorder;
    /**
     * Profiling task id started before createCaptureSession and ended in onConfigured.
     */
    private int createCaptureSessionTaskId;
    /**
     * The four services are created fresh by every startSession from the factories chosen in
     * onAttach.
     */
    private IResultEvaluationService resultEvaluationService;
    private IImageProviderService imageProviderService;
    private IFaceDetectionService faceDetectionService;
    private IImageWriterService imageWriterService;

    /**
     * A new surface restarts the two-step sizing sequence in onCameraViewSizeSet, so both sizes
     * are cleared.
     */
    @Override
    public void onCameraViewCreated(CameraViewWrapper cameraView) {
        cameraPreviewSize = null;
        surfaceLayoutSize = null;
    }

    /**
     * The first non-zero size is the laid-out surface and leads to choosing a preview size. The
     * next one, which arrives after setFixedPreviewSize resizes the surface, becomes the preview
     * size and connects the camera outputs. Later calls are ignored until the sizes are cleared.
     * Example: 1080x1920 first, then 1080x1440.
     */
    @Override
    public void onCameraViewSizeSet(CameraViewWrapper cameraView, int width, int height) {
        // A zero dimension means the surface has not been measured yet, so neither step may run.
        if (width == 0 || height == 0) {
            // Unknown surface size
            return;
        }
        if (surfaceLayoutSize == null) {
            Profiling.logEvent("Camera surface laid out");
            surfaceLayoutSize = new Size(width, height);
            setCameraPreviewSizeFromLayout();
        } else if (cameraPreviewSize == null) {
            Profiling.logEvent("Camera surface size adjusted");
            cameraPreviewSize = new Size(width, height);
            connectCameraOutputs();
        }
    }

    /**
     * The outputs bound to the old surface are released, while the camera device stays open.
     * Clearing the sizes lets the next surface repeat the sizing sequence.
     */
    @Override
    public void onCameraViewDestroyed(CameraViewWrapper cameraView) {
        cameraPreviewSize = null;
        surfaceLayoutSize = null;
        stopRecordingVideo();
        try {
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            if (cameraCaptureSession != null) {
                cameraCaptureSession.stopRepeating();
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Accepts a camera opened elsewhere. ownsCameraDevice is set to false so closeCamera will not
     * close it. The sensor orientation is read for rotation math, then setup resumes at whichever
     * sizing step has already been reached.
     */
    public void setCamera(CameraDevice camera) {
        Activity activity = getActivity();
        cameraDevice = camera;
        ownsCameraDevice = false;
        if (cameraDevice == null || activity == null) {
            return;
        }
        CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraDevice.getId());
            cameraSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // If the preview size is known, the outputs can be connected at once; if only the layout
        // size is known, the preview size is chosen first.
        if (cameraPreviewSize != null) {
            connectCameraOutputs();
        } else if (surfaceLayoutSize != null) {
            setCameraPreviewSizeFromLayout();
        }
    }

    /**
     * Performs one detection step on the face detection thread. Missing services or no new frame
     * simply reschedule the step through startFaceDetection, so the runnable forms a polling loop
     * that stops only when isStopped is set or the thread is quit.
     */
    private class FaceDetectionRunnable implements Runnable {

        @Override
        public void run() {
            if (faceDetectionService == null) {
                startFaceDetection();
                return;
            }
            if (resultEvaluationService == null) {
                startFaceDetection();
                return;
            }
            if (imageProviderService == null) {
                startFaceDetection();
                return;
            }
            if (imageWriterService == null) {
                startFaceDetection();
                return;
            }
            // Taking the image clears currentImage, so each frame is evaluated at most once; null
            // means no new frame has arrived since the last step.
            final VerIDImage sampleImage = imageProviderService.dequeueSampleBuffer();
            if (sampleImage == null) {
                startFaceDetection();
                return;
            }
            final FaceDetectionResult result = faceDetectionService.detectFaceInVerIDImage(sampleImage);
            try {
                // The evaluator gets a supplier rather than a Uri, so the image is only written to
                // storage if the evaluator asks for it; a failed write yields a null Uri.
                final VerIDSessionResult sessionResult = resultEvaluationService.addResult(result, new IResultEvaluationService.ImageSupplier() {
                    @Override
                    public Uri supplyImageUri() {
                        Uri imageUri = null;
                        try {
                            imageUri = imageWriterService.writeImage(sampleImage);
                        } catch (Exception e) {
                        }
                        return imageUri;
                    }
                });
                // Closes the "Detect first face" profiling task on the first evaluated frame only,
                // since the id is then cleared.
                if (detectFaceTaskId != null) {
                    Profiling.endTask(detectFaceTaskId);
                    detectFaceTaskId = null;
                }
                // Overlays, dialogs and session decisions touch views and fragment state, so they
                // run on the main thread.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = getActivity();
                        // Results that arrive after endSession or after the activity is gone are
                        // dropped here.
                        if (activity == null || activity.isDestroyed() || isStopped) {
                            // The activity is gone
                            return;
                        }
                        // The logging service exists only when the host context provided a factory
                        // in onAttach.
                        if (faceDetectionEventLoggingService != null) {
                            faceDetectionEventLoggingService.logFaceDetectionEvent(result, sessionResult);
                        }
                        // The subclass hook sees every result before the outcome is acted on.
                        onFaceDetectionResult(sessionResult, result);
                        // Check if the session shouldn't proceed
                        if (sessionResult.outcome == VerIDSessionResult.Outcome.FAIL_ANTI_SPOOFING_CHALLENGE ||
                                sessionResult.outcome == VerIDSessionResult.Outcome.FACE_LOST ||
                                sessionResult.outcome == VerIDSessionResult.Outcome.FAIL_NUMBER_OF_RESULTS
                                ) {
                            // A failing outcome offers a retry dialog while retryCount is below
                            // settings.maxRetryCount; otherwise the session ends with this result
                            // and the retry count. Only the Try again and Tips buttons in this
                            // dialog increment retryCount.
                            if (retryCount < settings.maxRetryCount) {
                                cancelTimeout();
                                drawCameraOverlay(null, Color.WHITE, null, null, null);
                                // Quitting the detection thread here and returning below pauses
                                // detection while the dialog is open; Try again restarts it via
                                // startSession.
                                quitFaceDetectionHandlerThread();
                                // The guide video resource depends on screen density and whether
                                // the settings are registration settings.
                                mediaPlayer = MediaPlayer.create(activity, getGuideVideoResId());
                                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        Log.d("VideoGuideFragment", String.format("Errored with what %d, extra %d", what, extra));
                                        return false;
                                    }
                                });
                                // Playback starts once the player is prepared and loops until the
                                // surface is destroyed.
                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mediaPlayer.start();
                                    }
                                });
                                mediaPlayer.setLooping(true);
                                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                                // The video is drawn on a SurfaceView placed on top. When its
                                // surface is destroyed, for example when the dialog closes, the
                                // player is stopped and released.
                                SurfaceView surfaceView = new SurfaceView(activity);
                                surfaceView.setZOrderOnTop(true);
                                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                                    @Override
                                    public void surfaceCreated(SurfaceHolder holder) {
                                        mediaPlayer.setSurface(holder.getSurface());
                                    }

                                    @Override
                                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                                    }

                                    @Override
                                    public void surfaceDestroyed(SurfaceHolder holder) {
                                        mediaPlayer.stop();
                                        mediaPlayer.release();
                                        holder.removeCallback(this);
                                    }
                                });
                                // A 4:3 container holds the guide video inside the dialog.
                                FixedAspectRatioFrameLayout videoLayout = new FixedAspectRatioFrameLayout(activity, 4, 3);
                                videoLayout.setId(R.id.liveness_help);
                                videoLayout.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                new AlertDialog.Builder(activity)
                                        .setMessage("Turn your head in the direction of the arrow")
                                        .setView(videoLayout)
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancel replaces the result with a CANCEL outcome
                                                // before endSession passes it to the delegate.
                                                VerIDFragment2.this.result = new VerIDSessionResult(VerIDSessionResult.Outcome.CANCEL);
                                                endSession();
                                            }
                                        }).setNeutralButton(R.string.tips, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        retryCount++;
                                        Intent intent = new Intent(activity, TipsActivity.class);
                                        startActivity(intent);
                                    }
                                }).setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Try again counts the retry and starts a new session with
                                        // a fresh result, timeout, services and detection thread.
                                        retryCount++;
                                        startSession();
                                    }
                                }).create().show();
                            } else {
                                // No retries are left, so the failing result is reported together
                                // with the number of retries used.
                                cancelTimeout();
                                drawCameraOverlay(null, Color.WHITE, null, null, null);
                                quitFaceDetectionHandlerThread();
                                VerIDFragment2.this.result = sessionResult;
                                VerIDFragment2.this.result.setRetryCount(retryCount);
                                endSession();
                            }
                            return;
                        }
                        // Continue face detection while the session is waiting or processing
                        if (sessionResult.outcome == VerIDSessionResult.Outcome.WAITING ||
                                sessionResult.outcome == VerIDSessionResult.Outcome.PROCESSING) {

                            // Passes the current overlay dimensions to the built-in detection
                            // service before the default bounds are asked for.
                            if (faceDetectionService instanceof VerIDFaceDetectionService) {
                                ((VerIDFaceDetectionService)faceDetectionService).viewAspectRatio = new com.dalvinex.shared.Size(viewOverlays.getWidth(), viewOverlays.getHeight());
                            }
                            // Set the content of the session info view
                            Matrix transform = getImageScaleMatrixAtImageSize(sampleImage.getCorrectedSize());
                            RectF detectedFaceBounds = result.faceBounds;
                            RectF defaultFaceBounds = faceDetectionService.getDefaultFaceBoundsInImageSize(sampleImage.getCorrectedSize());
                            if (detectedFaceBounds != null) {
                                transform.mapRect(detectedFaceBounds);
                            }
                            if (defaultFaceBounds != null) {
                                transform.mapRect(defaultFaceBounds);
                            }
                            // FACE_FIXED and FACE_ALIGNED show green bounds and the hold-it text.
                            // FACE_MISALIGNED shows white bounds plus an arrow built from the face
                            // angle. Any other status draws the default oval with the detected
                            // face as secondary bounds.
                            switch (result.status) {
                                case FACE_FIXED:
                                    drawCameraOverlay(getString(R.string.great_hold_it), Color.GREEN, detectedFaceBounds, null, null);
                                    break;
                                case FACE_ALIGNED:
                                    drawCameraOverlay(getString(R.string.great_hold_it), Color.GREEN, detectedFaceBounds, null, null);
                                    break;
                                case FACE_MISALIGNED:
                                    drawCameraOverlay(getString(R.string.slowly_turn_to_follow_arror), Color.WHITE, detectedFaceBounds, null, result.faceAngle);
                                    break;
                                case FACE_TURNED_TOO_FAR:
                                    drawCameraOverlay(null, Color.WHITE, null, null, null);
                                    // The turned-too-far dialog appears only while the outcome is
                                    // WAITING; while PROCESSING the overlay is just cleared.
                                    if (sessionResult.outcome == VerIDSessionResult.Outcome.WAITING) {
                                        cancelTimeout();
                                        quitFaceDetectionHandlerThread();
                                        mediaPlayer = MediaPlayer.create(activity, getGuideVideoResId());
                                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                                            @Override
                                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                                Log.d("VideoGuideFragment", String.format("Errored with what %d, extra %d", what, extra));
                                                return false;
                                            }
                                        });
                                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                mediaPlayer.start();
                                            }
                                        });
                                        mediaPlayer.setLooping(true);
                                        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                                        SurfaceView surfaceView = new SurfaceView(activity);
                                        surfaceView.setZOrderOnTop(true);
                                        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                                            @Override
                                            public void surfaceCreated(SurfaceHolder holder) {
                                                mediaPlayer.setSurface(holder.getSurface());
                                            }

                                            @Override
                                            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                                            }

                                            @Override
                                            public void surfaceDestroyed(SurfaceHolder holder) {
                                                mediaPlayer.stop();
                                                mediaPlayer.release();
                                                holder.removeCallback(this);
                                            }
                                        });
                                        FixedAspectRatioFrameLayout videoLayout = new FixedAspectRatioFrameLayout(activity, 4, 3);
                                        videoLayout.setId(R.id.liveness_help);
                                        videoLayout.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                        new AlertDialog.Builder(activity)
                                                .setMessage(R.string.you_may_have_turned_too_far)
                                                .setView(videoLayout)
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        VerIDFragment2.this.result = new VerIDSessionResult(VerIDSessionResult.Outcome.CANCEL);
                                                        endSession();
                                                    }
                                                }).setNeutralButton(R.string.tips, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(activity, TipsActivity.class);
                                                startActivity(intent);
                                            }
                                        }).setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Try again from this dialog restarts the session
                                                // without changing retryCount.
                                                startSession();
                                            }
                                        }).create().show();
                                    }
                                    break;
                                default:
                                    drawCameraOverlay(getString(R.string.move_face_into_oval), Color.WHITE, defaultFaceBounds, detectedFaceBounds, null);
                            }
                            // Schedules the next detection step for the ongoing session.
                            startFaceDetection();
                        } else {
                            // Any outcome other than the failing ones, WAITING or PROCESSING ends
                            // the session with the evaluated result.
                            cancelTimeout();
                            // End of session - clean up
                            drawCameraOverlay(null, Color.WHITE, null, null, null);
                            quitFaceDetectionHandlerThread();
                            VerIDFragment2.this.result = sessionResult;
                            VerIDFragment2.this.result.setRetryCount(retryCount);
                            endSession();
                        }
                    }
                });
            } catch (Exception e) {
                // Continue face detection
                startFaceDetection();
            }
        }
    }

    @Override
    public synchronized VerIDImage dequeueSampleBuffer() {
        // Return a copy of the latest camera image and clear it
        VerIDImage buffer = null;
        if (currentImage != null) {
            try {
                buffer = currentImage.copy();
            } catch (Exception e) {
                Log.w("Ver-ID", "Unable to copy image", e);
            }
            currentImage = null;
        }
        return buffer;
    }

    //IImageProviderServiceFactory
    @Override
    public IImageProviderService makeImageProviderService() {
        // The fragment serves as its own image provider when the host context does not supply a
        // factory.
        return this;
    }

    /**
     * Created lazily by startFaceDetection and discarded by quitFaceDetectionHandlerThread; a
     * later startFaceDetection creates a new one.
     */
    private HandlerThread faceDetectionHandlerThread;
    private Handler faceDetectionHandler;
    private Integer detectFaceTaskId = null;
    private Integer acquireImageTaskId = null;
    /**
     * Runs settings.expiryTime ms after startTimeout. The camera is closed first in any case; only
     * a running session gets its result marked FAIL_NUMBER_OF_RESULTS and is ended.
     */
    protected Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(this);
            closeCamera();
            if (!isStopped) {
                result.outcome = VerIDSessionResult.Outcome.FAIL_NUMBER_OF_RESULTS;
                endSession();
            }
        }
    };

    /**
     * Initiate the face detection session
     */
    protected void startSession() {
        // The timeout is armed before anything else. The old detection thread is quit so pending
        // steps from a previous session are dropped. isStopped must be false before
        // startFaceDetection, which posts nothing while stopped.
        startTimeout();
        result = new VerIDSessionResult();
        quitFaceDetectionHandlerThread();
        isStopped = false;
        // The factories are set in onAttach, so the fragment must be attached when a session
        // starts.
        imageProviderService = imageProviderServiceFactory.makeImageProviderService();
        faceDetectionService = faceDetectionServiceFactory.makeFaceDetectionService(settings);
        resultEvaluationService = resultEvaluationServiceFactory.makeResultEvaluationService(settings);
        imageWriterService = imageWriterServiceFactory.makeImageWriterService();
        detectFaceTaskId = Profiling.startTask("Detect first face");
        startFaceDetection();
    }

    /**
     * Post a new face detection task to the face detection thread
     */
    private void startFaceDetection() {
        // Thread creation and posting happen on the main thread, where the isStopped check drops
        // requests made after endSession.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!isStopped) {
                    if (faceDetectionHandlerThread == null || faceDetectionHandler == null) {
                        faceDetectionHandlerThread = new HandlerThread("Ver-ID face detection");
                        faceDetectionHandlerThread.start();
                        faceDetectionHandler = new Handler(faceDetectionHandlerThread.getLooper());
                    }
                    faceDetectionHandler.post(new FaceDetectionRunnable());
                }
            }
        });
    }

    /**
     * Quitting drops queued steps, and the cleared fields make the next startFaceDetection create
     * a fresh thread.
     */
    private void quitFaceDetectionHandlerThread() {
        if (faceDetectionHandlerThread != null) {
            faceDetectionHandlerThread.quit();
            faceDetectionHandlerThread = null;
            faceDetectionHandler = null;
        }
    }

    /**
     * Orders sizes by pixel area, computed in long so large sizes cannot overflow int; signum
     * keeps the result in -1..1.
     */
    private Comparator<Size> sizeComparator = new Comparator<Size>() {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
        }
    };

    /**
     * Return the smallest size that meets the minimum width and height, the first size if none does, or null if no sizes are available
     * @param sizes Sizes
     * @param minWidth Minimum width
     * @param minHeight Minimum height
     * @return Smallest size
     */
    private Size smallestSize(Size[] sizes, int minWidth, int minHeight) {
        List<Size> sizesList = new ArrayList<>();
        for (Size size : sizes) {
            if (size.getWidth() >= minWidth && size.getHeight() >= minHeight) { // Only return a size if it is larger than the minimum dimensions
                sizesList.add(size);
            }
        }
        return !sizesList.isEmpty() ? Collections.min(sizesList, sizeComparator) : (sizes.length > 0 ? sizes[0] : null);
    }

    /**
     * Return the smallest size that meets the minimum width and height and has the given aspect ratio, the first size if none does, or null if no sizes are available
     * @param sizes Sizes
     * @param width Minimum width
     * @param height Minimum height
     * @param aspectRatio Aspect ratio x/y
     * @return Smallest size
     */
    private Size smallestSize(Size[] sizes, int width, int height, double aspectRatio) {
        List<Size> sizesList = new ArrayList<>();
        for (Size size : sizes) {
            if (size.getWidth() >= width && size.getHeight() >= height && (double)size.getWidth() / (double)size.getHeight() == aspectRatio) {
                sizesList.add(size);
            }
        }
        return !sizesList.isEmpty() ? Collections.min(sizesList, sizeComparator) : (sizes.length > 0 ? sizes[0] : null);
    }

    /**
     * Allows one camera open at a time; openCamera acquires it and the camera state callbacks or
     * error paths release it.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);
    private Size cameraPreviewSize;
    /**
     * Sensor rotation in degrees, set by setCamera or openCamera and used by
     * getRotationCompensation.
     */
    private int cameraSensorOrientation;
    private Size surfaceLayoutSize;

    /**
     * Combines display rotation and sensor orientation into quarter turns 0 to 3. Example:
     * ROTATION_0 maps to 90, and with a sensor at 270, (90+270+270)%360 = 270 gives 3. ROTATION_90
     * with the same sensor gives (0+270+270)%360 = 180, so 2. Values that are not multiples of 90
     * count as 0.
     */
    private int getRotationCompensation() {
        // Get the display rotation
        int deviceRotation = display.getRotation();
        int rotationCompensation = ORIENTATIONS.get(deviceRotation);

        // Get Compensation based on device orientation
        rotationCompensation = (rotationCompensation + cameraSensorOrientation + 270)%360;

        int quarterTurns;
        // Return the corresponding orientation
        switch (rotationCompensation) {
            case 90:
                quarterTurns = 1;
                break;
            case 270:
                quarterTurns = 3;
                break;
            case 180:
                quarterTurns = 2;
                break;
            default:
                quarterTurns = 0;
        }
        return quarterTurns;
    }


    /**
     * Setup camera outputs, create a camera capture session and start the face detection session
     */
    private void connectCameraOutputs() {
        Activity activity = getActivity();
        if (cameraPreviewSize == null || cameraDevice == null || activity == null) {
            return;
        }
        try {
            Surface previewSurface = cameraSurfaceView.getSurface();
            CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraDevice.getId());
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // These checks throw unchecked exceptions to the caller instead of being caught below.
            if (!map.isOutputSupportedFor(ImageFormat.YUV_420_888)) {
                throw new RuntimeException("Unsupported output format.");
            }
            if (!map.isOutputSupportedFor(previewSurface)) {
                throw new RuntimeException("Unsupported output format for surface");
            }
            // The frame size is at least 600x600 and has the preview's aspect ratio, so the crop
            // in getImageScaleMatrixAtImageSize matches what the preview shows.
            Size imageSize = smallestSize(map.getOutputSizes(ImageFormat.YUV_420_888), 600, 600, (double) cameraPreviewSize.getWidth() / (double) cameraPreviewSize.getHeight());
            // With two buffers and acquireLatestImage in the listener, older frames are dropped
            // instead of queued.
            imageReader = ImageReader.newInstance(imageSize.getWidth(), imageSize.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(imageAvailableListener, processingHandler);
            ArrayList<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            surfaces.add(imageReader.getSurface());

            // Recording is only set up when settings.videoURL is present. The recorder uses the
            // smallest output of at least 300x300, 12 fps and H.264 in MPEG-4, and its orientation
            // hint comes from the quarter turns.
            if (settings.videoURL != null) {
                videoSize = smallestSize(map.getOutputSizes(MediaRecorder.class), 300, 300);
                try {
                    mediaRecorder = new MediaRecorder();
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setOutputFile(settings.videoURL.getPath());
                    mediaRecorder.setVideoFrameRate(12);
                    mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
                    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    int rotation = getRotationCompensation();
                    int orientation = VIDEO_ORIENTATIONS.get(rotation);
                    mediaRecorder.setOrientationHint(orientation);
                    // MediaRecorder must be prepared before its surface can be fetched for the
                    // capture session.
                    mediaRecorder.prepare();
                    mediaRecorder.setOnInfoListener(this);
                    mediaRecorder.setOnErrorListener(this);
                    surfaces.add(mediaRecorder.getSurface());
                } catch (IOException e) {
                    e.printStackTrace();
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }
            createCaptureSessionTaskId = Profiling.startTask("Create capture session");
            // Session state callbacks are delivered on the background camera thread.
            cameraDevice.createCaptureSession(surfaces, mSessionStateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        startSession();
    }

    /**
     * Request a single capture into the image reader
     */
    private void startImageCapture() {
        if (cameraCaptureSession == null || cameraDevice == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            CaptureRequest request = builder.build();
            cameraCaptureSession.capture(request, null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Once the capture session is configured, it starts the repeating request that feeds the
     * preview, the image reader and, if present, the recorder.
     */
    private CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession1) {
            // Kept so closeCamera and onCameraViewDestroyed can stop and close the session.
            cameraCaptureSession = cameraCaptureSession1;
            Profiling.endTask(createCaptureSessionTaskId);
            // When the session is ready, we start displaying the preview.
            try {
                CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                builder.addTarget(cameraSurfaceView.getSurface());
                builder.addTarget(imageReader.getSurface());

                // The recorder is started only now that its surface is a target of the request;
                // isVideoRecording then allows stopRecordingVideo to call stop.
                if (mediaRecorder != null) {
                    builder.addTarget(mediaRecorder.getSurface());
                    mediaRecorder.start();
                    isVideoRecording = true;
                }
                CaptureRequest request = builder.build();
                acquireImageTaskId = Profiling.startTask("Acquire image");
                cameraCaptureSession1.setRepeatingRequest(request, null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        // A failed configuration leaves cameraCaptureSession null, so no frames arrive.
        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
        }

    };

    /**
     * Chooses the smallest camera output at least as large as the laid-out surface and swaps its
     * sides when the rotation is 90 or 270 degrees. It then scales the surface to cover the whole
     * view, centred, with the overflow hidden. Example: view 1080x1920 and preview 1080x1440 after
     * the swap give 0.75 > 0.5625, so the width becomes 0.75*1920 = 1440, shifted by 540-720 =
     * -180.
     */
    private void setCameraPreviewSizeFromLayout() {
        Activity activity = getActivity();
        if (surfaceLayoutSize == null || cameraDevice == null || activity == null) {
            return;
        }
        try {
            CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraDevice.getId());
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size previewSize = smallestSize(map.getOutputSizes(cameraSurfaceView.getOutputClass()), surfaceLayoutSize.getWidth(), surfaceLayoutSize.getHeight());
            int width;
            int height;
            int orientation = EXIF_ORIENTATIONS.get(getRotationCompensation());
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                width = previewSize.getHeight();
                height = previewSize.getWidth();
            } else {
                width = previewSize.getWidth();
                height = previewSize.getHeight();
            }
            double previewRatio = (double) width / (double) height;
            double viewRatio = (double)getView().getWidth() / (double)getView().getHeight();
            ConstraintLayout cameraContainerView = (ConstraintLayout) getView();
            ConstraintSet cameraLayoutConstraints = new ConstraintSet();
            int surfaceViewId = cameraSurfaceView.getId();
            int fittedWidth;
            String dimensionRatio;
            if (previewRatio > viewRatio) {
                cameraLayoutConstraints.connect(surfaceViewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                cameraLayoutConstraints.connect(surfaceViewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                fittedWidth = (int) (previewRatio * getView().getHeight());
                int displacementX = getView().getWidth()/2 - fittedWidth/2;
                cameraLayoutConstraints.setTranslationX(surfaceViewId, displacementX);
                dimensionRatio = "W," + fittedWidth + ":" + getView().getHeight();
            } else {
                cameraLayoutConstraints.connect(surfaceViewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                cameraLayoutConstraints.connect(surfaceViewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
                fittedWidth = getView().getWidth();
                int fittedHeight = (int) (getView().getWidth() / previewRatio);
                int displacementY = getView().getHeight()/2 - fittedHeight/2;
                cameraLayoutConstraints.setTranslationY(surfaceViewId, displacementY);
                dimensionRatio = "H," + fittedWidth + ":" + fittedHeight;
            }
            // Flips the preview horizontally; the translation by the fitted width moves the
            // flipped image back into the 0..width range.
            if (settings.cameraMirroring) {
                // If we should mirror the preview in the view, transform the surface view
                Matrix matrix = new Matrix();
                matrix.postScale(-1, 1);
                matrix.postTranslate(fittedWidth, 0);
                cameraSurfaceView.setTransform(matrix);
            }
            cameraLayoutConstraints.setDimensionRatio(surfaceViewId, dimensionRatio);
            cameraLayoutConstraints.applyTo(cameraContainerView);
            // Fixing the surface size triggers the second onCameraViewSizeSet call, which connects
            // the camera outputs.
            cameraSurfaceView.setFixedPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Show or hide the instruction and draw the face overlay
     * @param text Instruction text or null to hide the instruction
     * @param faceColor Colour of the face outline
     * @param faceBounds Primary face bounds in view coordinates
     * @param secondaryFaceBounds Secondary face bounds in view coordinates
     * @param faceAngle Face angle used to point towards the requested bearing
     */
    private void drawCameraOverlay(String text, int faceColor, RectF faceBounds, RectF secondaryFaceBounds, VerID.EulerAngleF faceAngle) {
        Double distance = null;
        if (text != null) {
            instructionTextView.setText(text);
            instructionView.setVisibility(View.VISIBLE);
        } else {
            instructionView.setVisibility(View.GONE);
        }
        // Place the instruction above the face
        float top = secondaryFaceBounds != null ? secondaryFaceBounds.top : faceBounds != null ? faceBounds.top : getResources().getDisplayMetrics().density * 16.0F;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(instructionView.getLayoutParams());
        layoutParams.topMargin = (int) (top - instructionView.getHeight() - getResources().getDisplayMetrics().density * 16.0F);
        instructionView.setLayoutParams(layoutParams);
        if (faceColor == Color.WHITE) {
            instructionTextView.setBackgroundResource(R.drawable.rounded_corner_white);
        } else {
            instructionTextView.setBackgroundResource(R.drawable.rounded_corner_green);
        }
        Double angle;
        if (faceAngle != null && faceDetectionService != null) {
            angle = faceDetectionService.getAngleFromAngleToBearing(faceAngle, faceDetectionService.getRequestedBearing());
            distance = faceDetectionService.getDistanceFromAngleToBearing(faceAngle, faceDetectionService.getRequestedBearing());
        } else {
            angle = null;
        }
        detectedFaceView.setFaceRect(faceBounds, secondaryFaceBounds, faceColor, Color.argb(128, 0, 0, 0), angle, distance);
    }

    /**
     * Builds the image-to-view transform for a centre-cropped preview. Example: a 480x640 image
     * (0.75) in a 1080x1920 view (0.5625) crops left and right: width 640*0.5625 = 360, left
     * 240-180 = 60. Then scale = 1080/360 = 3, so the transform shifts by -60 and multiplies by 3.
     */
    private Matrix getImageScaleMatrixAtImageSize(com.dalvinex.shared.Size imageSize) {
        float viewWidth = viewOverlays.getWidth();
        float viewAspectRatio = viewWidth/(float)viewOverlays.getHeight();
        float imageAspectRatio = (float)imageSize.width/(float)imageSize.height;
        RectF cropRect = new RectF();
        if (imageAspectRatio > viewAspectRatio) {
            // Crop left/right
            cropRect.bottom = imageSize.height;
            float width = imageSize.height * viewAspectRatio;
            cropRect.left = imageSize.width/2 - width/2;
            cropRect.right = imageSize.width/2 + width/2;
        } else {
            // Crop top/bottom
            cropRect.right = imageSize.width;
            float height = imageSize.width / viewAspectRatio;
            cropRect.top = imageSize.height/2 - height/2;
            cropRect.bottom = imageSize.height/2 + height/2;
        }
        float scale = viewWidth/cropRect.width();
        Matrix transform = new Matrix();
        transform.setTranslate(0 - cropRect.left, 0 - cropRect.top);
        transform.postScale(scale, scale);
        return transform;
    }

    /**
     * Called on the main thread with every evaluated result, before the session outcome is
     * handled.
     */
    protected void onFaceDetectionResult(VerIDSessionResult result, FaceDetectionResult faceDetectionResult) {
        // Override in subclasses to process face detection results
    }

    /**
     * Density bucket chosen in onCreate; it selects the guide video resolution.
     */
    private VerIDFragment.ScreenDensity screenDensity = VerIDFragment.ScreenDensity.MEDIUM;
    private boolean surfaceChangedCallbackCalled = false;

    /**
     * Held weakly so the fragment does not keep its delegate alive; getDelegate returns null once
     * the delegate is collected.
     */
    private WeakReference<VerIDFragment2Delegate> delegate;
    /**
     * Replaced by each startSession; the timeout and the dialogs write the final outcome into it
     * before endSession reports it.
     */
    private VerIDSessionResult result = new VerIDSessionResult();
    /**
     * Set by endSession and cleared by startSession; while true, detection steps are not posted
     * and incoming results are ignored.
     */
    private boolean isStopped = false;
    private Long startTime;
    /**
     * Counts retries accepted through the failure dialog and is reported with the final result.
     */
    private int retryCount = 0;
    private T settings;
    private TextView instructionTextView;
    private View instructionView;
    private MediaPlayer mediaPlayer;

    /**
     * Runs on the processing thread. Only plane 0 of the YUV_420_888 frame, the luminance plane,
     * is used. It is copied into a one-byte-per-pixel bitmap, then cropped, rotated and stored as
     * the latest VerIDImage.
     */
    private ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // A null reader means the outputs were closed, so late frames are ignored.
            if (imageReader == null) {
                return;
            }
            // Try-with-resources closes the image, freeing one of the reader's two buffers for the
            // next frame.
            try (Image image = reader.acquireLatestImage()) {
                if (acquireImageTaskId != null) {
                    Profiling.endTask(acquireImageTaskId);
                    acquireImageTaskId = null;
                }
                final long p1 = System.currentTimeMillis();
                if (image != null && image.getPlanes() != null && image.getPlanes().length != 0) {
                    Image.Plane plane = image.getPlanes()[0];
                    Rect cropRect = image.getCropRect();
                    ByteBuffer sourceByteBuffer = plane.getBuffer();
                    if (sourceByteBuffer == null) {
                        return;
                    }
                    int rowStride = plane.getRowStride();
                    int y = image.getHeight();
                    // If the buffer is shorter than row stride times height, copy it into a buffer of that size
                    if (sourceByteBuffer.capacity() < rowStride * y) {
                        ByteBuffer buffer = ByteBuffer.allocate(rowStride * y);
                        sourceByteBuffer.rewind();
                        buffer.put(sourceByteBuffer);
                        sourceByteBuffer = buffer;
                    }
                    sourceByteBuffer.rewind();
                    // ALPHA_8 stores one byte per pixel, so the luminance bytes fill the bitmap
                    // unchanged, padding columns included.
                    Bitmap bitmap = Bitmap.createBitmap(rowStride, y, Bitmap.Config.ALPHA_8);
                    bitmap.copyPixelsFromBuffer(sourceByteBuffer);
                    Matrix matrix = new Matrix();
                    int rotationCompensation = getRotationCompensation();
                    // Rotation comes from the same quarter turns as the preview;
                    // ORIENTATION_NORMAL leaves the matrix as identity.
                    int orientation = EXIF_ORIENTATIONS.get(rotationCompensation);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                    }
                    // The crop removes stride padding and the matrix rotates, so for 90 or 270
                    // degrees the result's width and height are swapped relative to the crop.
                    bitmap = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), matrix, false);
                    sourceByteBuffer = ByteBuffer.allocate(bitmap.getAllocationByteCount());
                    bitmap.copyPixelsToBuffer(sourceByteBuffer);
                    byte[] data = new byte[sourceByteBuffer.capacity()];
                    sourceByteBuffer.rewind();
                    sourceByteBuffer.get(data, 0, data.length);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    bitmap.recycle();
                    // Shares the fragment's monitor with dequeueSampleBuffer so a store never
                    // interleaves with a take.
                    synchronized (VerIDFragment2.this) {
                        currentImage = new VerIDImage(data, width, height);
                    }
                    final long p2 = System.currentTimeMillis();
                    Log.d("VerIDFrgmt", String.format("Processed image in %d ms", p2 - p1));
                }
            }
        }

    };

    /**
     * The background threads stop on every pause, but the session ends only when the activity is
     * gone or finishing.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopBackgroundThread();
        if (getActivity() == null || getActivity().isFinishing()) {
            endSession();
        }
    }

    /**
     * Restarts the handlers that the capture session and the image reader need before outputs are
     * connected.
     */
    @Override
    public void onResume() {
        super.onResume();
        startBackgroundThread();
    }

    /**
     * Recorder errors are only logged; recording state is not changed.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        String whatStr = "Error";
        switch (what) {
            case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
                whatStr = "Server died";
                break;
            default:
        }
        Log.d("VerIDFrgmt", whatStr);
    }

    /**
     * Recorder info events are only logged.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        String whatStr = "Unknown";
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                whatStr = "Max duration reached";
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING:
                whatStr = "Max filesize approaching";
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                whatStr = "Max filesize reached";
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED:
                whatStr = "Next output file started";
            default:
        }
        Log.d("VerIDFrgmt", whatStr);
    }

    /**
     * Start a background thread to perform back task in the background
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        processingThread = new HandlerThread("CameraProcessing");
        processingThread.start();
        processingHandler = new Handler(processingThread.getLooper());
    }

    /**
     * Stop the background thread
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (processingThread != null) {
            processingThread.quitSafely();
            try {
                processingThread.join();
                processingThread = null;
                processingHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops recording, closes the reader, then stops and closes the session before the device. The
     * device is closed only if this fragment opened it, but the reference is dropped in both
     * cases.
     */
    private void closeCamera() {
        stopRecordingVideo();
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        try {
            if (cameraCaptureSession != null) {
                cameraCaptureSession.stopRepeating();
                cameraCaptureSession.close();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } finally {
            // The session reference is cleared even when stopping it throws.
            cameraCaptureSession = null;
        }
        if (cameraDevice != null && ownsCameraDevice) {
            cameraDevice.close();
        }
        cameraDevice = null;
    }

    /**
     * stop is called only on a started recorder, and its exceptions are swallowed so reset and
     * release always run.
     */
    private void stopRecordingVideo() {
        // Stop recording
        if (mediaRecorder != null) {
            if (isVideoRecording) {
                try {
                    // Stop recording
                    mediaRecorder.stop();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                isVideoRecording = false;
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Return a new Ver-ID fragment with the given session settings
     * @param fragmentSettings Session settings
     * @param <T> Type of session settings extending VerIDSessionSettings
     * @return Ver-ID fragment
     */
    public static <T extends VerIDSessionSettings> VerIDFragment2 newInstance(T fragmentSettings) {
        Bundle args = new Bundle();
        args.putParcelable("settings", fragmentSettings);
        VerIDFragment2<T> fragment = new VerIDFragment2<>();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Return the delegate
     * @return Ver-ID fragment delegate
     */
    public VerIDFragment2Delegate getDelegate() {
        return this.delegate != null ? this.delegate.get() : null;
    }

    /**
     * Set the delegate
     * @param delegate Ver-ID fragment delegate
     */
    public void setDelegate(VerIDFragment2Delegate delegate) {
        if (delegate == null) {
            this.delegate = null;
        } else {
            this.delegate = new WeakReference<>(delegate);
        }
    }

    /**
     * Runs once per session because of isStopped. Detection stops first so no new results arrive,
     * then the camera is closed and the timeout cancelled, and finally the delegate, if still
     * alive, receives the result.
     */
    protected void endSession() {
        if (isStopped) {
            return;
        }
        isStopped = true;
        quitFaceDetectionHandlerThread();
        closeCamera();
        cancelTimeout();
        if (getDelegate() != null) {
            getDelegate().verIDFragmentDidEndSessionWithResult(this, result);
        }
    }

    // IImageProviderServiceFactory
    private IImageProviderServiceFactory imageProviderServiceFactory;
    // IFaceDetectionServiceFactory
    private IFaceDetectionServiceFactory faceDetectionServiceFactory;
    // IResultEvaluationServiceFactory
    private IResultEvaluationServiceFactory<T> resultEvaluationServiceFactory;
    // IImageWriterServiceFactory
    private IImageWriterServiceFactory imageWriterServiceFactory;
    // From IFaceDetectionEventLoggingServiceFactory
    private IFaceDetectionEventLoggingService faceDetectionEventLoggingService;

    /**
     * Each service factory comes from the host context if it implements the interface, otherwise
     * from a default. The event logging service is made only when the context provides its
     * factory; otherwise it stays null and logging is skipped.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IImageProviderServiceFactory) {
            imageProviderServiceFactory = (IImageProviderServiceFactory)context;
        } else {
            imageProviderServiceFactory = this;
        }
        if (context instanceof IFaceDetectionServiceFactory) {
            faceDetectionServiceFactory = (IFaceDetectionServiceFactory)context;
        } else {
            faceDetectionServiceFactory = new VerIDFaceDetectionServiceFactory();
        }
        if (context instanceof IImageWriterServiceFactory) {
            imageWriterServiceFactory = (IImageWriterServiceFactory)context;
        } else {
            imageWriterServiceFactory = new VerIDImageWriterServiceFactory(context);
        }
        if (context instanceof IResultEvaluationServiceFactory) {
            // The cast is unchecked, so the settings type parameter of the host's factory is not
            // verified at run time.
            resultEvaluationServiceFactory = (IResultEvaluationServiceFactory<T>)context;
        } else {
            resultEvaluationServiceFactory = new VerIDResultEvaluationServiceFactory<>();
        }
        if (context instanceof IFaceDetectionEventLoggingServiceFactory) {
            faceDetectionEventLoggingService = ((IFaceDetectionEventLoggingServiceFactory) context).makeFaceDetectionLoggingService();
        }
    }

    /**
     * After detaching, the factories are gone, so startSession must not run until the fragment is
     * attached again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        imageProviderServiceFactory = null;
        faceDetectionServiceFactory = null;
        imageWriterServiceFactory = null;
        resultEvaluationServiceFactory = null;
        faceDetectionEventLoggingService = null;
    }

    /**
     * Density buckets: above 2 is EXTRA_HIGH, above 1 is HIGH, otherwise MEDIUM. Example: 3.0
     * gives EXTRA_HIGH, 2.0 and 1.5 give HIGH, 1.0 gives MEDIUM.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float dp = getResources().getDisplayMetrics().density;
        if (dp > 2) {
            this.screenDensity = VerIDFragment.ScreenDensity.EXTRA_HIGH;
        } else if (dp > 1) {
            this.screenDensity = VerIDFragment.ScreenDensity.HIGH;
        } else {
            this.screenDensity = VerIDFragment.ScreenDensity.MEDIUM;
        }
        // Without arguments, settings stays null, yet onCreateView and later methods read its
        // fields.
        if (getArguments() != null) {
            settings = getArguments().getParcelable("settings");
        }
    }

    @SuppressLint("ResourceType")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the hierarchy from back to front: camera view, camera overlays, view overlays
        // holding the detected face view, and the authentication layout with the instruction.
        TransformableConstraintLayout cameraContainerView = (TransformableConstraintLayout)inflater.inflate(R.layout.verid_fragment_2, container, false);
        cameraSurfaceView = new CameraViewWrapper(cameraContainerView.getContext(), settings);
        cameraSurfaceView.setCameraViewCallback(this);
        cameraContainerView.addTransformableView(cameraSurfaceView.getView(), new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        cameraOverlaysView = (TransformableRelativeLayout) cameraContainerView.findViewById(R.id.camera_overlays_view);
        // The overlay views are detached from the inflated layout before being re-added as
        // transformable views, since Android refuses to add a view that already has a parent.
        cameraContainerView.removeView(cameraOverlaysView);
        cameraContainerView.addTransformableView(cameraOverlaysView);
        viewOverlays = (TransformableRelativeLayout) cameraContainerView.findViewById(R.id.view_overlays_view);
        cameraContainerView.removeView(viewOverlays);
        cameraContainerView.addTransformableView(viewOverlays);
        detectedFaceView = (DetectedFaceView)inflater.inflate(R.layout.detected_face_view, null, false);
        viewOverlays.addTransformableView(detectedFaceView);
        inflater.inflate(R.layout.verid_authentication_fragment, viewOverlays, true);
        boolean shouldMirrorFaceView = settings.cameraMirroring;
        // Flips the overlays when exactly one of "back lens" and "mirroring" holds. Example: front
        // lens with mirroring flips; back lens with mirroring does not.
        if (settings.cameraLensFacing == VerIDSessionSettings.CameraLensFacing.BACK ^ shouldMirrorFaceView) {
            // Flip the view overlays horizontally once the face view has been laid out
            detectedFaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Matrix matrix = new Matrix();
                    matrix.setScale(-1, 1, detectedFaceView.getWidth()/2, detectedFaceView.getHeight()/2);
                    viewOverlays.setTransformationMatrix(matrix);
                    detectedFaceView.invalidate();
                    // The listener removes itself so the flip is applied only after the first
                    // layout.
                    detectedFaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        instructionView = viewOverlays.findViewById(R.id.instruction);
        instructionTextView = (TextView) viewOverlays.findViewById(R.id.instruction_textview);
        instructionTextView.setText(R.string.preparing_face_detection);
        // Captured here for getRotationCompensation, which needs it before any frame is processed.
        display = getActivity().getWindowManager().getDefaultDisplay();
        return cameraContainerView;
    }

    // Guide video

    int getGuideVideoResId() {
        int videoId = -1;
        switch (screenDensity) {
            case EXTRA_HIGH:
                if (settings instanceof VerIDRegistrationSessionSettings) {
                    videoId = R.raw.registration_3;
                } else {
                    videoId = R.raw.liveness_detection_3;
                }
                break;
            case HIGH:
                if (settings instanceof VerIDRegistrationSessionSettings) {
                    videoId = R.raw.registration_2;
                } else {
                    videoId = R.raw.liveness_detection_2;
                }
                break;
            case MEDIUM:
                if (settings instanceof VerIDRegistrationSessionSettings) {
                    videoId = R.raw.registration_1;
                } else {
                    videoId = R.raw.liveness_detection_1;
                }
                break;
        }
        return videoId;
    }

    static {
        // Base angle per display rotation, added to the sensor orientation in
        // getRotationCompensation.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    static {
        EXIF_ORIENTATIONS.append(Surface.ROTATION_0, ExifInterface.ORIENTATION_NORMAL);
        EXIF_ORIENTATIONS.append(Surface.ROTATION_90, ExifInterface.ORIENTATION_ROTATE_90);
        EXIF_ORIENTATIONS.append(Surface.ROTATION_180, ExifInterface.ORIENTATION_ROTATE_180);
        EXIF_ORIENTATIONS.append(Surface.ROTATION_270, ExifInterface.ORIENTATION_ROTATE_270);
    }

    static {
        VIDEO_ORIENTATIONS.append(Surface.ROTATION_0, 0);
        VIDEO_ORIENTATIONS.append(Surface.ROTATION_90, 90);
        VIDEO_ORIENTATIONS.append(Surface.ROTATION_180, 180);
        VIDEO_ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * On the main thread the runnable runs at once, before this method returns; from other threads
     * it is posted to the main looper.
     */
    protected final void runOnMainThread(Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Waits up to 5 seconds for the open lock and picks the lens facing from the settings, front
     * by default. The lock stays held until a camera callback releases it or an early exit does.
     */
    public void openCamera() {
        Activity activity = getActivity();
        boolean lockAcquired = false;
        try {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            int openCameraTaskId = Profiling.startTask("Open camera");
            if (!cameraOpenCloseLock.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            lockAcquired = true;
            int lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
            switch (settings.cameraLensFacing) {
                case BACK:
                    lensFacing = CameraCharacteristics.LENS_FACING_BACK;
                    break;
                case EXTERNAL:
                    lensFacing = CameraCharacteristics.LENS_FACING_EXTERNAL;
                    break;
            }
            CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
            // If the current device already has the requested facing, nothing is reopened and the
            // lock is released at once.
            if (cameraDevice == null || manager.getCameraCharacteristics(cameraDevice.getId()).get(CameraCharacteristics.LENS_FACING) != lensFacing) {
                String cameraId = null;
                String[] cameras = manager.getCameraIdList();
                for (String id : cameras) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == lensFacing) {
                        cameraId = id;
                        break;
                    }
                }
                // With no camera of the requested facing, the first listed camera is used; with no
                // cameras at all, the method gives up.
                if (cameraId == null) {
                    if (cameras.length > 0) {
                        cameraId = cameras[0];
                    }
                }
                if (cameraId == null) {
                    cameraOpenCloseLock.release();
                    return;
                }
                // The sensor orientation is read before opening so rotation math is ready when
                // onOpened continues setup.
                cameraSensorOrientation = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION);
                // A null handler delivers the callbacks on the calling thread's looper.
                manager.openCamera(cameraId, new CameraDevice.StateCallback() {

                    // A lost or failed camera is closed, and the field is cleared only if it still
                    // refers to that device.
                    @Override
                    public void onDisconnected(@NonNull CameraDevice camera) {
                        camera.close();
                        if (cameraDevice == camera) {
                            cameraDevice = null;
                        }
                        cameraOpenCloseLock.release();
                    }

                    @Override
                    public void onError(@NonNull CameraDevice camera, int error) {
                        camera.close();
                        if (cameraDevice == camera) {
                            cameraDevice = null;
                        }
                        cameraOpenCloseLock.release();
                    }

                    @Override
                    public void onOpened(@NonNull CameraDevice camera) {
                        // Marks the device as owned so closeCamera will close it, then resumes
                        // setup at the sizing step already reached.
                        cameraDevice = camera;
                        ownsCameraDevice = true;
                        cameraOpenCloseLock.release();
                        Profiling.endTask(openCameraTaskId);
                        if (cameraPreviewSize != null) {
                            connectCameraOutputs();
                        } else if (surfaceLayoutSize != null) {
                            setCameraPreviewSizeFromLayout();
                        }
                    }
                }, null);
            } else {
                cameraOpenCloseLock.release();
            }
        } catch (SecurityException e) {
            // The lock is released only if this call acquired it, so a timeout on the lock does
            // not release another caller's permit.
            if (lockAcquired) {
                cameraOpenCloseLock.release();
            }
            Log.e("VerIDFrgmt", "Unable to open camera", e);
        } catch (Exception e) {
            if (lockAcquired) {
                cameraOpenCloseLock.release();
            }
            Log.e("VerIDFrgmt", "Unable to open camera", e);
        }
    }

    /**
     * Any pending timeout is removed first, so at most one is ever queued; the delay is
     * settings.expiryTime in milliseconds.
     */
    protected void startTimeout() {
        cancelTimeout();
        startTime = System.currentTimeMillis();
        mainHandler.postDelayed(timeoutRunnable, settings.expiryTime);
    }

    protected void cancelTimeout() {
        mainHandler.removeCallbacks(timeoutRunnable);
    }

}
