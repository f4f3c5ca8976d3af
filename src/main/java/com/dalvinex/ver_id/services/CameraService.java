/*
 * Opens a camera2 device for the lens facing named in each start or bind intent and publishes it
 * through one observable shared by all binders. onStartCommand and onBind both go through
 * openCamera, which does nothing when a camera of the requested facing is already published;
 * otherwise it closes the current one and asks CameraManager for the first camera with a matching
 * facing. Opening is asynchronous, so closeCamera bumps a generation counter that onOpened checks,
 * which lets it discard a camera whose request was overtaken by a later close or reopen.
 */
package com.dalvinex.ver_id.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.session.VerIDSessionSettings;

import java.util.Observable;

/**
 * Keeps a camera2 device open between sessions. Started or bound with the lens facing in the
 * extra "com.dalvinex.EXTRA_CAMERA_LENS_FACING" (front by default), it opens that camera, reports
 * it to {@link VerID#setOpenCamera} and hands it to bound sessions through its
 * {@link CameraObservable}. The camera is closed when the service is destroyed.
 */
@RequiresApi(21)
public class CameraService extends Service {

    private static final String EXTRA_CAMERA_LENS_FACING = "com.dalvinex.EXTRA_CAMERA_LENS_FACING";
    private static final String TAG = "CameraService";

    /**
     * Holds the open camera and notifies its observers when it changes
     */
    public static class CameraObservable extends Observable {

        private CameraDevice cameraDevice;

        /**
         * @return The open camera, or null if none is open
         */
        public CameraDevice getCameraDevice() {
            return cameraDevice;
        }

        private void setCameraDevice(CameraDevice cameraDevice) {
            this.cameraDevice = cameraDevice;
            setChanged();
            notifyObservers();
        }
    }

    public class CameraServiceBinder extends Binder {
        public CameraObservable getCameraObservable() {
            return cameraObservable;
        }
    }

    private final CameraObservable cameraObservable = new CameraObservable();
    private VerIDSessionSettings.CameraLensFacing lensFacing;
    /**
     * Bumped by every closeCamera; each open request captures it so that a late onOpened can tell
     * it is stale. Example: a request captures 3, then a rebind with another facing closes (making
     * it 4) and opens again, so the first request's camera is closed as soon as it opens.
     */
    private int cameraOpenGeneration;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        openCamera(intent);
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        openCamera(intent);
        // Each bind gets a new binder, but all of them hand out the same observable.
        return new CameraServiceBinder();
    }

    @Override
    public void onDestroy() {
        // Closing before super.onDestroy tells observers and VerID that no camera is open.
        closeCamera();
        super.onDestroy();
    }

    /**
     * Opens the camera with the intent's lens facing unless it is already open. Without the
     * camera permission nothing is opened.
     */
    private void openCamera(Intent intent) {
        VerIDSessionSettings.CameraLensFacing requestedLensFacing = VerIDSessionSettings.CameraLensFacing.FRONT;
        // A missing or null extra keeps the front camera.
        if (intent != null && intent.getSerializableExtra(EXTRA_CAMERA_LENS_FACING) != null) {
            requestedLensFacing = (VerIDSessionSettings.CameraLensFacing) intent.getSerializableExtra(EXTRA_CAMERA_LENS_FACING);
        }
        // lensFacing is set only in onOpened, so while an open is still pending the device is null
        // and a repeated request closes and starts over instead of returning here.
        if (cameraObservable.getCameraDevice() != null && requestedLensFacing == lensFacing) {
            return;
        }
        // Closing before the permission check means a denied request still releases the old camera
        // and cancels any pending open.
        closeCamera();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Camera permission not granted");
            return;
        }
        int characteristicsLensFacing;
        switch (requestedLensFacing) {
            case BACK:
                characteristicsLensFacing = CameraCharacteristics.LENS_FACING_BACK;
                break;
            case EXTERNAL:
                characteristicsLensFacing = CameraCharacteristics.LENS_FACING_EXTERNAL;
                break;
            default:
                characteristicsLensFacing = CameraCharacteristics.LENS_FACING_FRONT;
        }
        final VerIDSessionSettings.CameraLensFacing openingLensFacing = requestedLensFacing;
        // Read after closeCamera has bumped the counter, so this request is the newest one.
        final int openingGeneration = cameraOpenGeneration;
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Only the first camera with the matching facing is opened; if none matches, nothing
            // is opened or reported.
            for (String cameraId : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == characteristicsLensFacing) {
                    // With a null handler, the callbacks run on the calling thread's Looper, the
                    // service's main thread here.
                    manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(@NonNull CameraDevice camera) {
                            if (openingGeneration != cameraOpenGeneration) {
                                camera.close();
                                return;
                            }
                            lensFacing = openingLensFacing;
                            cameraObservable.setCameraDevice(camera);
                            VerID.shared.setOpenCamera(openingLensFacing);
                        }

                        @Override
                        public void onDisconnected(@NonNull CameraDevice camera) {
                            camera.close();
                            // The shared state is cleared only when the disconnected camera is the
                            // published one; a stale or pending camera is only closed.
                            if (cameraObservable.getCameraDevice() == camera) {
                                closeCamera();
                            }
                        }

                        @Override
                        public void onError(@NonNull CameraDevice camera, int error) {
                            Log.e(TAG, "Camera error " + error);
                            camera.close();
                            if (cameraObservable.getCameraDevice() == camera) {
                                closeCamera();
                            }
                        }
                    }, null);
                    // One open request per call; the rest of the camera list is not examined.
                    return;
                }
            }
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "Unable to open camera", e);
        }
    }

    private void closeCamera() {
        CameraDevice cameraDevice = cameraObservable.getCameraDevice();
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraObservable.setCameraDevice(null);
            VerID.shared.setOpenCamera(null);
        }
        // Reset even when no camera was open, so an open that is still pending is invalidated as
        // well.
        lensFacing = null;
        cameraOpenGeneration++;
    }
}
