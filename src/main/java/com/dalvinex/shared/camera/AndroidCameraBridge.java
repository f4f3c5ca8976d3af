package com.dalvinex.shared.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Android Camera bridge for managing built-in cameras on Android devices.
 */
public class AndroidCameraBridge implements Camera.PreviewCallback {
    private static final String TAG = "AndroidCameraBridge";
    private final Object syncRoot = new Object();
    private Context context;
    private Camera camera;
    private boolean isAcquired;
    private int pictureQuality = 100;
    private int pictureFormat = ImageFormat.JPEG;
    private boolean isPreviewing;
    /**
     * Copy-on-write so listeners can be added or removed while background threads iterate over
     * them to deliver frames and pictures.
     */
    private List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private boolean isTakingPicture;
    private boolean isAutoFocusing;
    private PhotoCallbackListener photoCallbackListener = new PhotoCallbackListener();
    private AutoFocusCallbackListener autoFocusCallbackListener = new AutoFocusCallbackListener();
    private int frameWidth;
    private int frameHeight;
    /**
     * Stays -1 until setDisplayOrientation succeeds on an acquired camera.
     */
    private int displayOrientation = -1;
    private int cameraId;
    /**
     * Non-null while an acquisition is in flight; startAcquireCameraTask uses this to avoid
     * starting a second one.
     */
    AcquireCameraTask acquireCameraTask;

    public AndroidCameraBridge(Context context) {
        this.context = context;
        cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Cancel the acquire camera task if it is running
     */
    private void cancelAcquireCameraTask() {
        if (acquireCameraTask != null) {
            // The task's onCancelled also clears the field, so a later beginAcquire can start a
            // fresh task.
            acquireCameraTask.cancel(true);
            acquireCameraTask = null;
        }
    }

    private void notifyPreviewStateChanged() {
        for (CameraListener listener : listeners) {
            listener.onPreviewStateChanged(isPreviewing);
        }
    }

    /**
     * Asynchronous camera acquisition task
     * Acquire the camera asynchronously
     * Do any long running actions
     */
    class AcquireCameraTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Acquire the camera and set its parameters
         * @param params Unused
         * @return Has the camera been acquired
         */
        protected Boolean acquireCamera(Void... params) {
            // Holds syncRoot for the whole open-and-configure sequence so release and frame
            // delivery can't see a half-configured camera.
            synchronized (syncRoot) {
                boolean didAcquire = false;
                try {
                    if (isAcquired) {
                        Log.w(TAG, "Camera is already acquired. Release it before re-initializing!");
                    } else {
                        camera = Camera.open(cameraId);
                        Camera.Parameters params2 = camera.getParameters();
                        params2.setPictureFormat(pictureFormat);
                        params2.setJpegQuality(pictureQuality);
                        // A 0x0 thumbnail size tells the camera not to embed a thumbnail in the
                        // JPEG.
                        params2.setJpegThumbnailSize(0, 0);
                        List<String> focusModes = params2.getSupportedFocusModes();
                        // Modes are set only if supported, because setParameters rejects
                        // unsupported values.
                        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            params2.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                        List<String> flashModes = params2.getSupportedFlashModes();
                        // getSupportedFlashModes returns null on cameras without a flash.
                        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            params2.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                        camera.setParameters(params2);
                        // A single buffer sized for one preview frame; with
                        // setPreviewCallbackWithBuffer, frames arrive only while a buffer is
                        // queued, so at most one frame is in flight.
                        camera.addCallbackBuffer(new byte[getPreviewFrameBufferSize()]);
                        camera.setPreviewCallbackWithBuffer(AndroidCameraBridge.this);
                        didAcquire = true;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error acquiring camera!", e);
                    if (!isAcquired && camera != null) {
                        camera.release();
                        camera = null;
                    }
                }
                // Any exception leaves isAcquired false, and that result is what listeners
                // receive.
                isAcquired = didAcquire;
                return isAcquired;
            }
        }

        /**
         * Execute the camera acquisition task on the background thread
         * @param params Unused
         * @return has camera been acquired
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return acquireCamera(params);
        }

        /**
         * When the camera has been acquired
         * @param didAcquire Has the camera been acquired
         */
        @Override
        protected void onPostExecute(Boolean didAcquire) {
            // Runs on the main thread, so onCameraAcquired is delivered there.
            notifyCameraAcquired(didAcquire);
        }

        /**
         * Notify listeners on the main thread that the camera has been acquired
         * @param didAcquire Has the camera been acquired
         */
        protected void notifyCameraAcquired(Boolean didAcquire) {
            for (CameraListener listener : AndroidCameraBridge.this.listeners) {
                listener.onCameraAcquired(didAcquire);
            }
        }
    }

    /**
     * Registers a listener.
     *
     * @param listener Listener to add
     */
    public void addListener(CameraListener listener) {
        listeners.add(listener);
    }

    /**
     * Creates an instance of asynchronously acquire camera task
     */
    public void beginAcquire() {
        synchronized (syncRoot) {
            startAcquireCameraTask();
        }
    }

    /**
     * Auto-focus the camera right away.
     *
     * @return If focusing started or not
     */
    public boolean beginAutoFocus() {
        boolean autoFocusing = false;
        synchronized (syncRoot) {
            if (!isAcquired) {
                Log.w(TAG, "beginAutoFocus() - Camera not acquired!");
            } else if (!isPreviewing) {
                Log.w(TAG, "Cannot initiate auto-focus when camera is not previewing!");
            } else if (!isAutoFocusing) {
                // Set before calling autoFocus so a second call is refused until the callback
                // clears it.
                isAutoFocusing = true;
                camera.autoFocus(autoFocusCallbackListener);
                autoFocusing = isAutoFocusing;
            } else {
                Log.w(TAG, "Camera is already auto-focusing!");
            }
        }
        return autoFocusing;
    }

    /**
     * Cancel camera acquisition.
     */
    public void cancelAcquire() {
        synchronized (syncRoot) {
            cancelAcquireCameraTask();
        }
    }

    /**
     * Cancel auto-focusing
     */
    public void cancelAutoFocus() {
        // Does nothing unless a focus started by beginAutoFocus is still pending.
        synchronized (syncRoot) {
            if (isAutoFocusing) {
                camera.cancelAutoFocus();
                isAutoFocusing = false;
            }
        }
    }

    /**
     * Get adjusted orientation for varying device rotations.
     *
     * @param degrees Desired rotation in degrees
     * @return Adjusted rotation in degrees
     */
    public int getAdjustedDisplayOrientation(int degrees) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int result;
        // Front-facing handling depends on the camera ID equalling CAMERA_FACING_FRONT; the
        // degrees argument is added before mirroring. A sensor orientation of 270 with degrees 0
        // gives 90.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (cameraInfo.orientation + degrees) % 360) % 360;  // compensate the mirror
        } else { // back-facing
            // Back camera example: sensor 90 with degrees 0 gives 90, and with degrees 270 gives
            // (90 - 270 + 360) % 360 = 180.
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Method that returns camera ID.
     *
     * @return integer with camera ID
     */
    public int getCameraId() {
        return cameraId;
    }

    /**
     * Get camera orientation in degrees.
     *
     * @return Camera orientation in degrees
     */
    public int getCameraOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(getCameraId(), cameraInfo);
        return cameraInfo.orientation;
    }

    /**
     * Looks for the closest supported camera size.
     * @param rotation Rotation in degrees; width and height are swapped for 90 and 270
     * @param w Desired width
     * @param h Desired height
     * @param cameraSupportedSizes Sizes supported by the camera
     * @return The matching size, or null if the list is empty
     */
    public Camera.Size getClosestSize(int rotation, int w, int h,
                                      List<Camera.Size> cameraSupportedSizes) {
        Log.d(TAG, String.format("Searching for closest size with Width: %d, Height: %d", w, h));

        // Dimensions are swapped for portrait rotations so they compare against the camera's
        // landscape sizes.
        if (rotation == 90 || rotation == 270) {
            Log.d(TAG, "Swapping height/width");
            int tmp = w;
            w = h;
            h = tmp;
        }

        Camera.Size correctSize = null;
        float previewAspectRatio = (float) w / (float) h;
        float minDiff = Float.MAX_VALUE;
        float ROUNDING_TOLERANCE = 0.20F;

        // 20% tolerance on each side, truncated to int: 1280x720 accepts widths 1024–1536 and
        // heights 576–864.
        int widthUpperLimit = w + (int) (w * ROUNDING_TOLERANCE);
        int widthLowerLimit = w - (int) (w * ROUNDING_TOLERANCE);
        int heightUpperLimit = h + (int) (h * ROUNDING_TOLERANCE);
        int heightLowerLimit = h - (int) (h * ROUNDING_TOLERANCE);

        for (Camera.Size whiteSize : cameraSupportedSizes) {
            String text = String.format("Supported Size: W: %d, H: %d", whiteSize.width, whiteSize.height);
            Log.d(TAG, text);
            // The first size in list order that matches exactly or falls within tolerance wins,
            // even if a later size is closer.
            if (whiteSize.height == h && whiteSize.width == w) {
                correctSize = whiteSize;
                break;
            } else if ((whiteSize.width >= widthLowerLimit && whiteSize.width <= widthUpperLimit) && (whiteSize.height >= heightLowerLimit && whiteSize.height <= heightUpperLimit)) {
                correctSize = whiteSize;
                break;
            }
        }

        // Fallback picks the size with the smallest aspect-ratio difference, keeping the earliest
        // on ties; an empty list still returns null.
        if (correctSize == null) {
            Log.d(TAG, "Couldn't find a match within supplied variance. Trying again without variance restriction");
            for (Camera.Size whiteSize : cameraSupportedSizes) {
                float aspectRatio = (float) whiteSize.width / (float) whiteSize.height;
                float diff = Math.abs(previewAspectRatio - aspectRatio);
                if (correctSize == null || diff < minDiff) {
                    correctSize = whiteSize;
                    minDiff = diff;
                }
            }
        }
        return correctSize;
    }

    /**
     * Get the current display orientation
     *
     * @return display orientation in degrees
     */
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * Get picture quality.
     *
     * @return Integer representing quality level.
     */
    public int getPictureQuality() {
        return pictureQuality;
    }

    /**
     * Requires an acquired camera.
     */
    public Camera.Size getPictureSize() {
        return camera.getParameters().getPictureSize();
    }

    /**
     * Calculate the size of the preview frame buffer.
     *
     * @return Size of preview frame in bytes
     */
    public int getPreviewFrameBufferSize() {
        Camera.Parameters parameters = camera.getParameters();
        int bufferSize = parameters.getPreviewSize().width * parameters.getPreviewSize().height;
        // Bits per pixel depends on the preview format: 640x480 in NV21 at 12 bits gives 640 * 480
        // * 12 / 8 = 460800 bytes.
        bufferSize = bufferSize * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
        return bufferSize;
    }

    /**
     * Requires an acquired camera.
     */
    public Camera.Size getPreviewSize() {
        return camera.getParameters().getPreviewSize();
    }

    /**
     * Get supported picture sizes.
     * @return A list of supported picture sizes, or null if there is no camera.
     */
    public List<Camera.Size> getSupportedPictureSizes() {
        return camera == null ? null : camera.getParameters().getSupportedPictureSizes();
    }

    /**
     * @return A list of supported preview sizes, or null if there is no camera.
     */
    public List<Camera.Size> getSupportedPreviewSizes() {
        return camera == null ? null : camera.getParameters().getSupportedPreviewSizes();
    }

    /**
     * Camera device has been acquired.
     * @return  True = yes  False = no
     */
    public boolean isAcquired() {
        return isAcquired;
    }

    /**
     * Is currently auto-focusing.
     * @return  True = yes  False = no
     */
    public synchronized boolean isAutoFocusing() {
        return isAutoFocusing;
    }

    /**
     * Is currently displaying preview frames.
     * @return  True = yes  False = no
     */
    public boolean isPreviewing() {
        return isPreviewing;
    }

    /**
     * Is currently displaying with torch.
     * @return True = yes  False = no
     */
    public boolean isTorchEnabled() {
        boolean isEnabled = false;
        if (!isAcquired) {
            Log.w(TAG, "isTorchEnabled() - Camera not acquired!");
        } else {
            Camera.Parameters params = camera.getParameters();
            String flashMode = params.getFlashMode();
            if (flashMode != null && flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                isEnabled = true;
            }
        }
        return isEnabled;
    }

    /**
     * Method executed when preview frame data is received. Notifies all camera listeners of
     * new preview frames.
     * @param data Preview frame data
     * @param camera Camera that delivered the frame
     */
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // With no listeners, the buffer goes straight back to the camera.
        if (listeners.isEmpty()) {
            camera.addCallbackBuffer(data);
            return;
        }
        if (!listeners.isEmpty()) {
            boolean hasFrameListener = false;
            for (CameraListener listener : listeners) {
                if (listener instanceof CameraPreviewFrameListener) {
                    hasFrameListener = true;
                    break;
                }
            }
            // Without a frame listener, the buffer goes straight back to the camera so frames keep
            // arriving.
            if (!hasFrameListener) {
                camera.addCallbackBuffer(data);
                return;
            }
            // Notify frame listeners on a background thread
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Frames are dropped, and their buffer is not queued back, once the camera has
                    // been released.
                    synchronized (syncRoot) {
                        if (isAcquired && AndroidCameraBridge.this.camera != null) {
                            YuvImage yuvImage = new YuvImage(data, camera.getParameters()
                                    .getPreviewFormat(), getPreviewSize().width, getPreviewSize().height, null);
                            // Uses the sensor orientation, not the display orientation.
                            int orientation = degreesOfRotationToEXIFOrientation(getCameraOrientation());
                            for (CameraListener listener : listeners) {
                                if (listener instanceof CameraPreviewFrameListener) {
                                    ((CameraPreviewFrameListener)listener).onPreviewFrame(yuvImage, orientation);
                                }
                            }
                            // The same byte array is queued back only after every frame listener
                            // returns, so the next frame waits for them.
                            camera.addCallbackBuffer(data);
                        }
                    }
                }
            });
        }
    }

    /**
     * Release the camera.
     */
    public void release() {
        synchronized (syncRoot) {
            if (isAcquired) {
                Log.d(TAG, "Releasing Camera");
                // Preview, picture and focus flags are cleared along with camera and isAcquired.
                if (camera != null) {
                    camera.release();
                    camera = null;
                    isAcquired = false;
                    isPreviewing = false;
                    isTakingPicture = false;
                    isAutoFocusing = false;
                }
            }
        }
    }

    /**
     * Remove camera listener.
     * @param listener Listener to remove
     */
    public void removeListener(CameraListener listener) {
        listeners.remove(listener);
    }

    /**
     * Set the ID of the camera to acquire.
     * @param cameraId Camera ID
     */
    public void setCameraId(int cameraId) {
        // Applies to the next acquisition; orientation calculations use the new ID right away.
        this.cameraId = cameraId;
    }

    /**
     * Set desired picture size, will be rounded to closest available setting.
     * @param orientation Display orientation in degrees
     * @param width Desired width
     * @param height Desired height
     */
    public void setDesiredPictureSize(int orientation, int width, int height) {
        if (!isAcquired) {
            Log.w(TAG, "setDesiredPreviewSize() - Camera not acquired!");
        } else {
            // Preview is stopped before the size change and is not restarted here; the caller must
            // call startPreview again.
            if (isPreviewing) {
                stopPreview();
            }
            Camera.Parameters cachedParams = camera.getParameters();
            List<Camera.Size> supportedPictureSizes = cachedParams.getSupportedPictureSizes();
            orientation = getAdjustedDisplayOrientation(orientation);

            // The rotation passed in is the adjusted camera rotation, not the raw display
            // rotation.
            Camera.Size closestSize = getClosestSize(orientation, width, height, supportedPictureSizes);
            int bestWidth = closestSize.width;
            int bestHeight = closestSize.height;
            Log.d(TAG, "Selected Picture Size w => " + bestWidth + "; h => " + bestHeight);

            cachedParams.setPictureSize(bestWidth, bestHeight);
            camera.setParameters(cachedParams);
        }
    }

    /**
     * Set desired dimension of preview display area.
     * @param orientation Display orientation in degrees
     * @param width Desired width
     * @param height Desired height
     */
    public void setDesiredPreviewSize(int orientation, int width, int height) {
        if (!isAcquired) {
            Log.w(TAG, "setDesiredPreviewSize() - Camera not acquired!");
        } else {
            // Preview is stopped before the size change and is not restarted here.
            if (isPreviewing) {
                stopPreview();
            }
            Camera.Parameters params = camera.getParameters();
            List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
            orientation = getAdjustedDisplayOrientation(orientation);

            Camera.Size closestSize = getClosestSize(orientation, width, height, supportedPreviewSizes);
            int bestWidth = closestSize.width;
            int bestHeight = closestSize.height;
            Log.d(TAG, "Starting Preview with Size w => " + bestWidth + "; h => " + bestHeight);

            params.setPreviewSize(bestWidth, bestHeight);
            camera.setParameters(params);
            camera.setPreviewCallbackWithBuffer(null);
            camera.addCallbackBuffer(new byte[getPreviewFrameBufferSize()]);
            camera.setPreviewCallbackWithBuffer(this);
        }
    }

    /**
     * Sets the display orientation of the preview images.
     * @param displayOrientation The orientation in clockwise degrees.
     */
    public void setDisplayOrientation(int displayOrientation) {
        if (!isAcquired) {
            Log.w(TAG, "setDisplayOrientation() - Camera not acquired!");
        } else {
            Log.d(TAG, "setDisplayOrientation to degrees: " + displayOrientation);
            int adjustedDisplayOrientation = getAdjustedDisplayOrientation(displayOrientation);
            Log.d(TAG, "Adjusted display orientation => " + adjustedDisplayOrientation);
            // The camera gets the adjusted value, but the raw degrees are stored and returned by
            // getDisplayOrientation.
            camera.setDisplayOrientation(adjustedDisplayOrientation);
            this.displayOrientation = displayOrientation;
        }
    }

    /**
     * Set picture orientation for device rotations.
     * @param degrees Desired orientation in degrees
     */
    public void setPictureOrientation(int degrees) {
        if (!isAcquired) {
            Log.w(TAG, "setPictureOrientation() - Camera not acquired!");
        } else {
            Log.d(TAG, "setPictureOrientation to degrees: " + degrees);
            degrees = getAdjustedDisplayOrientation(degrees);
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Mirrors the front camera rotation: adjusted 90 becomes 270, and 0 stays 0
                // instead of 360.
                degrees = (360 - degrees >= 360 ? 0 : 360 - degrees);
            }
            Camera.Parameters params = camera.getParameters();
            params.setRotation(degrees);
            camera.setParameters(params);
        }
    }

    /**
     * Set picture quality.
     * @param pictureQuality Quality level integer.
     */
    public void setPictureQuality(int pictureQuality) {
        // Only read when the camera is acquired, so a change takes effect on the next acquisition.
        this.pictureQuality = pictureQuality;
    }

    /**
     * Set preview display in a user interface container.
     * @param holder Surface holder shown to the user
     * @throws IOException
     */
    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        if (!isAcquired) {
            Log.w(TAG, "setPreviewDisplay() - Camera not acquired!");
        } else {
            camera.setPreviewDisplay(holder);
        }
    }

    /**
     * Force set preview size, Note: this does not check if the selected size is supported, use
     * getSupportedPreviewSizes().contains() method to verify preview size is supported,
     * or setDesiredPreviewSize() for best results and automatic assignment of supported size.
     * @param width Preview width
     * @param height Preview height
     */
    public void setPreviewSize(int width, int height) {
        // Requires an acquired camera; isAcquired is not checked here.
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(width, height);
        camera.setParameters(params);
    }

    /**
     * Set the state of the torch.
     * @param torchEnabled Should the torch be turned on or off
     */
    public void setTorchEnabled(boolean torchEnabled) {
        if (!isAcquired) {
            Log.w(TAG, "setPreviewDisplay() - Camera not acquired!");
        } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))  {
            Log.w(TAG, "Flash not supported!");
        } else {
            // Turning the torch off selects FLASH_MODE_OFF.
            String flashMode = torchEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            Camera.Parameters params = camera.getParameters();
            List<String> supportedFlashModes = params.getSupportedFlashModes();
            // The supported-mode check applies only when enabling; disabling always writes
            // FLASH_MODE_OFF.
            if (!torchEnabled || supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
                boolean wasPreviewing = isPreviewing;
                // Preview is paused around the parameter change and resumed only if it was running
                // before.
                if (wasPreviewing) {
                    stopPreview();
                }
                params.setFlashMode(flashMode);
                camera.setParameters(params);
                if (wasPreviewing) {
                    startPreview();
                }
            }
        }
    }

    /**
     * Start preview if the camera is acquired.
     */
    public void startPreview() {
        if (!isAcquired) {
            Log.w(TAG, "startPreview() - Camera not acquired!");
        } else {
            Log.d(TAG, "startPreview");
            // Calling this again while already previewing still notifies listeners.
            camera.startPreview();
            isPreviewing = true;
            notifyPreviewStateChanged();
        }
    }

    /**
     * Stop preview if the camera is acquired and previewing.
     */
    public void stopPreview() {
        if (!isAcquired) {
            Log.w(TAG, "stopPreview() - Camera not acquired!");
        } else if (isPreviewing) {
            camera.stopPreview();
            isPreviewing = false;
            notifyPreviewStateChanged();
        }
    }

    /**
     * Take a picture if allowed.
     * @return If taking the picture started or not
     */
    public boolean takePicture() {
        boolean initiatedPhotoTaking = false;
        synchronized (syncRoot) {
            if (!isAcquired) {
                Log.w(TAG, "takePicture() - Camera not acquired!");
            } else if (!isPreviewing) {
                Log.w(TAG, "Cannot take picture when camera is not previewing!");
            } else if (!isTakingPicture) {
                // Set before takePicture and cleared by the picture callback, which refuses
                // overlapping captures.
                isTakingPicture = true;
                // No shutter or raw callbacks; only the JPEG callback is registered.
                try {
                    camera.takePicture(null, null, photoCallbackListener);
                } catch (RuntimeException e) {
                    isTakingPicture = false;
                    throw e;
                }
                initiatedPhotoTaking = isTakingPicture;
            } else {
                Log.w(TAG, "Camera is already taking a picture!");
            }
        }
        return initiatedPhotoTaking;
    }

    /**
     * Start acquiring the camera asynchronously unless an acquire camera task is already running
     */
    private void startAcquireCameraTask() {
        // An acquisition already in flight makes repeated calls no-ops.
        if (acquireCameraTask == null) {
            acquireCameraTask = new AcquireCameraTask() {
                @Override
                protected void onPostExecute(Boolean didAcquire) {
                    notifyCameraAcquired(didAcquire);
                }

                @Override
                protected void notifyCameraAcquired(Boolean didAcquire) {
                    super.notifyCameraAcquired(didAcquire);
                    // Clearing the field after notifying lets the next beginAcquire start a new
                    // task.
                    acquireCameraTask = null;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    // Cleared on cancellation too; onPostExecute is not called for a cancelled
                    // task.
                    acquireCameraTask = null;
                }
            };
            acquireCameraTask.execute();
        }
    }


    // Handlers
    /**
     * Adaptor for handling auto-focus callback
     */
    private class AutoFocusCallbackListener implements Camera.AutoFocusCallback {
        /**
         * Notify all registered listeners when auto-focusing has been completed.
         * @param focused Has camera focused Successfully
         * @param camera Camera instance
         */
        @Override
        public void onAutoFocus(boolean focused, Camera camera) {
            try {
                Log.d(TAG, "autoFocus Completed. Focused: " + focused);
                for (CameraListener listener : listeners) {
                    listener.onAutoFocusCompleted(focused);
                }
            } finally {
                // Cleared in finally so a throwing listener can't leave auto-focus blocked.
                isAutoFocusing = false;
            }
        }
    }

    /**
     * Adapter for handling photo callback
     */
    private class PhotoCallbackListener implements Camera.PictureCallback {
        /**
         * Starts camera preview. Calculates EXIF image orientation. After the tasks are done, listeners are
         * notified that picture has been taken and given the raw JPEG data and information about the orientation.
         * @param data Raw JPEG data
         * @param camera Camera instance
         */
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            // Preview stops after a picture is taken, so it is restarted before listeners run.
            camera.startPreview();
            final int orientation = degreesOfRotationToEXIFOrientation(getCameraOrientation());

            // Notify listeners on a background thread
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null JPEG skips the listeners, but the taking-picture flag is still
                        // cleared.
                        if (data != null) {
                            Log.d(TAG, "onPictureTaken() received JPEG picture, " + data.length + " bytes");
                            for (CameraListener listener : listeners) {
                                listener.onPictureTaken(data, pictureFormat, orientation);
                            }
                        }
                    } finally {
                        synchronized (syncRoot) {
                            // Cleared under syncRoot after listeners return, so takePicture stays
                            // refused while they run.
                            isTakingPicture = false;
                        }
                    }
                }
            });
        }
    }

    /**
     * Adapter for handling shutter callback
     */
    private class ShutterListener implements Camera.ShutterCallback {
        @Override
        public void onShutter() {
        }
    }

    /**
     * Method that converts the orientation in degrees into exifOrientation.
     * @param degrees The orientation in degrees
     * @return An orientation used for EXIF metadata in the JPEG format
     */
    public static int degreesOfRotationToEXIFOrientation(int degrees) {
        int exifOrientation;
        // Any value other than 90, 180 or 270, including 360 or negatives, maps to
        // ORIENTATION_NORMAL.
        switch (degrees) {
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
        }
        return exifOrientation;
    }
}
