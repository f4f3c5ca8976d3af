/*
 * Runs a face capture session inside a camera fragment. Preview frames arrive on a camera worker
 * thread through onPreviewImage and are kept as the single latest frame. A FaceDetectionRunnable
 * on a dedicated handler thread pulls that frame, detects a face and feeds the result to an
 * evaluation service. Each evaluated result is handled on the main thread, which redraws the oval
 * and instruction overlay, shows a retry dialog with a looping guide video, or ends the session
 * and reports it to the delegate. startSession needs a started camera preview and otherwise waits
 * as an observer of it, while a main-thread expiry timer ends a session that runs too long.
 */
package com.dalvinex.ver_id.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinex.shared.Size;
import com.dalvinex.shared.ui.CameraTextureView;
import com.dalvinex.shared.ui.ICameraPreviewView;
import com.dalvinex.shared.ui.VerIDCameraFragment;
import com.dalvinex.ver_id.R;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.VerIDImage;
import com.dalvinex.ver_id.model.FaceDetectionResult;
import com.dalvinex.ver_id.services.BitmapToVideoEncoder;
import com.dalvinex.ver_id.services.IFaceDetectionEventLoggingService;
import com.dalvinex.ver_id.services.IFaceDetectionEventLoggingServiceFactory;
import com.dalvinex.ver_id.services.IFaceDetectionService;
import com.dalvinex.ver_id.services.IFaceDetectionServiceFactory;
import com.dalvinex.ver_id.services.IImageProviderService;
import com.dalvinex.ver_id.services.IImageProviderServiceFactory;
import com.dalvinex.ver_id.services.IImageWriterService;
import com.dalvinex.ver_id.services.IImageWriterServiceFactory;
import com.dalvinex.ver_id.services.IResultEvaluationService;
import com.dalvinex.ver_id.services.IResultEvaluationServiceFactory;
import com.dalvinex.ver_id.services.VerIDFaceDetectionService;
import com.dalvinex.ver_id.services.VerIDFaceDetectionServiceFactory;
import com.dalvinex.ver_id.services.VerIDImageWriterServiceFactory;
import com.dalvinex.ver_id.services.VerIDResultEvaluationServiceFactory;
import com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionResult;
import com.dalvinex.ver_id.session.VerIDSessionSettings;

import java.io.File;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * Generic over the settings type so the result evaluation factory is typed to the same settings;
 * the fragment also serves as its own default image provider and as an observer of the camera
 * preview state.
 */
public class VerIDFragment<T extends VerIDSessionSettings> extends VerIDCameraFragment implements TextureView.SurfaceTextureListener, IImageProviderService, IImageProviderServiceFactory, Observer {

    /**
     * Lets the host decide whether the built-in retry dialogs appear; when it returns false the
     * fragment has already stopped the timer and detection thread but shows nothing, so the
     * session stays paused until startSession is called again.
     */
    public interface DialogPresentationDelegate {
        boolean shouldPresentDialogInVerIDFragment(VerIDFragment verIDFragment);
    }

    /**
     * Called right after a retry dialog is shown, with that dialog, so the host can track or
     * adjust it.
     */
    public interface DialogDelegate {
        void veridFragmentDidPresentDialog(VerIDFragment verIDFragment, AlertDialog dialog);
    }

    /**
     * Bucket chosen in onCreate from the display density, used only to pick one of three guide
     * video resources.
     */
    enum ScreenDensity {
        MEDIUM,
        HIGH,
        EXTRA_HIGH
    }

    /**
     * Request code for the tips activity; onActivityResult restarts the session when a result with
     * this code comes back.
     */
    private final static int REQUEST_CODE_TIPS = 0;

    /**
     * Read from the fragment arguments in onCreate; onCreateView, startSession and the detection
     * loop read it without a null check, so the fragment is meant to be built through newInstance.
     */
    private T settings;
    /**
     * Wall-clock start of the current attempt, set each time startExpiryTimer runs.
     */
    protected Long sessionStartTime = null;
    /**
     * Starts true so no detection pass or result handling runs before startSession clears it;
     * endSession sets it back to true.
     */
    protected boolean sessionEnded = true;
    /**
     * Replaced in startSession and when a dialog is cancelled, and overwritten with the evaluated
     * result just before a final endSession.
     */
    protected VerIDSessionResult sessionResult = new VerIDSessionResult();
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main thread when the expiry time passes; it stops the camera even if the session
     * already ended, but sets the FAIL_NUMBER_OF_RESULTS outcome and reports only while the
     * session is still running.
     */
    protected Runnable expiryRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            stopCamera();
            if (!sessionEnded) {
                sessionResult.outcome = VerIDSessionResult.Outcome.FAIL_NUMBER_OF_RESULTS;
                endSession();
            }
        }
    };
    private VerIDFragmentDelegate delegate;
    /**
     * Overlay views set up in onCreateView; drawCameraOverlay writes to all three on the main
     * thread.
     */
    protected DetectedFaceView faceView;
    protected TextView instructionTextView;
    protected View instructionView;
    /**
     * Factories come from the attached context when it implements them, otherwise from the
     * defaults chosen in onAttach; the services are requested from them again in every
     * startSession.
     */
    private IImageProviderServiceFactory imageProviderServiceFactory;
    private IImageProviderService imageProviderService;
    private IFaceDetectionService faceDetectionService;
    private IFaceDetectionServiceFactory faceDetectionServiceFactory;
    private IFaceDetectionEventLoggingService faceDetectionEventLoggingService;
    private IImageWriterService imageWriterService;
    private IImageWriterServiceFactory imageWriterServiceFactory;
    private IResultEvaluationService resultEvaluationService;
    private IResultEvaluationServiceFactory<T> resultEvaluationServiceFactory;
    /**
     * Encoder for the optional session video; created in configureParameters only on API 21 or
     * later with a video URL in the settings, and fed quarter-size frames from onPreviewImage.
     */
    private BitmapToVideoEncoder videoWriterService;
    /**
     * Latest preview frame, written by the camera thread and taken by the detection thread, both
     * under this object's lock; a frame replaced before it is taken is never detected.
     */
    private VerIDImage currentImage;
    /**
     * Camera facing handed to the base class: 1 for the front lens, 0 for the back, set in
     * onCreate from the settings.
     */
    private int cameraId = 1;
    /**
     * Raised by the Tips and Try again buttons of the failure dialog and never reset by
     * startSession, so once it reaches settings.maxRetryCount a failure outcome ends the session
     * instead of offering another retry.
     */
    private int retryCount = 0;
    private ScreenDensity screenDensity = ScreenDensity.MEDIUM;
    /**
     * Worker thread and its handler are created together in startFaceDetection and cleared
     * together by quitFaceDetectionHandlerThread.
     */
    private Handler faceDetectionHandler = null;
    private HandlerThread faceDetectionHandlerThread = null;
    /**
     * Player for the guide video in the current dialog; its output surface is attached when the
     * dialog's TextureView becomes available, and both are released when that texture is
     * destroyed.
     */
    private MediaPlayer mediaPlayer;
    private Surface textureSurface;
    private DialogDelegate dialogDelegate;
    private DialogPresentationDelegate dialogPresentationDelegate;
    private VerIDTheme theme = VerIDTheme.getDefault();
    /**
     * Create an instance of the Ver-ID fragment
     * @param settings Ver-ID settings
     * @param <T> Type of Ver-ID settings
     * @return Ver-ID fragment
     */
    public static <T extends VerIDSessionSettings> VerIDFragment newInstance(@NonNull T settings) {
        // Passes no theme, so the default theme from the field initialiser stays in effect.
        return newInstance(settings, null);
    }

    /**
     * Create an instance of the Ver-ID fragment
     * @param settings Ver-ID settings
     * @param theme Ver-ID theme
     * @param <T> Type of Ver-ID settings
     * @return Ver-ID fragment
     */
    public static <T extends VerIDSessionSettings> VerIDFragment newInstance(@NonNull T settings, @Nullable VerIDTheme theme) {
        // Settings and theme travel only through the arguments bundle, which the framework keeps
        // when it re-creates the fragment; onCreate reads them back under the same keys.
        Bundle args = new Bundle();
        args.putParcelable("settings", settings);
        if (theme != null) {
            args.putParcelable("com.dalvinex.ver_id.EXTRA_THEME", theme);
        }
        VerIDFragment fragment = new VerIDFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows or hides the instruction, positions it above the oval, and colours the outline and
     * instruction with the highlight colours when the flag is set or the neutral colours
     * otherwise. The face angle is passed only for a misaligned face; it becomes an angle and
     * distance to the service's requested bearing for the face view's arrow, and without it both
     * stay null.
     */
    private void drawCameraOverlay(@Nullable String instructionText, boolean instructionViewBackgroundIsErrorColour, @Nullable RectF detectedFrame, @Nullable RectF expectedFrame, VerID.EulerAngleF faceAngle) {
        if (instructionText != null) {
            instructionTextView.setText(instructionText);
            instructionView.setVisibility(View.VISIBLE);
        } else {
            instructionView.setVisibility(View.GONE);
        }
        // Anchors the instruction to the expected frame's top, else the detected face's top, else
        // 16 dp from the top of the overlay.
        float instructionViewY = expectedFrame != null ? expectedFrame.top : detectedFrame != null ? detectedFrame.top : getResources().getDisplayMetrics().density*16f;
        int outlineColour;
        int textColour;
        if (instructionViewBackgroundIsErrorColour) {
            outlineColour = theme.getHighlightColours().getColour();
            textColour = theme.getHighlightColours().getTextColour();
        } else {
            outlineColour = theme.getNeutralColours().getColour();
            textColour = theme.getNeutralColours().getTextColour();
        }

        RelativeLayout.LayoutParams instructionLayoutParams = new RelativeLayout.LayoutParams(instructionView.getLayoutParams());
        // Puts the instruction's bottom 16 dp above the anchor: with density 2, an anchor at 400
        // px and a 60 px tall instruction view, the top margin is 400 - 60 - 32 = 308 px.
        instructionLayoutParams.topMargin = (int)(instructionViewY - (float)instructionView.getHeight() - getResources().getDisplayMetrics().density * 16f);
        instructionView.setLayoutParams(instructionLayoutParams);
        setTextViewColour(outlineColour, textColour);

        Double angleToBearing = null;
        Double distance = null;
        if (faceAngle != null && faceDetectionService != null) {
            angleToBearing = faceDetectionService.getAngleFromAngleToBearing(faceAngle, faceDetectionService.getRequestedBearing());
            distance = faceDetectionService.getDistanceFromAngleToBearing(faceAngle, faceDetectionService.getRequestedBearing());
        }
        faceView.setFaceRect(detectedFrame, expectedFrame, outlineColour, theme.getBackgroundColour(), angleToBearing, distance);
    }

    /**
     * Maps image coordinates into overlay view coordinates for a preview that fills the view by
     * centre-cropping: it finds the centred part of the image with the view's aspect ratio, moves
     * that part's corner to the origin and scales it to the view width. For a 640x480 image in a
     * 1080x1920 view, the crop is 270 px wide from x 185 to 455, and the matrix translates by
     * -185,0 and then scales by 4.
     */
    private Matrix getImageScaleMatrixAtImageSize(Size imageSize) {
        float viewWidth = (float)getViewOverlays().getWidth();
        float aspectRatio = viewWidth/(float)getViewOverlays().getHeight();
        float imageAspectRatio = (float)imageSize.width/(float)imageSize.height;
        RectF scaledImageRect = new RectF();
        // An image wider than the view keeps its full height and loses its sides; a taller one
        // keeps its full width and loses top and bottom.
        if (imageAspectRatio > aspectRatio) {
            scaledImageRect.bottom = imageSize.height;
            float newWidth = imageSize.height*aspectRatio;
            scaledImageRect.left = imageSize.width/2-newWidth/2f;
            scaledImageRect.right = imageSize.width/2+newWidth/2f;
        } else {
            scaledImageRect.right = imageSize.width;
            float newHeight = imageSize.width/aspectRatio;
            scaledImageRect.top = imageSize.height/2-newHeight/2f;
            scaledImageRect.bottom = imageSize.height/2+newHeight/2f;
        }
        float scale = viewWidth/scaledImageRect.width();
        Matrix matrix = new Matrix();
        matrix.setTranslate(0f-scaledImageRect.left, 0f-scaledImageRect.top);
        matrix.postScale(scale, scale);
        return matrix;
    }

    /**
     * Does nothing when no thread exists; quit drops queued passes, while a pass already running
     * finishes and its main-thread handling then checks sessionEnded.
     */
    private void quitFaceDetectionHandlerThread() {
        if (faceDetectionHandlerThread != null) {
            faceDetectionHandlerThread.quit();
            faceDetectionHandlerThread = null;
            faceDetectionHandler = null;
        }
    }

    /**
     * Stops the session video encoder; onPause and onStop both call it, and clearing the field
     * makes the second call do nothing.
     */
    private void releaseMediaRecorder() {
        if (videoWriterService != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoWriterService.stopEncoding();
            videoWriterService = null;
        }
    }

    /**
     * Builds a rounded background with 10 dp radii on every corner and 8 dp by 4 dp padding in the
     * given colour; the API 16 check picks the setter that exists on older platforms.
     */
    private void setTextViewColour(int colour, int textColour) {
        float scale = getResources().getDisplayMetrics().density;
        float[] radii = new float[8];
        Arrays.fill(radii, 10*scale);
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        shapeDrawable.setPadding((int) (8 * scale), (int) (4 * scale), (int) (8 * scale), (int) (4 * scale));
        shapeDrawable.getPaint().setColor(colour);
        if (Build.VERSION.SDK_INT < 16) {
            instructionTextView.setBackgroundDrawable(shapeDrawable);
        } else {
            instructionTextView.setBackground(shapeDrawable);
        }
        instructionTextView.setTextColor(textColour);
    }

    /**
     * Hops to the main thread, where the worker thread is also quit, creates that thread if it is
     * missing, and queues one detection pass; each pass ends by calling this again, which keeps
     * the loop running.
     */
    private void startFaceDetection() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Once the session has ended no new pass is queued, which is what stops the
                // detection loop.
                if (!sessionEnded) {
                    if (faceDetectionHandlerThread == null || faceDetectionHandler == null) {
                        faceDetectionHandlerThread = new HandlerThread("Ver-ID face detection");
                        faceDetectionHandlerThread.start();
                        faceDetectionHandler = new Handler(faceDetectionHandlerThread.getLooper());
                    }
                    faceDetectionHandler.post(new FaceDetectionRunnable());
                }
            }
        });
    }

    @Override
    protected void notifyPreviewStarted() {
        // With mirroring on a CameraTextureView, flips the preview horizontally: scaling x by -1
        // moves the content to negative x, and translating by the fixed width brings it back into
        // view.
        if (settings.cameraMirroring && getCameraPreviewView() instanceof CameraTextureView) {
            CameraTextureView textureView = (CameraTextureView) getCameraPreviewView();
            Matrix matrix = textureView.getMatrix();
            matrix.postScale(-1, 1);
            matrix.postTranslate(textureView.getFixedWidth(), 0f);
            textureView.setOpaque(false);
            textureView.setTransform(matrix);
        }
        super.notifyPreviewStarted();
    }

    @Override
    protected int getCameraFacing() {
        return cameraId;
    }

    protected T getSettings() {
        return settings;
    }

    /**
     * Start expiry timer
     */
    protected void startExpiryTimer() {
        // Cancels any pending expiry first so repeated starts don't stack timers;
        // settings.expiryTime is passed to postDelayed and so is in milliseconds.
        cancelExpiryTimer();
        sessionStartTime = System.currentTimeMillis();
        long expiryTimeMillis = settings.expiryTime;
        handler.postDelayed(expiryRunnable, expiryTimeMillis);
    }

    /**
     * Cancel expiry timer
     */
    protected void cancelExpiryTimer() {
        handler.removeCallbacks(expiryRunnable);
    }

    /**
     * End session. Quits the face detection handler thread. Cancels the expiry timer. This method does nothing if the session ended status is true. The method sets the session ended status to {@code true} and notifies the delegate if one is set.
     */
    protected void endSession() {
        // The thread quit and timer cancel happen on every call, but the delegate hears of the end
        // once per session because the flag is checked and then set here.
        quitFaceDetectionHandlerThread();
        cancelExpiryTimer();
        if (!sessionEnded) {
            sessionEnded = true;
            if (getDelegate() != null) {
                getDelegate().verIDFragmentDidEndSessionWithResult(this, sessionResult);
            }
        }
    }

    /**
     * Picks a guide video by density bucket and by whether the settings are registration settings;
     * the switch covers all three buckets.
     */
    int getVideoResourceId() {
        int videoId = -1;
        switch (screenDensity) {
            case MEDIUM: {
                videoId = settings instanceof VerIDRegistrationSessionSettings ? R.raw.registration_1 : R.raw.liveness_detection_1;
                break;
            }
            case HIGH: {
                videoId = settings instanceof VerIDRegistrationSessionSettings ? R.raw.registration_2 : R.raw.liveness_detection_2;
                break;
            }
            case EXTRA_HIGH: {
                videoId = settings instanceof VerIDRegistrationSessionSettings ? R.raw.registration_3 : R.raw.liveness_detection_3;
                break;
            }
        }
        return videoId;
    }

    @Override
    protected void configureParameters(Camera.Parameters parameters) {
        // The encoder takes a quarter of the preview width and height, matching the 4-fold
        // downsampling done on each frame in onPreviewImage: a 640x480 preview encodes 160x120
        // frames.
        super.configureParameters(parameters);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getSettings().videoURL != null) {
            videoWriterService = new BitmapToVideoEncoder(getActivity(), new BitmapToVideoEncoder.IBitmapToVideoEncoderCallback() {
                @Override
                public void onEncodingComplete(File outputFile) {

                }

            });
            videoWriterService.startEncoding(parameters.getPreviewSize().width/4, parameters.getPreviewSize().height/4, getCameraOrientation(), new File(getSettings().videoURL.getPath()));
        }
    }

    /**
     * Hook for subclasses, called on the main thread for each evaluated result while the session
     * runs, before any retry or end handling.
     */
    protected void onFaceDetectionResult(VerIDSessionResult sessionResult, FaceDetectionResult result) {}

    @Override
    public synchronized VerIDImage dequeueSampleBuffer() {
        VerIDImage buffer = null;
        if (currentImage != null) {
            try {
                buffer = currentImage.copy();
            } catch (Exception e) {
                Log.w("Ver-ID", "Unable to copy image", e);
            }
            currentImage = null;
        }
        return buffer;
    }

    public VerIDFragmentDelegate getDelegate() {
        return delegate;
    }

    @Override
    public IImageProviderService makeImageProviderService() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the tips screen restarts the session whatever the result code.
        if (requestCode == REQUEST_CODE_TIPS) {
            startSession();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each factory or delegate that the host context implements replaces the built-in choice;
        // without it the default factories are used, and the logging service and delegates stay
        // null.
        if (context instanceof IImageProviderServiceFactory) {
            imageProviderServiceFactory = (IImageProviderServiceFactory)context;
        } else {
            imageProviderServiceFactory = this;
        }
        if (context instanceof IFaceDetectionServiceFactory) {
            faceDetectionServiceFactory = (IFaceDetectionServiceFactory)context;
        } else {
            faceDetectionServiceFactory = new VerIDFaceDetectionServiceFactory();
        }
        if (context instanceof IImageWriterServiceFactory) {
            imageWriterServiceFactory = (IImageWriterServiceFactory)context;
        } else {
            imageWriterServiceFactory = new VerIDImageWriterServiceFactory(context);
        }
        if (context instanceof IResultEvaluationServiceFactory) {
            resultEvaluationServiceFactory = (IResultEvaluationServiceFactory<T>)context;
        } else {
            resultEvaluationServiceFactory = new VerIDResultEvaluationServiceFactory<>();
        }
        if (context instanceof IFaceDetectionEventLoggingServiceFactory) {
            faceDetectionEventLoggingService = ((IFaceDetectionEventLoggingServiceFactory)context).makeFaceDetectionLoggingService();
        }
        if (context instanceof VerIDFragmentDelegate) {
            delegate = (VerIDFragmentDelegate)context;
        }
        if (context instanceof DialogDelegate) {
            dialogDelegate = (DialogDelegate)context;
        }
        if (context instanceof DialogPresentationDelegate) {
            dialogPresentationDelegate = (DialogPresentationDelegate)context;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final View rootView = getView();
        if (rootView != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= 16) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Density above 2 gives EXTRA_HIGH, above 1 gives HIGH and anything else MEDIUM: 2.625
        // maps to EXTRA_HIGH and exactly 2.0 to HIGH.
        float density = getResources().getDisplayMetrics().density;
        if (density > 2f) {
            screenDensity = ScreenDensity.EXTRA_HIGH;
        } else if (density > 1f) {
            screenDensity = ScreenDensity.HIGH;
        } else {
            screenDensity = ScreenDensity.MEDIUM;
        }
        if (getArguments() != null) {
            settings = getArguments().getParcelable("settings");
            // A camera ID above -1 overrides the lens facing, with 0 meaning back and any other
            // value front; it is then set to -1 so it is not applied again.
            if (settings.cameraId > -1) {
                // Translate the camera ID to a lens facing before clearing it
                settings.cameraLensFacing = settings.cameraId == 0 ? VerIDSessionSettings.CameraLensFacing.BACK : VerIDSessionSettings.CameraLensFacing.FRONT;
                settings.cameraId = -1;
            }
            VerIDTheme theme = getArguments().getParcelable("com.dalvinex.ver_id.EXTRA_THEME");
            if (theme != null) {
                this.theme = theme;
            }
            // Front facing maps to 1 and any other facing to 0, the value getCameraFacing hands to
            // the base class.
            cameraId = settings.cameraLensFacing == VerIDSessionSettings.CameraLensFacing.FRONT ? 1 : 0;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Registered as a transformable overlay so the flip matrix set below applies to the face
        // view.
        faceView = (DetectedFaceView)inflater.inflate(R.layout.detected_face_view, null, false);
        getViewOverlays().addTransformableView(faceView);
        inflater.inflate(R.layout.verid_authentication_fragment, getViewOverlays(), true);
        boolean cameraMirroring = this.settings.cameraMirroring;
        boolean useBackCamera = this.settings.cameraLensFacing == VerIDSessionSettings.CameraLensFacing.BACK;
        // Flips the overlay when exactly one of mirroring and back camera is set: front without
        // mirroring and back with mirroring stay as they are, while front with mirroring and back
        // without it are flipped.
        if (cameraMirroring ^ useBackCamera) {
            // Waits for layout because the flip pivots on the view's centre, which is only known
            // once the view has a size; the listener removes itself after its first run.
            faceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Matrix faceViewMatrix = new Matrix();
                    faceViewMatrix.setScale(-1f, 1f, faceView.getWidth()/2, faceView.getHeight()/2);
                    getViewOverlays().setTransformationMatrix(faceViewMatrix);
                    faceView.invalidate();
                    if (Build.VERSION.SDK_INT >= 16) {
                        faceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        faceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
        instructionView = getViewOverlays().findViewById(R.id.instruction);
        instructionTextView = (TextView)getViewOverlays().findViewById(R.id.instruction_textview);
        // Placeholder instruction until the first result is drawn.
        instructionTextView.setText(R.string.preparing_face_detection);
        setTextViewColour(theme.getNeutralColours().getColour(), theme.getNeutralColours().getTextColour());
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops every reference taken from the context in onAttach; the services built in
        // startSession are left in place.
        delegate = null;
        imageProviderServiceFactory = null;
        faceDetectionServiceFactory = null;
        imageWriterServiceFactory = null;
        resultEvaluationServiceFactory = null;
        faceDetectionEventLoggingService = null;
        dialogDelegate = null;
        dialogPresentationDelegate = null;
    }

    @Override
    public void onPause() {
        releaseMediaRecorder();
        super.onPause();
        // Only a finishing or missing activity ends the session here; an ordinary pause leaves it
        // running with the expiry timer still pending.
        if (getActivity() == null || getActivity().isFinishing()) {
            endSession();
        }
    }

    @WorkerThread
    @Override
    public void onPreviewImage(YuvImage image) {
        // Runs on the camera worker thread; only the assignment holds the lock, so building the
        // image doesn't block dequeueSampleBuffer.
        VerIDImage previewImage = new VerIDImage(image, getExifOrientation());
        synchronized (this) {
            currentImage = previewImage;
        }
        // The video frame is built from the raw YUV bytes and handed to the encoder started in
        // configureParameters at the same quarter size.
        if (videoWriterService != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            long time = System.currentTimeMillis();
            byte[] bytes = image.getYuvData();
            int width = image.getWidth();
            int height = image.getHeight();
            // Keeps every fourth pixel in both directions, so the output is one sixteenth of the
            // input: a 640x480 frame of 460800 bytes gives 28800 bytes for a 160x120 frame.
            byte[] resizedBytes = new byte[bytes.length / 4 / 4];
            int widthDiv4 = width / 4;
            int heightDiv4 = height / 4;
            // Copy luminance
            for (int y=0; y<heightDiv4; y++) {
                for (int x=0; x<widthDiv4; x++) {
                    // Source pixel (4x, 4y) becomes output pixel (x, y) of the luma block.
                    resizedBytes[y * widthDiv4 + x] = bytes[y * width * 4 + x * 4];
                }
            }
            // Copy U and V
            int pos = widthDiv4 * heightDiv4;
            // Treats the bytes after the first width*height as interleaved chroma pairs, one row
            // of pairs per two image rows; it takes every fourth pair from every fourth chroma row
            // and writes the pairs after the luma block.
            for (int y=0; y<heightDiv4/2; y++) {
                for (int x=0; x<widthDiv4/2; x++) {
                    int readPos = y * width * 4 + x * 4 * 2;
                    resizedBytes[pos] = bytes[width * height + readPos];
                    resizedBytes[pos+1] = bytes[width * height + readPos + 1];
                    pos += 2;
                }
            }
            Log.d("VerIDFrgmt", "Finished resizing video frame in " + (System.currentTimeMillis() - time) + " ms");
            videoWriterService.queueYUVFrame(resizedBytes);
        }
    }

    @Override
    public void onStop() {
        releaseMediaRecorder();
        super.onStop();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Called when a dialog's TextureView is attached; the guide video player renders into a
        // Surface made from its texture.
        textureSurface = new Surface(surface);
        mediaPlayer.setSurface(textureSurface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture.
        if (mediaPlayer != null) {
            // The texture going away also ends the guide video, so the player and the wrapping
            // Surface are released and cleared.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (textureSurface != null) {
            textureSurface.release();
            textureSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // View must be focusable and in focus touch mode to catch the back press
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Also must set key listener because View.onKeyDown and View.onKeyUp are not called
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean consumed = false;
                // Back always sets the outcome to CANCEL and is consumed; after the session has
                // ended the delegate is not notified again.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    sessionResult.outcome = VerIDSessionResult.Outcome.CANCEL;
                    if (!sessionEnded) {
                        endSession();
                    }
                    consumed = true;
                }
                return consumed;
            }
        });
    }

    public void startSession() {
        // Without a running preview there are no frames, so the call defers: the fragment observes
        // the preview and update calls back here once it has started.
        if (getCameraPreviewObservable().getIsPreviewStarted()) {
            // Services are requested anew from the factories and the result is replaced before the
            // flag clears; retryCount is left as it is.
            startExpiryTimer();
            sessionResult = new VerIDSessionResult();
            quitFaceDetectionHandlerThread();
            sessionEnded = false;
            imageProviderService = imageProviderServiceFactory.makeImageProviderService();
            faceDetectionService = faceDetectionServiceFactory.makeFaceDetectionService(settings);
            resultEvaluationService = resultEvaluationServiceFactory.makeResultEvaluationService(settings);
            imageWriterService = imageWriterServiceFactory.makeImageWriterService();
            startFaceDetection();
        } else {
            getCameraPreviewObservable().addObserver(this);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Reacts only to a preview-started notification and unregisters first, so startSession
        // runs once per wait.
        if (o instanceof CameraPreviewObservable && ((CameraPreviewObservable)o).getIsPreviewStarted()) {
            getCameraPreviewObservable().deleteObserver(this);
            startSession();
        }
    }

    @Override
    protected ICameraPreviewView createCameraPreviewView() {
        // Mirroring needs a CameraTextureView because notifyPreviewStarted applies the flip only
        // to that view type.
        return (settings.cameraMirroring) ? new CameraTextureView(getActivity(), null) : super.createCameraPreviewView();
    }

    /**
     * One detection pass on the worker thread: it pulls a frame, detects a face, adds the result
     * to the evaluation, then posts handling of the evaluated result to the main thread. A missing
     * service, an empty frame or a thrown exception just schedules another pass.
     */
    private class FaceDetectionRunnable implements Runnable {

        @Override
        public void run() {
            if (faceDetectionService == null) {
                startFaceDetection();
            } else if (resultEvaluationService == null) {
                startFaceDetection();
            } else if (imageProviderService == null) {
                startFaceDetection();
            } else if (imageWriterService == null) {
                startFaceDetection();
            } else {
                // Null when no new frame arrived since the last pass, or when copying failed.
                final VerIDImage image = imageProviderService.dequeueSampleBuffer();
                if (image == null) {
                    startFaceDetection();
                } else {
                    final FaceDetectionResult result = faceDetectionService.detectFaceInVerIDImage(image);
                    try {
                        // The image is written only if the evaluation asks for its URI; a write
                        // failure yields a null URI instead of aborting the pass.
                        final VerIDSessionResult evaluatedResult = resultEvaluationService.addResult(result, new IResultEvaluationService.ImageSupplier() {
                            @Override
                            public Uri supplyImageUri() {
                                try {
                                    return imageWriterService.writeImage(image);
                                } catch (Exception e) {

                                }
                                return null;
                            }
                        });
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = getActivity();
                                // If the activity is gone or the session ended while this was
                                // queued, the result is dropped and no further pass is scheduled.
                                if (activity == null || sessionEnded || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
                                    return;
                                }
                                if (faceDetectionEventLoggingService != null) {
                                    // Logging and the subclass hook see face bounds in image
                                    // coordinates, since the mapping below changes
                                    // result.faceBounds in place.
                                    faceDetectionEventLoggingService.logFaceDetectionEvent(result, evaluatedResult);
                                }
                                onFaceDetectionResult(evaluatedResult, result);
                                // A failed outcome with retries left pauses the session and offers
                                // a dialog; with none left it skips the WAITING/PROCESSING branch
                                // and reaches the final branch, which ends the session with this
                                // outcome. With maxRetryCount 2, after two Try again presses the
                                // next failure ends the session.
                                if (evaluatedResult.outcome == VerIDSessionResult.Outcome.FAIL_ANTI_SPOOFING_CHALLENGE || evaluatedResult.outcome == VerIDSessionResult.Outcome.FACE_LOST || evaluatedResult.outcome == VerIDSessionResult.Outcome.FAIL_NUMBER_OF_RESULTS) {
                                    if (retryCount < settings.maxRetryCount) {
                                        // Timer and detection thread stop first so nothing ends or
                                        // redraws the session while the dialog is up, and the
                                        // overlay is cleared.
                                        cancelExpiryTimer();
                                        drawCameraOverlay(null, false, null, null, null);
                                        quitFaceDetectionHandlerThread();
                                        if (dialogPresentationDelegate != null && !dialogPresentationDelegate.shouldPresentDialogInVerIDFragment(VerIDFragment.this)) {
                                            return;
                                        }
                                        // The dialog's TextureView reports to this fragment, so
                                        // the player gets its surface in onSurfaceTextureAvailable
                                        // and starts looping once prepared.
                                        mediaPlayer = MediaPlayer.create(activity, getVideoResourceId());
                                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                            @Override
                                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                                Log.d("VideoGuideFragment", String.format("Errored with what %d, extra %d", what, extra));
                                                return false;
                                            }
                                        });
                                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                mediaPlayer.start();
                                            }
                                        });
                                        mediaPlayer.setLooping(true);
                                        if (Build.VERSION.SDK_INT >= 16) {
                                            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                                        }
                                        TextureView textureView = new TextureView(activity);
                                        textureView.setSurfaceTextureListener(VerIDFragment.this);
                                        // Holds the video in a 4:3 frame inside the dialog.
                                        FixedAspectRatioFrameLayout fixedAspectRatioFrameLayout = new FixedAspectRatioFrameLayout(activity, 4, 3);
                                        fixedAspectRatioFrameLayout.addView(textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(R.string.turn_your_head_in_the_direction_of_the_arrow).setView(fixedAspectRatioFrameLayout).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancel replaces the result with a CANCEL outcome
                                                // before ending, so the delegate gets a cancellation
                                                // instead of the failure.
                                                sessionResult = new VerIDSessionResult(VerIDSessionResult.Outcome.CANCEL);
                                                endSession();
                                            }
                                        }).setNeutralButton(R.string.tips, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Tips counts as a retry too; the session restarts
                                                // in onActivityResult when the tips screen returns.
                                                retryCount++;
                                                Intent intent = new Intent(activity, TipsActivity.class);
                                                startActivityForResult(intent, REQUEST_CODE_TIPS);
                                            }
                                        }).setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                retryCount++;
                                                startSession();
                                            }
                                        }).create();
                                        // Outside touches can't dismiss it, so one of the three
                                        // buttons decides how the session goes on.
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.show();
                                        if (dialogDelegate != null) {
                                            dialogDelegate.veridFragmentDidPresentDialog(VerIDFragment.this, dialog);
                                        }
                                        return;
                                    }
                                }
                                // WAITING and PROCESSING keep the session running; any other
                                // outcome, including a failure with no retries left, ends it.
                                if (evaluatedResult.outcome == VerIDSessionResult.Outcome.WAITING || evaluatedResult.outcome == VerIDSessionResult.Outcome.PROCESSING) {
                                    // The default service gets the overlay size through its public
                                    // field before the expected bounds are requested below.
                                    if (faceDetectionService instanceof VerIDFaceDetectionService) {
                                        ((VerIDFaceDetectionService)faceDetectionService).viewAspectRatio = new Size(getViewOverlays().getWidth(), getViewOverlays().getHeight());
                                    }
                                    // Both rectangles are in corrected image coordinates and are
                                    // mapped in place into view coordinates with the same
                                    // centre-crop matrix.
                                    Matrix imageScaleMatrix = getImageScaleMatrixAtImageSize(image.getCorrectedSize());
                                    RectF faceBounds = result.faceBounds;
                                    RectF expectedFrame = faceDetectionService.getDefaultFaceBoundsInImageSize(image.getCorrectedSize());
                                    if (faceBounds != null) {
                                        imageScaleMatrix.mapRect(faceBounds);
                                    }
                                    if (expectedFrame != null) {
                                        imageScaleMatrix.mapRect(expectedFrame);
                                    }
                                    // The oval follows the detected face when there is one and
                                    // falls back to the expected position.
                                    RectF expectedFrameInView = faceBounds != null ? faceBounds : expectedFrame;
                                    if (evaluatedResult.outcome == VerIDSessionResult.Outcome.PROCESSING) {
                                        // PROCESSING shows a wait message in the highlight colours
                                        // and keeps the loop going.
                                        drawCameraOverlay(getString(R.string.please_wait), true, faceBounds != null ? faceBounds : expectedFrame, expectedFrameInView, null);
                                        startFaceDetection();
                                    } else {
                                        // For WAITING the face status picks the instruction; only
                                        // a misaligned face passes its angle, which draws the
                                        // direction arrow.
                                        switch (result.status) {
                                            case FACE_FIXED:
                                                drawCameraOverlay(getString(R.string.great_hold_it), true, faceBounds, expectedFrameInView, null);
                                                break;
                                            case FACE_ALIGNED:
                                                drawCameraOverlay(getString(R.string.great_hold_it), true, faceBounds, expectedFrameInView, null);
                                                break;
                                            case FACE_MISALIGNED:
                                                drawCameraOverlay(getString(R.string.slowly_turn_to_follow_arror), false, faceBounds, expectedFrameInView, result.faceAngle);
                                                break;
                                            case FACE_TURNED_TOO_FAR:
                                                // A face turned too far while waiting pauses
                                                // detection and offers a dialog much like the
                                                // failure dialog, but with its own message, without
                                                // the 4:3 frame and without raising retryCount.
                                                drawCameraOverlay(null, false, null, expectedFrameInView, null);
                                                if (evaluatedResult.outcome == VerIDSessionResult.Outcome.WAITING) {
                                                    cancelExpiryTimer();
                                                    quitFaceDetectionHandlerThread();
                                                    if (dialogPresentationDelegate != null && !dialogPresentationDelegate.shouldPresentDialogInVerIDFragment(VerIDFragment.this)) {
                                                        return;
                                                    }
                                                    mediaPlayer = MediaPlayer.create(activity, getVideoResourceId());
                                                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                                        @Override
                                                        public boolean onError(MediaPlayer mp, int what, int extra) {
                                                            Log.d("VideoGuideFragment", String.format("Errored with what %d, extra %d", what, extra));
                                                            return false;
                                                        }
                                                    });
                                                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                        @Override
                                                        public void onPrepared(MediaPlayer mp) {
                                                            mediaPlayer.start();
                                                        }
                                                    });
                                                    mediaPlayer.setLooping(true);
                                                    if (Build.VERSION.SDK_INT >= 16) {
                                                        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                                                    }
                                                    TextureView textureView = new TextureView(activity);
                                                    textureView.setSurfaceTextureListener(VerIDFragment.this);
                                                    AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(R.string.you_may_have_turned_too_far).setView(textureView).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            sessionResult = new VerIDSessionResult(VerIDSessionResult.Outcome.CANCEL);
                                                            endSession();
                                                        }
                                                    }).setNeutralButton(R.string.tips, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent intent = new Intent(activity, TipsActivity.class);
                                                            startActivityForResult(intent, REQUEST_CODE_TIPS);
                                                        }
                                                    }).setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            startSession();
                                                        }
                                                    }).create();

                                                    dialog.setCanceledOnTouchOutside(false);
                                                    dialog.show();
                                                    if (dialogDelegate != null) {
                                                        dialogDelegate.veridFragmentDidPresentDialog(VerIDFragment.this, dialog);
                                                    }
                                                    return;
                                                }
                                                break;
                                            default:
                                                // Other statuses ask the user to move into the oval,
                                                // with the expected frame passed as the detected
                                                // rectangle.
                                                drawCameraOverlay(getString(R.string.move_face_into_oval), false, expectedFrame, expectedFrameInView, null);
                                        }
                                        // Queues the next pass after a WAITING status that was
                                        // handled without a dialog.
                                        startFaceDetection();
                                    }
                                } else {
                                    // A final outcome stops the timer and thread, clears the
                                    // overlay, stores the result with the retry count, and reports
                                    // it through endSession.
                                    cancelExpiryTimer();
                                    drawCameraOverlay(null, false, null, null, null);
                                    quitFaceDetectionHandlerThread();
                                    sessionResult = evaluatedResult;
                                    sessionResult.setRetryCount(retryCount);
                                    endSession();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // An exception from evaluation just starts another pass, so the frame is
                        // lost and the session goes on with the next one.
                        startFaceDetection();
                    }
                }
            }
        }
    }
}
