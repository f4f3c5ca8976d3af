package com.dalvinex.shared.ui;

import android.hardware.Camera;
import android.view.ViewGroup;

/**
 * A view showing the preview of an {@link android.hardware.Camera}. Implementations are views.
 */
public interface ICameraPreviewView {

    /**
     * Notified when the preview has started on the view's surface
     */
    interface CameraPreviewViewListener {
        void onCameraPreviewStarted(Camera camera);
    }

    int getId();

    void setId(int id);

    void setLayoutParams(ViewGroup.LayoutParams layoutParams);

    /**
     * Show the camera's preview. The preview starts once the view's surface is available.
     * @param camera Camera, or null to detach the camera
     */
    void setCamera(Camera camera);

    /**
     * Make the view this size, whatever its layout parameters say
     * @param width Width in pixels
     * @param height Height in pixels
     */
    void setFixedSize(int width, int height);

    void setListener(CameraPreviewViewListener listener);
}
