/*
 * Runs one Ver-ID session inside a full-screen activity and hands its result back to the caller.
 * onCreate takes the session settings and theme from the starting intent, or from
 * createSessionSettings, and adds a session fragment; on recreation it instead restores the
 * settings and any finished result from the saved state. In camera2 mode onStart checks the camera
 * permission and then either binds CameraService or lets the fragment open the camera. The
 * service's observable feeds camera devices to the fragment through update, and onStop unbinds on
 * API 21 and later. When a fragment reports the end of a session, the result becomes a result
 * intent that is either returned at once or first shown in ResultActivity, whose result code is
 * passed on. An optional session locale replaces the resource locale from onCreate until finish
 * restores it.
 */
package com.dalvinex.ver_id.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.dalvinex.shared.ui.VerIDCameraFragment;
import com.dalvinex.ver_id.R;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.EyeCoordinates;
import com.dalvinex.ver_id.model.VerIDFace;
import com.dalvinex.ver_id.services.CameraService;
import com.dalvinex.ver_id.services.IFaceDetectionEventLoggingService;
import com.dalvinex.ver_id.services.IFaceDetectionEventLoggingServiceFactory;
import com.dalvinex.ver_id.services.IFaceDetectionService;
import com.dalvinex.ver_id.services.IFaceDetectionServiceFactory;
import com.dalvinex.ver_id.services.IImageWriterService;
import com.dalvinex.ver_id.services.IImageWriterServiceFactory;
import com.dalvinex.ver_id.services.IResultEvaluationServiceFactory;
import com.dalvinex.ver_id.services.VerIDFaceDetectionService;
import com.dalvinex.ver_id.services.VerIDImageWriterService;
import com.dalvinex.ver_id.session.VerIDSessionResult;
import com.dalvinex.ver_id.session.VerIDSessionSettings;
import com.dalvinex.ver_id.util.Profiling;

import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Base class for creating activities that perform a Ver-ID session.
 *
 * Subclasses must implement:
 *  - {@link IResultEvaluationServiceFactory}
 *  - {@link #createSessionSettings()}
 *  - {@link #getSuccessText()}
 *  - {@link #getFailureText()}
 * @param <T> Session settings type
 */
public abstract class VerIDActivity<T extends VerIDSessionSettings> extends AppCompatActivity implements IFaceDetectionEventLoggingServiceFactory, IFaceDetectionServiceFactory, IImageWriterServiceFactory, IResultEvaluationServiceFactory<T>, VerIDFragment2Delegate, VerIDFragmentDelegate, Observer {

    /**
     * Key for an extra in the {@link android.content.Intent} that has started this activity. The value must be a session settings {@link Parcelable}.
     */
    public static final String EXTRA_SETTINGS = "com.dalvinex.ver_id.EXTRA_SETTINGS";

    /**
     * Key for an extra in the {@link android.content.Intent} that has started this activity. The value must be a session theme {@link Parcelable}
     */
    public static final String EXTRA_THEME = "com.dalvinex.ver_id.EXTRA_THEME";

    /**
     * Key for an extra in the {@link android.content.Intent} that is passed back to the caller if the session has failed or succeeded. The value is a {@link Parcelable}.
     *
     * @see com.dalvinex.ver_id.session.VerIDSessionResult
     */
    public static final String EXTRA_SESSION_RESULT = "com.dalvinex.ver_id.EXTRA_SESSION_RESULT";

    /**
     * Tag shared by the permission rationale dialog and the camera error dialog.
     */
    private static final String FRAGMENT_DIALOG = "com.dalvinex.FRAGMENT_DIALOG";
    /**
     * Tag under which the session fragment is added, so onCreate can find the same fragment again
     * after the activity is recreated.
     */
    private static final String FRAGMENT_CAMERA = "com.dalvinex.FRAGMENT_CAMERA";
    /**
     * Request code for ResultActivity; onActivityResult acts only on this code.
     */
    private static final int REQUEST_CODE_SHOW_RESULT = 2;
    /**
     * Request code matched in onRequestPermissionsResult for the camera permission request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Session settings. Never <code>null</code> while the activity is running
     */
    @NonNull
    protected T settings;
    /**
     * Theme
     */
    protected VerIDTheme theme;
    /**
     * Reference to the Ver-ID fragment if using the camera2 fragment
     */
    private VerIDFragment2<T> verIDFragment;
    /**
     * Built by createResultIntent when a fragment ends the session, and rebuilt from the saved
     * result after recreation; handleSessionResult and onActivityResult return it to the caller.
     */
    protected Intent resultIntent;
    /**
     * Set when bindService is called and cleared in onStop after unbinding, so unbindService is
     * only called for a binding this activity made.
     */
    private boolean isCameraServiceBound = false;

    /**
     * Resource locale in effect before onCreate applied a session locale; finish puts it back when
     * it is not null.
     */
    private Locale originalLocale;

    /**
     * Bind the camera service
     */
    private void bindCameraService() {
        // Only camera2 mode uses the service, and usesCamera2 returns false unless a subclass
        // overrides it, so by default this method does nothing.
        if (usesCamera2()) {
            Intent intent = new Intent(this, CameraService.class);
            if (settings != null) {
                // Tells the service which lens to use; the extra is left out when settings are not
                // yet set.
                intent.putExtra("com.dalvinex.EXTRA_CAMERA_LENS_FACING", settings.cameraLensFacing);
            }
            // The profiling task stays open until onServiceConnected ends it, so it measures how
            // long the binding takes.
            bindServiceTaskId = Profiling.startTask("Bind camera service");
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            isCameraServiceBound = true;
        }
    }

    private int bindServiceTaskId;

    /**
     * Receives the CameraService binder. On connect it takes the camera observable, passes any
     * already open device to the fragment and registers this activity as an observer; on
     * disconnect it undoes both and clears the fragment's camera.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Profiling.endTask(bindServiceTaskId);
            // The cast relies on the binder coming from CameraService, which is the only service
            // bound with this connection.
            CameraService.CameraServiceBinder binder = (CameraService.CameraServiceBinder)iBinder;
            cameraObservable = binder.getCameraObservable();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (cameraObservable.getCameraDevice() != null && verIDFragment != null) {
                    verIDFragment.setCamera(cameraObservable.getCameraDevice());
                }
            }
            cameraObservable.addObserver(VerIDActivity.this);
            isCameraServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (cameraObservable != null) {
                cameraObservable.deleteObserver(VerIDActivity.this);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (verIDFragment != null) {
                    verIDFragment.setCamera(null);
                }
            }
            cameraObservable = null;
        }
    };
    private CameraService.CameraObservable cameraObservable;

    /**
     * Open the camera
     */
    @SuppressLint("NewApi")
    private void openCamera() {
        // When VerID.shared.getOpenCamera() equals the settings' lens facing, the camera comes
        // from CameraService through binding; for any other value the fragment opens the camera
        // itself. Outside camera2 mode, or without a fragment, nothing happens.
        if (usesCamera2() && verIDFragment != null && VerID.shared.getOpenCamera() == settings.cameraLensFacing) {
            bindCameraService();
        } else if (usesCamera2() && verIDFragment != null) {
            verIDFragment.openCamera();
        }
    }

    /**
     * Requests the camera permission.
     */
    private void requestCameraPermission() {
        // If the user has refused before, a confirmation dialog is shown instead of the system
        // prompt; otherwise the system prompt appears and its answer arrives in
        // onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            new VerIDCameraFragment.ConfirmationDialog().show(getSupportFragmentManager(), FRAGMENT_DIALOG);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * Create a Ver-ID fragment
     * @return Fragment
     */
    @SuppressLint("NewApi")
    protected Fragment createFragment() {
        Fragment fragment;
        // The camera2 fragment gets only the settings; the other fragment also gets the theme,
        // which stays null when no theme extra was passed.
        if (usesCamera2()) {
            fragment = VerIDFragment2.newInstance(settings);
        } else {
            fragment = VerIDFragment.newInstance(settings, theme);
        }
        return fragment;
    }

    /**
     * Create session settings. Called if the activity was started without a session settings extra in the starting intent.
     * @return Session settings. Must not be <code>null</code>.
     */
    @NonNull
    protected abstract T createSessionSettings();

    /**
     * Whether or not to use Android's camera2 API
     * @return <code>true</code> if using camera2 API, <code>false</code> if not.
     */
    protected boolean usesCamera2() {
        return false;
    }

    /**
     * Get result intent
     * @param sessionResult Results of the session. An outcome of VerIDSessionResult.Outcome.WAITING is converted to VerIDSessionResult.Outcome.CANCEL.
     * @return Intent with results of the session.
     */
    protected Intent createResultIntent(VerIDSessionResult sessionResult) {
        // A WAITING outcome is rewritten to CANCEL on the passed object itself, so a caller that
        // goes on using the same result, such as handleSessionResult, also sees CANCEL.
        Intent intent = new Intent();
        if (sessionResult.outcome == VerIDSessionResult.Outcome.WAITING) {
            sessionResult.outcome = VerIDSessionResult.Outcome.CANCEL;
        }
        intent.putExtra(EXTRA_SESSION_RESULT, sessionResult);
        // The settings go back with the result, including any lens change onCreate made.
        intent.putExtra(EXTRA_SETTINGS, settings);
        return intent;
    }

    /**
     * @return Text to be shown on the results activity if the session has succeeded.
     */
    protected abstract String getSuccessText();
    
    @Override
    public void finish() {
        // Undoes the locale change made in onCreate before finishing; below API 17 the locale
        // field is set directly because setLocale only exists from API 17.
        if (originalLocale != null) {
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.locale = originalLocale;
            } else {
                config.setLocale(originalLocale);
            }
            resources.updateConfiguration(config, null);
        }
        super.finish();
    }

    /**
     * @return Text to be shown on the results activity if the session has failed.
     */
    protected abstract String getFailureText();

    /**
     * Creates a logging service that implements {@link IFaceDetectionEventLoggingService}. By default it returns the application instance if the Application implements the {@link IFaceDetectionEventLoggingService} interface.
     * @return A logging service that implements the {@link IFaceDetectionEventLoggingService} interface
     */
    @Override
    public IFaceDetectionEventLoggingService makeFaceDetectionLoggingService() {
        // Returns null when the application does not implement the logging interface.
        return getApplication() instanceof IFaceDetectionEventLoggingService ? (IFaceDetectionEventLoggingService)getApplication() : null;
    }

    @NonNull
    @Override
    public IFaceDetectionService makeFaceDetectionService(VerIDSessionSettings settings) {
        // Each call makes a new detection service built from the settings passed in, not from this
        // activity's settings field.
        return new VerIDFaceDetectionService(settings);
    }

    @NonNull
    @Override
    public IImageWriterService makeImageWriterService() {
        return new VerIDImageWriterService(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result screen's answer is handled here: its result code is passed on with the
        // result intent built when the session ended, and the activity finishes. Other request
        // codes go only to super.
        if (requestCode == REQUEST_CODE_SHOW_RESULT) {
            setResult(resultCode, resultIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back cancels the session and returns no result data.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Profiling.logEvent("VerIDActivity onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_id);
        // Turns on hardware acceleration for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        findViewById(R.id.activity_ver_id).setBackgroundColor(Color.BLACK);
        String apiSecret = null;
        // A null saved state means first creation, so settings and theme come from the intent and
        // the fragment is created and added. Otherwise the fragment manager restores the fragment
        // and only the saved fields are read back.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                settings = getIntent().getParcelableExtra(EXTRA_SETTINGS);
                if (settings != null) {
                    // The API secret comes only from intent settings; settings from
                    // createSessionSettings leave it null for the load call below.
                    apiSecret = settings.apiSecret;
                }
                VerIDTheme theme = getIntent().getParcelableExtra(EXTRA_THEME);
                if (theme != null) {
                    this.theme = theme;
                }
            }
            // Falls back to subclass-made settings, so on first creation settings is not null
            // after this point.
            if (settings == null) {
                settings = createSessionSettings();
            }
            // Settings with camera id 0 and a front lens are changed to a back lens with camera id
            // -1 before the fragment is created. The fragment, the camera service extra and the
            // returned settings all see the new values.
            if (settings.cameraId == 0 && settings.cameraLensFacing == VerIDSessionSettings.CameraLensFacing.FRONT) {
                settings.cameraLensFacing = VerIDSessionSettings.CameraLensFacing.BACK;
                settings.cameraId = -1;
            }
            Fragment fragment = createFragment();
            // A VerIDFragment starts its session at once. A VerIDFragment2 is kept and given this
            // activity as delegate only when running camera2 on API 21 or later; its camera
            // arrives later through openCamera or the camera service.
            if (fragment instanceof VerIDFragment) {
                ((VerIDFragment) fragment).startSession();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && usesCamera2() && fragment instanceof VerIDFragment2) {
                verIDFragment = (VerIDFragment2<T>) fragment;
                verIDFragment.setDelegate(this);
            }
            // Adding it under FRAGMENT_CAMERA lets the restore branch below look it up.
            getSupportFragmentManager().beginTransaction().add(R.id.activity_ver_id, fragment, FRAGMENT_CAMERA).commit();
            // VerID is loaded only on first creation, with the secret taken above or with null.
            VerID.shared.load(this, apiSecret);
        } else {
            // These settings were saved by onSaveInstanceState.
            settings = savedInstanceState.getParcelable(EXTRA_SETTINGS);
            if (usesCamera2()) {
                // The camera2 fragment reference is recovered by tag; without it openCamera and
                // update could not reach the fragment.
                verIDFragment = (VerIDFragment2<T>) getSupportFragmentManager().findFragmentByTag(FRAGMENT_CAMERA);
            }
            theme = savedInstanceState.getParcelable(EXTRA_THEME);
            // A result saved before recreation is turned back into a result intent, so
            // onActivityResult can still return it.
            VerIDSessionResult result = savedInstanceState.getParcelable(EXTRA_SESSION_RESULT);
            if (result != null) {
                resultIntent = createResultIntent(result);
            }
        }
        // Runs on both creation paths. The current resource locale is kept in originalLocale and
        // replaced by the session locale, through the locale field before API 17 and through
        // setLocale from API 17 on.
        if (settings != null && settings.sessionLocale != null) {
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            originalLocale = config.locale;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.locale = settings.sessionLocale;
            } else {
                config.setLocale(settings.sessionLocale);
            }
            resources.updateConfiguration(config, null);
        }
        // The action bar is hidden and the status bar turned off so the session view fills the
        // screen.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // The camera opens only when exactly one result came back and it is a grant; a refusal
            // or an empty result shows an error dialog.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                VerIDCameraFragment.ErrorDialog.newInstance(getString(R.string.access_to_camera)).show(getSupportFragmentManager(), FRAGMENT_DIALOG);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the settings, and the session result once one exists, for the restore branch of
        // onCreate.
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_SETTINGS, settings);
        if (resultIntent != null) {
            VerIDSessionResult result = resultIntent.getParcelableExtra(EXTRA_SESSION_RESULT);
            if (result != null) {
                outState.putParcelable(EXTRA_SESSION_RESULT, result);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The permission is checked only in camera2 mode; otherwise openCamera is called, which
        // does nothing outside camera2 mode.
        if (usesCamera2() && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            openCamera();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding is done only on API 21 and later, and the observer is removed so later camera
        // changes no longer reach this stopped activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isCameraServiceBound) {
                unbindService(serviceConnection);
                if (cameraObservable != null) {
                    cameraObservable.deleteObserver(this);
                    cameraObservable = null;
                }
                isCameraServiceBound = false;
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any change the camera observable reports is forwarded by handing the fragment the
        // observable's current camera device, which can be null.
        if (o instanceof CameraService.CameraObservable && verIDFragment != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            verIDFragment.setCamera(cameraObservable.getCameraDevice());
        }
    }

    @Override
    public void verIDFragmentDidEndSessionWithResult(VerIDFragment2 verIDFragment2, VerIDSessionResult result) {
        // Both delegate callbacks build the result intent before handleSessionResult runs, so the
        // outcome is already normalised and the intent is ready to be returned.
        resultIntent = createResultIntent(result);
        handleSessionResult(result);
    }

    @Override
    public void verIDFragmentDidEndSessionWithResult(VerIDFragment verIDFragment, VerIDSessionResult result) {
        resultIntent = createResultIntent(result);
        handleSessionResult(result);
    }

    /**
     * Decides how the session ends. A null result or a destroyed activity stops here. When
     * showResult is off or the outcome is CANCEL, the activity finishes at once: CANCEL with
     * RESULT_CANCELED and no data, anything else with RESULT_OK and the result intent. Otherwise
     * ResultActivity is started and its answer is handled in onActivityResult.
     */
    protected void handleSessionResult(VerIDSessionResult result) {
        if (result == null) {
            return;
        }
            // isDestroyed needs API 17, so on older versions this check is skipped.
            if (Build.VERSION.SDK_INT >= 17 && isDestroyed()) {
            return;
        }
        if (!settings.showResult || result.outcome == VerIDSessionResult.Outcome.CANCEL) {
            if (result.outcome == VerIDSessionResult.Outcome.CANCEL) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        } else {
            Intent showResultIntent = new Intent(this, ResultActivity.class);
            // A positive result sends one image: the first from the straight-bearing faces, or the
            // first of any bearing if there are none. The loop stops after one entry and adds the
            // centre EyeCoordinates computes from that face; with no images, no data is set.
            if (result.isPositive()) {
                Map<VerIDFace,Uri> faceImages = result.getFaceImages(VerID.Bearing.STRAIGHT);
                if (faceImages.isEmpty()) {
                    faceImages = result.getFaceImages();
                }
                for (Map.Entry<VerIDFace, Uri> entry : faceImages.entrySet()) {
                    EyeCoordinates eyeCoordinates = new EyeCoordinates(entry.getKey());
                    showResultIntent.setData(entry.getValue());
                    if (eyeCoordinates != null) {
                        showResultIntent.putExtra("EXTRA_IMAGE_CENTRE", eyeCoordinates.getCentre());
                    } else {
                        showResultIntent.putExtra("EXTRA_IMAGE_CENTRE", entry.getKey().getCenterOfFace());
                    }
                    break;
                }
                showResultIntent.putExtra(Intent.EXTRA_TEXT, getSuccessText());
            } else {
                // A failed result shows the failure text, a failure title, tips and a built-in
                // failure image instead of a captured face.
                showResultIntent.putExtra(Intent.EXTRA_TEXT, getFailureText());
                showResultIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.failed));
                showResultIntent.putExtra("EXTRA_SHOW_TIPS", true);
                showResultIntent.putExtra("EXTRA_IMAGE_SRC", R.mipmap.face_failure);
            }
            startActivityForResult(showResultIntent, REQUEST_CODE_SHOW_RESULT);
        }
    }
}
