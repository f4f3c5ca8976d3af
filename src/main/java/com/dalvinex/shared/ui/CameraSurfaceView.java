/*
 * Shows an android.hardware.Camera preview on this SurfaceView's holder. The preview starts when
 * both a camera and a surface exist, through whichever comes second: setCamera or surfaceCreated.
 * hasSurface tracks the surface between surfaceCreated and surfaceDestroyed. surfaceChanged stops
 * and restarts the preview, and surfaceDestroyed stops it. The listener hears of each start that
 * succeeds.
 */
package com.dalvinex.shared.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera preview on a {@link SurfaceView}
 */
public class CameraSurfaceView extends SurfaceView implements ICameraPreviewView, SurfaceHolder.Callback {

    private Camera camera;
    private CameraPreviewViewListener listener;
    /**
     * setCamera reads this flag so that it only starts the preview once the holder has a surface;
     * before that, surfaceCreated starts it.
     */
    private boolean hasSurface = false;
    private int fixedWidth = 0;
    private int fixedHeight = 0;

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * The camera field must be non-null here. Any exception from setPreviewDisplay or startPreview
     * is logged and not thrown, so the listener is not notified of that attempt.
     */
    private void startPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
            if (listener != null) {
                listener.onCameraPreviewStarted(camera);
            }
        } catch (Exception e) {
            Log.e("CameraSurfaceView", "Unable to start camera preview", e);
        }
    }

    @Override
    public void setCamera(Camera camera) {
        this.camera = camera;
        if (camera != null && hasSurface) {
            startPreview();
        }
    }

    @Override
    public void setFixedSize(int width, int height) {
        fixedWidth = width;
        fixedHeight = height;
        requestLayout();
    }

    @Override
    public void setListener(CameraPreviewViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes must be positive: setFixedSize(640, 0) falls back to the parent's measure
        // specs.
        if (fixedWidth > 0 && fixedHeight > 0) {
            setMeasuredDimension(fixedWidth, fixedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is restarted on the resized surface.
        if (camera != null) {
            try {
                // A failing stopPreview is ignored so that the restart still runs.
                camera.stopPreview();
            } catch (Exception ignore) {
            }
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is cleared so that a later setCamera waits for the next surfaceCreated instead
        // of starting on a dead surface.
        hasSurface = false;
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception ignore) {
                // The camera may already be released
            }
        }
    }
}
