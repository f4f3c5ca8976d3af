/*
 * Takes one picture through the fragment's camera, choosing how to focus from the camera's current
 * focus mode. It reads the fragment's camera and its isPreviewing and isTakingPicture flags, and
 * it sets isTakingPicture so that repeated runs do nothing until the capture finishes. Every
 * capture path calls onBeforeCapture and then takePicture with the fragment as the JPEG callback.
 */
package com.dalvinex.shared.ui;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.util.List;

class PictureCaptureTask implements Runnable {

    /**
     * Must be assigned before run, which reads it without a check.
     */
    VerIDCameraFragment fragment;

    @Override
    public void run() {
        // Returns early when no camera is open, the preview is stopped, or a capture is already
        // under way, so only one takePicture is pending at a time.
        if (fragment.camera == null || !fragment.isPreviewing || fragment.isTakingPicture) {
            return;
        }
        // The fragment clears this flag in onPictureTaken or stopCamera.
        this.fragment.isTakingPicture = true;
        final Camera.Parameters parameters = fragment.camera.getParameters();

        // Captures whether or not focusing succeeded. It is used for AUTO mode and as the retry
        // after continuous focus fails.
        final Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, final Camera camera) {
                Log.d("CameraFocus", "onAutoFocus (success = " + Boolean.toString(success) + ")");
                fragment.onBeforeCapture();
                camera.takePicture(null, null, fragment);
            }
        };

        final Camera.AutoFocusCallback continuousFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, final Camera camera) {
                Log.d("CameraFocus", "onAutoFocus (success = " + Boolean.toString(success) + ")");

                // Skips the capture when the activity is gone or closing.
                if (fragment.getActivity() == null || (Build.VERSION.SDK_INT >= 17 && fragment.getActivity().isDestroyed()) || fragment.getActivity().isFinishing()) {
                    return;
                }
                if (success) {
                    fragment.onBeforeCapture();
                    camera.takePicture(null, null, fragment);
                } else {
                    // When continuous focus fails, switches to AUTO and retries one focus pass.
                    // Without AUTO support, it captures unfocused.
                    List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        Log.d("CameraFocus", "setFocusMode " + parameters.getFocusMode());
                        camera.setParameters(parameters);
                        Log.d("CameraFocus", "cancelAutoFocus");
                        camera.cancelAutoFocus();
                        Log.d("CameraFocus", "autoFocus");
                        camera.autoFocus(focusCallback);
                    } else {
                        fragment.onBeforeCapture();
                        camera.takePicture(null, null, fragment);
                    }
                }
            }
        };

        // Any other mode, such as CONTINUOUS_VIDEO (which setUpPreview may pick), reaches default
        // and captures without focusing.
        switch (parameters.getFocusMode()) {
            case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
                Log.d("CameraFocus", "autoFocus");
                fragment.camera.autoFocus(continuousFocusCallback);
                break;
            case Camera.Parameters.FOCUS_MODE_AUTO:
                Log.d("CameraFocus", "autoFocus");
                fragment.camera.autoFocus(focusCallback);
                break;
            default:
                fragment.onBeforeCapture();
                fragment.camera.takePicture(null, null, fragment);
                break;
        }
    }
}
