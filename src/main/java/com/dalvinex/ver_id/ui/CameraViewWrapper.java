package com.dalvinex.ver_id.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.dalvinex.ver_id.session.VerIDSessionSettings;

/**
 * The camera2 preview view of a session: a {@link TextureView} when the preview is mirrored
 * (only a texture view can be transformed), a {@link SurfaceView} otherwise. The callback gets the
 * surface's size when it is laid out and again when {@link #setFixedPreviewSize(int, int)} sets the
 * camera's output size.
 */
public class CameraViewWrapper implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {

    public interface CameraViewCallback {
        void onCameraViewCreated(CameraViewWrapper cameraView);
        void onCameraViewSizeSet(CameraViewWrapper cameraView, int width, int height);
        void onCameraViewDestroyed(CameraViewWrapper cameraView);
    }

    private final View view;
    private CameraViewCallback cameraViewCallback;
    private Surface textureSurface;

    public CameraViewWrapper(Context context, VerIDSessionSettings settings) {
        if (settings.cameraMirroring) {
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(this);
            view = textureView;
        } else {
            SurfaceView surfaceView = new SurfaceView(context);
            surfaceView.getHolder().addCallback(this);
            view = surfaceView;
        }
        view.setId(View.generateViewId());
    }

    public void setCameraViewCallback(CameraViewCallback cameraViewCallback) {
        this.cameraViewCallback = cameraViewCallback;
    }

    public View getView() {
        return view;
    }

    public int getId() {
        return view.getId();
    }

    /**
     * @return Surface the camera draws the preview on, null before the view's surface exists
     */
    public Surface getSurface() {
        if (view instanceof TextureView) {
            SurfaceTexture surfaceTexture = ((TextureView) view).getSurfaceTexture();
            if (surfaceTexture == null) {
                return null;
            }
            if (textureSurface == null) {
                textureSurface = new Surface(surfaceTexture);
            }
            return textureSurface;
        }
        return ((SurfaceView) view).getHolder().getSurface();
    }

    /**
     * @return Class to look up the camera's output sizes for this view's surface
     */
    public Class<?> getOutputClass() {
        return view instanceof TextureView ? SurfaceTexture.class : SurfaceHolder.class;
    }

    /**
     * Transform the preview. Only the mirrored (texture) view can be transformed.
     * @param matrix Transformation in view coordinates
     */
    public void setTransform(Matrix matrix) {
        if (view instanceof TextureView) {
            ((TextureView) view).setTransform(matrix);
        }
    }

    /**
     * Set the size of the surface's buffers to the camera's output size
     * @param width Width in pixels
     * @param height Height in pixels
     */
    public void setFixedPreviewSize(int width, int height) {
        if (view instanceof TextureView) {
            SurfaceTexture surfaceTexture = ((TextureView) view).getSurfaceTexture();
            if (surfaceTexture != null) {
                surfaceTexture.setDefaultBufferSize(width, height);
                notifySizeSet(width, height);
            }
        } else {
            // The surface view reports the new size through surfaceChanged.
            ((SurfaceView) view).getHolder().setFixedSize(width, height);
        }
    }

    private void notifySizeSet(int width, int height) {
        if (cameraViewCallback != null) {
            cameraViewCallback.onCameraViewSizeSet(this, width, height);
        }
    }

    private void notifyDestroyed() {
        if (cameraViewCallback != null) {
            cameraViewCallback.onCameraViewDestroyed(this);
        }
    }

    // Surface view

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (cameraViewCallback != null) {
            cameraViewCallback.onCameraViewCreated(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        notifySizeSet(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        notifyDestroyed();
    }

    // Texture view

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (cameraViewCallback != null) {
            cameraViewCallback.onCameraViewCreated(this);
        }
        notifySizeSet(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        notifySizeSet(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        notifyDestroyed();
        if (textureSurface != null) {
            textureSurface.release();
            textureSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Nothing to do per frame
    }
}
