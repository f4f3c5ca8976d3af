package com.dalvinex.shared.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dalvinex.ver_id.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the camera preview. The camera is opened on a background executor and configured on the
 * main thread. Preview frames go to onPreviewImage on the preview executor, and JPEG captures go
 * to onImageCaptured.
 */
@SuppressLint("NewApi")
public class VerIDCameraFragment extends Fragment implements Camera.AutoFocusMoveCallback, Camera.PictureCallback, Camera.PreviewCallback, ICameraPreviewView.CameraPreviewViewListener {

    public final static String TAG = "VerIDCameraFragment";
    /**
     * Camera status observable
     */
    private final CameraPreviewObservable cameraPreviewObservable;
    private int previewFormat;
    private int deviceOrientation;
    private boolean supportsNativeFaceDetection;
    private int exifOrientation;
    @Nullable
    private Long lastFrame = null;

    private static final int IMAGE_FORMAT_CERIDIAN_NV12 = 0x00000103;
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final String FRAGMENT_DIALOG = "permissionDialog";

    public final int getCameraOrientation() {
        return cameraOrientation;
    }

    public final int getDeviceOrientation() {
        return deviceOrientation;
    }

    /**
     * The camera orientation in degrees as retrieved from Camera.getCameraInfo()
     */
    private int cameraOrientation = 0;

    public final Camera.Size getPreviewSize() {
        return previewSize;
    }

    private Camera.Size previewSize;

    /**
     * Is the camera taking a picture
     */
    public final boolean isTakingPicture() {
        return isTakingPicture;
    }

    /**
     * Set by PictureCaptureTask and cleared in onPictureTaken and stopCamera.
     */
    boolean isTakingPicture;
    /**
     * Is the camera previewing
     */
    boolean isPreviewing = false;

    /**
     * Camera object
     */
    Camera camera;

    /**
     * Camera preview layout
     */
    private TransformableRelativeLayout cameraOverlaysView;

    /**
     * Camera view overlays view
     */
    private TransformableRelativeLayout viewOverlays;

    /**
     * Camera preview view
     */
    private ICameraPreviewView cameraSurfaceView;

    /**
     * Preview processing executor
     */
    private ThreadPoolExecutor previewProcessingExecutor;
    /**
     * Image processing executor
     */
    private ThreadPoolExecutor imageProcessingExecutor;

    public VerIDCameraFragment() {
        isTakingPicture = false;
        deviceOrientation = 0;
        supportsNativeFaceDetection = false;
        exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        cameraPreviewObservable = new CameraPreviewObservable();
    }

    /**
     * Sorts the given list in place and returns its first element, so an empty list makes get(0)
     * throw IndexOutOfBoundsException. Sizes whose orientation (landscape or not) matches the
     * requested one come first, then those closest in area, then those closest in aspect ratio.
     * Square sizes count as not landscape. Example: for 640x360 (area 230,400), 640x480 differs by
     * 76,800 and 320x240 by 153,600, so 640x480 comes first.
     */
    private Camera.Size getOptimalCameraSizeForDimensions(List<Camera.Size> sizes, final int width, final int height) {
        final int desiredArea = width * height;
        final float desiredRatio = (float) width / height;
        final boolean desiredIsLandscape = desiredRatio > 1f;
        // Sort sizes such that the camera size maching the desired aspect ratio & dimensions is
        // at the beginning of the sorted list
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size size1, Camera.Size size2) {

                // Compute the size ratios
                float ratio1 = (float) size1.width / size1.height;
                float ratio2 = (float) size2.width / size2.height;

                boolean ratio1IsLandscape = ratio1 > 1f;
                boolean ratio2IsLandscape = ratio2 > 1f;
                if (ratio1IsLandscape == ratio2IsLandscape) {
                    // Compute the areas
                    int area1 = size1.width * size1.height;
                    int area2 = size2.width * size2.height;
                    // Compute the distances from the desired area
                    float diff1 = Math.abs(area1 - desiredArea);
                    float diff2 = Math.abs(area2 - desiredArea);
                    if (diff1 == diff2) {
                        // Sizes have the same dimensions, compute the distance from desired ratio
                        float ratioDiff1 = Math.abs(ratio1 - desiredRatio);
                        float ratioDiff2 = Math.abs(ratio2 - desiredRatio)
                                ;
                        if (ratioDiff1 == ratioDiff2) {
                            // Equal
                            return 0;
                        } else if (ratioDiff1 < ratioDiff2){
                            // Size 1 is closer to the desired aspect ratio
                            return -1;
                        } else {
                            // Size 1 is further from the desired aspect ratio
                            return 1;
                        }
                    } else if (diff1 < diff2) {
                        // Size 1 is closer to desired area
                        return -1;
                    } else {
                        // Size 1 is further from desired area
                        return 1;
                    }

                } else if (ratio1IsLandscape == desiredIsLandscape) {
                    // Size 1 matches desired orientation
                    return -1;
                } else {
                    // Size 2 matches desired orientation
                    return 1;
                }
            }
        });
        // Return the first item in the list
        return sizes.get(0);
    }

    /**
     * Requests the permission to use the camera, first showing a dialog explaining the request
     * if the rationale should be shown.
     */
    private void requestCameraPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            new ConfirmationDialog().show(getFragmentManager(), FRAGMENT_DIALOG);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * Returns the view in which the fragment displays overlays.
     *
     * @return Relative layout in which the fragment can display overlays
     */
    protected final TransformableRelativeLayout getViewOverlays() {
        return viewOverlays;
    }

    /**
     * Called before a picture is taken
     */
    protected void onBeforeCapture() {
    }

    /**
     * Start the camera
     */
    protected final void startCamera() {

        // Releases any camera already held, so a restart such as the one after a configuration
        // change can open it again.
        stopCamera();

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return;
        }

        // The camera is opened on the preview executor thread, off the main thread. If the
        // executor is null or shut down, as before onResume or after onPause, nothing starts.
        final ThreadPoolExecutor executor = getPreviewProcessingExecutor(); // Get the processing executor
        if (executor != null && !executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Find a camera facing the requested direction
                        int numberOfCameras = Camera.getNumberOfCameras();
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        for (int i = 0; i < numberOfCameras; i++) {
                            Camera.getCameraInfo(i, cameraInfo);
                            // The first camera matching getCameraFacing() is used. If none
                            // matches, camera is still null and the error dialog below lets the
                            // user cancel, which finishes the activity.
                            if (cameraInfo.facing == getCameraFacing()) {
                                // Found the camera
                                cameraOrientation = cameraInfo.orientation;
                                camera = Camera.open(i);
                                break;
                            }
                        }
                        if (camera == null) {
                            throw new Exception("Unable to access a front facing camera");
                        }
                        // If the fragment paused while the camera was opening, release it on the
                        // main thread, where onPause runs, unless another camera replaced it.
                        final Camera openedCamera = camera;
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (executor.isShutdown() && camera == openedCamera) {
                                    stopCamera();
                                }
                            }
                        });

                        // Setup the preview
                        setUpPreview();
                    } catch (Exception e) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = getActivity();
                                // Activity.isDestroyed exists only from API 17, so older versions
                                // skip that check.
                                if (activity != null && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Unable to start camera");
                                    builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Activity activity = getActivity();
                                            if (activity != null && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed()) && !activity.isFinishing()) {
                                                getActivity().setResult(Activity.RESULT_CANCELED);
                                                getActivity().finish();
                                            }
                                        }
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            }
                        });

                    }
                }
            });
        }
    }

    protected final CameraPreviewObservable getCameraPreviewObservable() {
        return cameraPreviewObservable;
    }

    /**
     * Called after the camera is opened. Configures the camera and the preview UI in the main
     * thread. Override this method to modify the preview setup.
     */
    protected void setUpPreview() {
        // Setup camera preview in the main thread
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity == null || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) || activity.isFinishing() || camera == null) {
                    return;
                }

                Camera.Parameters parameters = camera.getParameters();

                int angle;
                Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 0;
                        break;
                    case Surface.ROTATION_90:
                        angle = 90;
                        break;
                    case Surface.ROTATION_180:
                        angle = 180;
                        break;
                    case Surface.ROTATION_270:
                        angle = 270;
                        break;
                    default:
                        angle = 0;
                        break;
                }

                // Round the device rotation angle to the nearest multiple of 90
                int nextPerpendicularAngle = (angle + 45) / 90 * 90;

                deviceOrientation = 0;
                int extraRotationForOrientation;
                int previewRotation;

                if (getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // Front camera: compute the display orientation, the image rotation and
                    // the preview rotation
                    deviceOrientation = (cameraOrientation + angle) % 360;
                    deviceOrientation = (360-deviceOrientation) % 360;
                    extraRotationForOrientation = (angle + cameraOrientation) % 360;
                    // Example: front sensor at 270 with the display at 0 gives (270 - 0 + 360) %
                    // 360 = 270, an odd quarter turn, so the requested size below has width and
                    // height swapped.
                    previewRotation = (cameraOrientation - nextPerpendicularAngle + 360) % 360;

                } else {
                    // Back camera example: sensor at 90 and display at 90 give (90 - 90 + 360) %
                    // 360 = 0.
                    deviceOrientation = ((cameraOrientation - angle) + 360) % 360;
                    extraRotationForOrientation = (cameraOrientation - angle + 360) % 360;
                    previewRotation = (nextPerpendicularAngle + cameraOrientation) % 360;
                }
                // The camera does not rotate the JPEG (rotation is set to 0 below), so the needed
                // rotation is kept as an EXIF orientation. Values other than 90, 180 and 270 map
                // to normal.
                switch (extraRotationForOrientation) {
                    case 90:
                        exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                        break;
                    case 180:
                        exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                        break;
                    case 270:
                        exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                        break;
                    default:
                        exifOrientation = ExifInterface.ORIENTATION_NORMAL;
                        break;
                }

                // getView() must be non-null and laid out here. Its size in pixels drives both the
                // camera size choice and the scale below.
                Point viewSize = new Point(getView().getWidth(), getView().getHeight());

                Point cameraPreviewSize;
                // 90 or 270 degrees leave a remainder of 90, and the requested size is then the
                // view size with width and height swapped.
                if (previewRotation % 180 > 0) {
                    // Odd number extra rotation of the camera preview is 90 or 270 degrees.
                    cameraPreviewSize = new Point(viewSize.y, viewSize.x);
                } else {
                    cameraPreviewSize = new Point(viewSize);
                }
                // Choose the camera preview size
                float density = VerIDCameraFragment.this.getResources().getDisplayMetrics().density;
                // Convert the size to dp units
                cameraPreviewSize.x = (int) (cameraPreviewSize.x / density);
                cameraPreviewSize.y = (int) (cameraPreviewSize.y / density);
                previewSize = getOptimalCameraSizeForDimensions(parameters.getSupportedPreviewSizes(), cameraPreviewSize.x, cameraPreviewSize.y);
                // Set the preview format
                String previewValues = parameters.get("preview-format-values");
                // When preview-format-values contains this token, frames are labelled with the
                // NV12 constant instead of the reported preview format, which also changes the
                // buffer size computed in setUpPreviewCallback.
                if (previewValues != null && previewValues.contains("fslNV21isNV12")) {
                    previewFormat = IMAGE_FORMAT_CERIDIAN_NV12;
                } else {
                    previewFormat = parameters.getPreviewFormat();
                }

                // Adjust the size of the camera preview, keeping the aspect ratio
                Camera.Size previewViewSize;
                // The frame is shown turned by deviceOrientation, so for 90 or 270 the on-screen
                // aspect uses the camera size with its sides swapped.
                if (deviceOrientation % 180 > 0) {
                    previewViewSize = camera.new Size(previewSize.height, previewSize.width);
                } else {
                    previewViewSize = camera.new Size(previewSize.width, previewSize.height);
                }

                List<String> supportedModes = parameters.getSupportedFocusModes();
                if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                // setAutoFocusMoveCallback exists only from API 16 on.
                if (Build.VERSION.SDK_INT >= 16) {
                    camera.setAutoFocusMoveCallback(VerIDCameraFragment.this);
                }
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                // Keeps JPEG pixels in sensor orientation; the required rotation is reported
                // through getExifOrientation instead.
                parameters.setRotation(0);

                // Allow to further configure the camera parameters by sub-classes
                configureParameters(parameters);
                Log.d("CameraFocus", "setFocusMode " + parameters.getFocusMode());
                camera.setParameters(parameters);
                // Set the orientation of the camera
                camera.setDisplayOrientation(deviceOrientation);
                // Read back after setParameters, from the parameters the camera actually holds.
                supportsNativeFaceDetection = camera.getParameters().getMaxNumDetectedFaces() > 0;

                // Must come after previewFormat and previewSize are set above, because the buffer
                // size depends on both.
                setUpPreviewCallback();

                float scale;
                // The larger of the two fill scales is taken, so the preview covers the whole view
                // and overflows on one side. Example: a 1080x1920 view (ratio 0.5625) against
                // 480x640 (ratio 0.75) takes the else branch, scale 1920 / 640 = 3, giving
                // 1440x1920. That is 360 px wider than the view and centered by its layout rule.
                if ((float) viewSize.x / viewSize.y > (float) previewViewSize.width / previewViewSize.height) {
                    // Scale to make the camera preview fill the view horizontally
                    scale = (float) viewSize.x / previewViewSize.width;
                } else {
                    // Scale to make the camera preview fill the view vertically
                    scale = (float) viewSize.y / previewViewSize.height;
                }

                previewViewSize.width = (int) (previewViewSize.width * scale);
                previewViewSize.height = (int) (previewViewSize.height * scale);

                // Set the preview view size, the view will resize itself
                cameraSurfaceView.setCamera(camera);
                cameraSurfaceView.setFixedSize(previewViewSize.width, previewViewSize.height);
                isPreviewing = true;
                notifyPreviewStarted();
            }
        });
    }

    /**
     * Stops the camera
     */
    protected final void stopCamera() {
        // The camera is released synchronously on the calling thread, while the flags and the
        // observable are reset on the main thread. Preview-stopped is notified only when a camera
        // was open.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    isPreviewing = false;
                    isTakingPicture = false;
                    notifyPreviewStopped();
                }
            });
        }
        // Runs even when no camera was open, so the preview view does not keep a released camera.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cameraSurfaceView != null) {
                    // Unset camera from the preview view
                    cameraSurfaceView.setCamera(null);
                }
            }
        });
    }

    /**
     * Configure the preview callback used for buffers
     */
    protected void setUpPreviewCallback() {
        int bufferSize = 0;
        if (previewFormat == IMAGE_FORMAT_CERIDIAN_NV12) {
            // Size in bytes of a single NV12 frame.
            // One pixel uses 12 bits:
            // 1. Y plane: Each pixel in this plane is an 8-bit Y value. The value of bpp is 8.
            // 2. 2D UV plane with 2 subsamples: Each pixel in this plane has a U value and a V value. U and V values are subsampled at the rate of one U, V quartet per 4 pixels. U and V are at quarter the resolution of Y. The effective bpp is 4.
            bufferSize = (previewSize.width * previewSize.height * 12 + 7) / 8;
        } else {
            // For formats without a fixed bit depth getBitsPerPixel returns -1, which would make
            // the size negative. NV21 at 12 bits per pixel and 640x480 gives 460,800 bytes.
            int bitsPerPixel = ImageFormat.getBitsPerPixel(previewFormat);
            bufferSize = previewSize.width * previewSize.height * bitsPerPixel / 8;
        }
        // Exactly one buffer is queued, so onPreviewFrame must return every buffer it receives or
        // no more preview frames arrive.
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.setPreviewCallbackWithBuffer(this);
    }

    /**
     * Call this method after the camera preview has been started
     */
    protected void notifyPreviewStarted() {
        cameraPreviewObservable.setIsPreviewStarted(true);
    }

    /**
     * Call this method after the camera preview has been stopped
     */
    protected void notifyPreviewStopped() {
        cameraPreviewObservable.setIsPreviewStarted(false);
    }

    /**
     * Override this method to define which camera should be used. The default camera is
     * {@link android.hardware.Camera.CameraInfo#CAMERA_FACING_FRONT}.
     */
    protected int getCameraFacing() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Get the orientation of the image in the EXIF metadata
     */
    protected final int getExifOrientation() {
        return exifOrientation;
    }

    /**
     * Returns the executor running the preview processing.
     *
     * @return The executor running the preview processing
     */
    protected final ThreadPoolExecutor getPreviewProcessingExecutor() {
        return previewProcessingExecutor;
    }

    /**
     * Starts preview and image processing executors
     */
    protected final void startProcessingExecutors() {
        stopProcessingExecutors();
        // With 0 core threads, at most 1 thread and an unbounded queue, tasks run one at a time in
        // submission order on a single low-priority thread. A keep-alive of Long.MAX_VALUE ns
        // means an idle thread is practically never reclaimed. DiscardPolicy silently drops tasks
        // submitted after shutdown.
        imageProcessingExecutor = new ThreadPoolExecutor(0, 1, Long.MAX_VALUE, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory(Thread.MIN_PRIORITY), new ThreadPoolExecutor.DiscardPolicy());
        previewProcessingExecutor = new ThreadPoolExecutor(0, 1, Long.MAX_VALUE, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory(Thread.MIN_PRIORITY), new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * Stops preview and image processing executors
     */
    protected final void stopProcessingExecutors() {
        if (imageProcessingExecutor != null && !imageProcessingExecutor.isShutdown()) {
            // shutdownNow interrupts the running task and drops queued ones. The fields are then
            // nulled, so onPreviewFrame and startCamera see no executor until
            // startProcessingExecutors runs again.
            imageProcessingExecutor.shutdownNow();
        }
        imageProcessingExecutor = null;
        if (previewProcessingExecutor != null && !previewProcessingExecutor.isShutdown()) {
            previewProcessingExecutor.shutdownNow();
        }
        previewProcessingExecutor = null;
    }

    /**
     * Configure additional camera parameters before they are applied to the camera.
     * Override this method in subclasses to further configure the camera.
     *
     * @param parameters Camera parameters
     */
    protected void configureParameters(Camera.Parameters parameters) {
    }

    /**
     * Run a runnable in the main thread
     *
     * @param runnable Runnable
     */
    protected final void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns. From any other
        // thread it is posted and runs later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Called when an image is captured by the camera
     *
     * @param imageData Image data
     */
    protected void onImageCaptured(byte[] imageData) {
    }

    /**
     * Shows an error message dialog.
     */
    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";

        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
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
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.finish();
                        }
                    })
                    .create();
        }

    }

    /**
     * A thread factory that creates threads with a predefined priority.
     *
     */
    private static final class PriorityThreadFactory implements ThreadFactory {
        /**
         * The predefined thread priority
         */
        private final int threadPriority;

        /**
         * Constructor
         *
         * @param priority The thread priority
         */
        public PriorityThreadFactory(int priority) {
            threadPriority = priority;
        }

        /**
         * Create a new thread
         *
         * @param r The runnable to execute on the thread
         */
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(threadPriority);
            return t;
        }
    }

    /**
     * Called when a picture is taken
     *
     * @param imageData The image data in JPEG format
     * @param camera    The camera object
     */
    @Override
    public void onPictureTaken(final byte[] imageData, final Camera camera) {

        final Activity activity = getActivity();
        // The camera stops its preview after takePicture, so it is restarted here on the UI
        // thread. isTakingPicture is cleared only after onImageCaptured returns. The continuous
        // focus mode is restored because PictureCaptureTask may have switched the camera to auto
        // focus.
        if (activity == null || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resume preview
                camera.startPreview();
                // Reset auto focus after restarting the preview
                Log.d("CameraFocus", "cancelAutoFocus");
                camera.cancelAutoFocus();
                onCameraPreviewStarted(camera);
                onImageCaptured(imageData);

                isTakingPicture = false;
                Camera.Parameters parameters = camera.getParameters();
                List<String> supportedModes = parameters.getSupportedFocusModes();
                // With no focus mode list, the mode is left as it is.
                if (supportedModes == null) {
                    return;
                }
                if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                        || supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    // Reset focus mode in case it was changed
                    if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                    Log.d("CameraFocus", "setFocusMode " + parameters.getFocusMode());
                    camera.setParameters(parameters);
                }
            }
        });
    }

    /**
     * Called when the camera preview is started
     *
     * @param camera Camera object
     */
    @Override
    public void onCameraPreviewStarted(Camera camera) {

    }

    /**
     * Called on camera focus move
     *
     * @param moving Is the camera focusing
     * @param camera Camera object
     */
    @Override
    public void onAutoFocusMoving(boolean moving, Camera camera) {
        Log.d(TAG, moving ? "Focus started" : "Focus finished");
    }

    /**
     * Called when the fragment configuration changes
     *
     * @param newConfig The new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Restarts the camera so orientations and the preview size are recomputed for the new
        // rotation.
        startCamera();
    }

    /**
     * Create the fragment's view
     *
     * @param inflater           Layout inflater
     * @param container          Layout for the fragment's view
     * @param savedInstanceState Bundle
     * @return The fragment's root view
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TransformableRelativeLayout fragmentView = new TransformableRelativeLayout(container.getContext());
        fragmentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        fragmentView.setBackgroundResource(android.R.color.black);
        cameraSurfaceView = createCameraPreviewView();
        // The fixed id lets the ALIGN_* rules of the overlay layout below refer to the preview
        // view.
        cameraSurfaceView.setId(2);
        cameraSurfaceView.setListener(this);
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        previewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        cameraSurfaceView.setLayoutParams(previewLayoutParams);
        fragmentView.addView((View) cameraSurfaceView);
        cameraOverlaysView = new TransformableRelativeLayout(getActivity());
        RelativeLayout.LayoutParams overlaysLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        overlaysLayout.addRule(RelativeLayout.ALIGN_LEFT, cameraSurfaceView.getId());
        overlaysLayout.addRule(RelativeLayout.ALIGN_TOP, cameraSurfaceView.getId());
        overlaysLayout.addRule(RelativeLayout.ALIGN_RIGHT, cameraSurfaceView.getId());
        overlaysLayout.addRule(RelativeLayout.ALIGN_BOTTOM, cameraSurfaceView.getId());
        overlaysLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        cameraOverlaysView.setLayoutParams(overlaysLayout);
        fragmentView.addView(cameraOverlaysView);
        // Unlike cameraOverlaysView, which is aligned to the preview view's bounds, this layer
        // fills the whole fragment view.
        viewOverlays = new TransformableRelativeLayout(getActivity());
        RelativeLayout.LayoutParams faceOverlaysLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewOverlays.setLayoutParams(faceOverlaysLayout);
        fragmentView.addView(viewOverlays);
        return fragmentView;
    }

    /**
     * Stop the camera when the fragment is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCamera();
    }

    /**
     * Pause the camera and stop executors
     */
    @Override
    public void onPause() {
        super.onPause();
        stopCamera();
        stopProcessingExecutors();
        // The keep-screen-on flag added in onResume is cleared only when the activity is
        // finishing.
        if (getActivity() != null && getActivity().isFinishing()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Called when a preview frame is captured. Processes the preview and calls the preview callback, when appropriate
     *
     * @param data   Preview frame data
     * @param camera Camera object
     */
    @Override
    public void onPreviewFrame(byte[] data, final Camera camera) {
        ThreadPoolExecutor previewExecutor = getPreviewProcessingExecutor();
        // Only one frame is processed at a time. While the executor is running or has queued work,
        // the frame is dropped and its buffer handed straight back, since with a single callback
        // buffer the camera has nowhere to put the next frame until it is returned. A null
        // executor, as after onPause, also drops the frame.
        if (previewExecutor == null || previewExecutor.getActiveCount() + previewExecutor.getQueue().size() > 0) {
            camera.addCallbackBuffer(data);
            // Executor busy
            return;
        }
        // The copy is needed because the buffer goes back to the camera on the next line and is
        // overwritten by the next frame while the executor may still be reading this one.
        final byte[] dataCopy = Arrays.copyOf(data, data.length);
        camera.addCallbackBuffer(data);
        previewExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // previewFormat and previewSize are read when the task runs, not when the frame
                // arrived.
                YuvImage yuvImage = new YuvImage(dataCopy, previewFormat, previewSize.width, previewSize.height, null);
                onPreviewImage(yuvImage);
            }
        });
    }

    /**
     * Called when a preview frame is captured. The callback is called on a separate thread, which
     * should be set by calling {@link #startProcessingExecutors()}.
     *
     * @param image The image captured by the camera
     */
    protected void onPreviewImage(YuvImage image) {

    }

    /**
     * Handles the result of the camera permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // The request counts as denied unless there is exactly one result and it is granted.
            // An empty result array also shows the error dialog.
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ErrorDialog.newInstance(getString(R.string.access_to_camera)).show(getFragmentManager(), FRAGMENT_DIALOG);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            startCamera();
        }
    }

    /**
     * Start the camera and start preview and image processing executors
     */
    @Override
    public void onResume() {
        super.onResume();
        // The executors must exist before startCamera, which opens the camera on the preview
        // executor.
        startProcessingExecutors();
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        startCamera();
    }

    /**
     * Stop the camera
     */
    @Override
    public void onStop() {
        super.onStop();
        stopCamera();
    }

    /**
     * A dialog requesting permission to use the camera if that permission hasn't yet been granted.
     */
    public static class ConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            return new AlertDialog.Builder(activity)
                    .setMessage(R.string.access_to_camera)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CAMERA_PERMISSION);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    })
                    .create();
        }

    }

    /**
     * The camera preview view
     *
     * @return Camera preview view
     */
    protected ICameraPreviewView createCameraPreviewView() {
        return new CameraSurfaceView(getActivity(), null);
    }

    /**
     * Get the camera preview view
     *
     * @return The camera preview view object
     */
    protected final ICameraPreviewView getCameraPreviewView() {
        return cameraSurfaceView;
    }

    public static final class CameraPreviewObservable extends Observable {
        private boolean isPreviewStarted = false;

        /**
         * Protected constructor
         */
        protected CameraPreviewObservable() {

        }

        /**
         * Get the camera preview status
         *
         * @return {@code true} if the camera preview is started, or {@code false} if not
         */
        public boolean getIsPreviewStarted() {
            return isPreviewStarted;
        }

        /**
         * Called by the Ver-ID camera fragment to notify observers of a change in preview status
         *
         * @param isPreviewStarted Is the camera preview started
         */
        void setIsPreviewStarted(boolean isPreviewStarted) {
            // Observers are notified only when the value actually changes. setChanged is required,
            // or notifyObservers does nothing.
            if (this.isPreviewStarted != isPreviewStarted) {
                this.isPreviewStarted = isPreviewStarted;
                setChanged();
                notifyObservers();
            }
        }
    }
}
