/*
 * Callbacks the camera bridge fires for focus results, acquisition outcome, captured pictures and
 * preview start or stop.
 */
package com.dalvinex.shared.camera;

/**
 * Interface definition for camera callbacks.
 */
public interface CameraListener {

    void onAutoFocusCompleted(boolean success);

    void onCameraAcquired(boolean success);

    /**
     * The orientation arrives as an EXIF orientation constant, not degrees, and format is the
     * bridge's picture format.
     */
    void onPictureTaken(byte[] jpegData, int format, int orientation);

    void onPreviewStateChanged(boolean isPreviewing);
}
