package com.dalvinex.shared.camera;

import android.graphics.YuvImage;

/**
 * Interface for camera preview frame listener
 */
public interface CameraPreviewFrameListener extends CameraListener {

    /**
     * Called from a background thread; the frame data is reused afterwards.
     */
    void onPreviewFrame(YuvImage yuvImage, int orientation);
}
