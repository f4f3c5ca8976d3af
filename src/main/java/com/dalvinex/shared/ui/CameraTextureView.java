/*
 * Shows an android.hardware.Camera preview on this TextureView's SurfaceTexture. The preview
 * starts through either setCamera, when the texture is already available, or
 * onSurfaceTextureAvailable, when a camera is already set. It uses isAvailable instead of keeping
 * its own surface flag. A size change needs no restart, and destroying the texture stops the
 * preview. setFixedSize overrides measuring only when both sizes are positive.
 */
package com.dalvinex.shared.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

/**
 * Camera preview on a {@link TextureView}, which unlike a surface view can be transformed, e.g.
 * mirrored
 */
public class CameraTextureView extends TextureView implements ICameraPreviewView, TextureView.SurfaceTextureListener {

    private Camera camera;
    private CameraPreviewViewListener listener;
    private int fixedWidth = 0;
    private int fixedHeight = 0;

    public CameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    private void startPreview(SurfaceTexture surfaceTexture) {
        try {
            // A failure here or in startPreview is logged and not thrown, so the listener is not
            // called for that attempt.
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
            if (listener != null) {
                listener.onCameraPreviewStarted(camera);
            }
        } catch (Exception e) {
            Log.e("CameraTextureView", "Unable to start camera preview", e);
        }
    }

    @Override
    public void setCamera(Camera camera) {
        this.camera = camera;
        // If the texture does not exist yet, onSurfaceTextureAvailable starts the preview later
        // with the texture it is handed.
        if (camera != null && isAvailable()) {
            startPreview(getSurfaceTexture());
        }
    }

    @Override
    public void setFixedSize(int width, int height) {
        fixedWidth = width;
        fixedHeight = height;
        requestLayout();
    }

    /**
     * @return Width set by {@link #setFixedSize(int, int)}, 0 if none
     */
    public int getFixedWidth() {
        // The raw stored value is returned, so a width set with a zero height is returned even
        // though onMeasure then ignores it.
        return fixedWidth;
    }

    @Override
    public void setListener(CameraPreviewViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // setFixedSize(0, 480) counts as no fixed size, and the parent's measure specs apply.
        if (fixedWidth > 0 && fixedHeight > 0) {
            setMeasuredDimension(fixedWidth, fixedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (camera != null) {
            startPreview(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The camera keeps drawing into the same texture at any view size.
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception ignore) {
                // The camera may already be released
            }
        }
        // Returning true lets the TextureView release the SurfaceTexture itself once this callback
        // returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Nothing to do per frame
    }
}
