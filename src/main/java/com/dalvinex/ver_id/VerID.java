package com.dalvinex.ver_id;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.media.ExifInterface;
import android.util.Log;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.authentication.FaceAuthenticationResults;
import com.dalvinex.detreclib.authentication.FaceAuthenticationSecurityLevel;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.shared.utils.PlatformUtils;
import com.dalvinex.ver_id.model.VerIDFace;
import com.dalvinex.ver_id.model.VerIDUser;
import com.dalvinex.ver_id.session.VerIDSessionSettings;
import com.dalvinex.ver_id.util.ILogger;
import com.dalvinex.ver_id.util.VerIDLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Central class of the Ver-ID library, used through {@link #shared}. It loads the face engine
 * (through {@link FaceAuthentication#initialize(Context, URL, String, boolean)}, which checks the
 * API secret), registers and authenticates users and runs engine tasks on one serial background
 * executor, so tasks queued after a load run once that load has finished.
 */
public class VerID {

    /**
     * The shared instance
     */
    public static VerID shared = new VerID();

    /**
     * Bearing of a face. The declaration order is persisted (ordinals in {@link VerIDUser}), so it
     * must not change.
     */
    public enum Bearing {
        STRAIGHT,
        UP,
        RIGHT_UP,
        RIGHT,
        RIGHT_DOWN,
        DOWN,
        LEFT_DOWN,
        LEFT,
        LEFT_UP
    }

    /**
     * Liveness detection strength
     */
    public enum LivenessDetection {
        NONE,
        REGULAR,
        STRICT
    }

    /**
     * Anti-spoofing methods
     */
    public enum AntiSpoofingMethod {
        BEARING
    }

    /**
     * Security level of face authentication, weakest to strongest, in the order of
     * {@link FaceAuthenticationSecurityLevel}.
     */
    public enum SecurityLevel {
        LOWEST,
        LOW,
        NORMAL,
        HIGH,
        HIGHEST
    }

    /**
     * Callback for the outcome of loading Ver-ID
     */
    public interface LoadCallback {
        void onLoad();
        void onError(Exception e);
    }

    /**
     * A task run by {@link #executeSync(VerIDTaskRunnable)} or {@link #executeAsync(VerIDTaskRunnable)}
     * @param <T> Result type
     */
    public interface VerIDTaskRunnable<T> {
        T getResult() throws Exception;
    }

    /**
     * Face angle in degrees. Yaw above 0 is a face turned left, pitch below 0 a face turned up.
     */
    public static class EulerAngleF {
        public float yaw;
        public float pitch;
        public float roll;

        public EulerAngleF() {
        }

        public EulerAngleF(FBFace face) {
            this.yaw = face.getRotation().yaw;
            this.pitch = face.getRotation().pitch;
            this.roll = face.getRotation().roll;
        }

        public EulerAngleF(EulerAngleF angle) {
            this.yaw = angle.yaw;
            this.pitch = angle.pitch;
            this.roll = angle.roll;
        }

        /**
         * The bearing whose direction the angle falls in. An axis counts as turned beyond the
         * bearing threshold minus its tolerance (12 - 5 degrees, the face detection defaults).
         */
        public Bearing toBearing() {
            int yawDirection = axisDirection(yaw);
            int pitchDirection = axisDirection(pitch);
            for (Bearing bearing : Bearing.values()) {
                if (yawDirection(bearing) == yawDirection && pitchDirection(bearing) == pitchDirection) {
                    return bearing;
                }
            }
            return Bearing.STRAIGHT;
        }

        /**
         * Direction of the angle on screen in radians, measured like
         * {@link com.dalvinex.ver_id.services.IFaceDetectionService#getAngleFromAngleToBearing}
         * from a straight face: yaw to the left is pi, pitch up is -pi/2.
         */
        public double getScreenAngle() {
            return Math.atan2(pitch, 0 - yaw);
        }
    }

    /**
     * Face angle deviation in whole degrees. All zero means the face needs no correction.
     */
    public static class EulerAngle {
        public int yaw;
        public int pitch;
        public int roll;

        public boolean isStraight() {
            return yaw == 0 && pitch == 0 && roll == 0;
        }
    }

    private static final String TAG = "Ver-ID";
    /**
     * Separates the user ID from the bearing in engine subject names. A subject without it is the
     * user's straight face.
     */
    private static final char SUBJECT_BEARING_SEPARATOR = '#';
    /**
     * Bearing threshold and tolerance in degrees, the defaults of the face detection service.
     */
    private static final float BEARING_THRESHOLD_ANGLE = 12f;
    private static final float BEARING_THRESHOLD_TOLERANCE = 5f;
    private static final String PREFERENCES_NAME = "com.dalvinex.verid";
    private static final String PREF_TEMPLATE_EXTRACTION_DURATION = "templateExtractionDuration";

    private volatile Context context;
    private Exception loadException;
    private PlatformUtils platformUtils;
    private ILogger logger;
    private FaceTemplateExtraction faceTemplateExtraction;
    private Long templateExtractionDuration;
    private volatile VerIDSessionSettings.CameraLensFacing openCamera;
    private volatile Thread executorThread;
    private volatile Future<?> pendingLoad;
    private final Object loadLock = new Object();
    private final ThreadPoolExecutor backgroundExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            Thread thread = new Thread(runnable, "Ver-ID");
            thread.setDaemon(true);
            executorThread = thread;
            return thread;
        }
    });

    private static int axisDirection(float angle) {
        float limit = BEARING_THRESHOLD_ANGLE - BEARING_THRESHOLD_TOLERANCE;
        return angle > limit ? 1 : angle < 0 - limit ? -1 : 0;
    }

    /**
     * 1 for bearings to the left (positive yaw), -1 for those to the right
     */
    private static int yawDirection(Bearing bearing) {
        switch (bearing) {
            case LEFT: case LEFT_UP: case LEFT_DOWN:
                return 1;
            case RIGHT: case RIGHT_UP: case RIGHT_DOWN:
                return -1;
            default:
                return 0;
        }
    }

    /**
     * -1 for bearings up (negative pitch), 1 for those down
     */
    private static int pitchDirection(Bearing bearing) {
        switch (bearing) {
            case UP: case LEFT_UP: case RIGHT_UP:
                return -1;
            case DOWN: case LEFT_DOWN: case RIGHT_DOWN:
                return 1;
            default:
                return 0;
        }
    }

    private static int axisDeviation(float angle, int targetDirection) {
        return axisDirection(angle) == targetDirection ? 0 : Math.round(angle - targetDirection * BEARING_THRESHOLD_ANGLE);
    }

    /**
     * Get the engine subject name for a user's faces at a bearing. Each user has one subject per
     * registered bearing; the straight one is named by the user ID alone.
     * @param userId User ID
     * @param bearing Bearing
     * @return Subject name
     */
    public static String getDetRecLibUserId(String userId, Bearing bearing) {
        if (bearing == Bearing.STRAIGHT) {
            return userId;
        }
        return userId + SUBJECT_BEARING_SEPARATOR + bearing.name();
    }

    /**
     * Get the user and bearing of an engine subject name made by {@link #getDetRecLibUserId(String, Bearing)}
     * @param detRecLibUserId Subject name
     * @return User whose bearings hold the subject's bearing
     */
    public static VerIDUser getVerIDUserFromDetRecLibUserId(String detRecLibUserId) {
        String userId = detRecLibUserId;
        Bearing bearing = Bearing.STRAIGHT;
        int separatorIndex = detRecLibUserId.lastIndexOf(SUBJECT_BEARING_SEPARATOR);
        if (separatorIndex > -1) {
            for (Bearing b : Bearing.values()) {
                if (b.name().equals(detRecLibUserId.substring(separatorIndex + 1))) {
                    userId = detRecLibUserId.substring(0, separatorIndex);
                    bearing = b;
                    break;
                }
            }
        }
        return new VerIDUser(userId, EnumSet.of(bearing));
    }

    /**
     * Get how far the face is off the bearing. An axis within the bearing's range reads 0, else
     * the signed difference in degrees from the bearing's angle (yaw below 0: turn left, pitch
     * below 0: turn down). Roll reads 0 up to the bearing threshold angle.
     * @param face Face
     * @param bearing Expected bearing
     * @return Deviation
     */
    public static EulerAngle deviationOfFaceAgainstBearing(FBFace face, Bearing bearing) {
        EulerAngleF angle = new EulerAngleF(face);
        EulerAngle deviation = new EulerAngle();
        deviation.yaw = axisDeviation(angle.yaw, yawDirection(bearing));
        deviation.pitch = axisDeviation(angle.pitch, pitchDirection(bearing));
        deviation.roll = Math.abs(angle.roll) > BEARING_THRESHOLD_ANGLE ? Math.round(angle.roll) : 0;
        return deviation;
    }

    /**
     * Get the image of a head turned to the bearing
     * @param bearing Bearing
     * @return Mipmap resource ID
     */
    public static int faceImageResourceForBearing(Bearing bearing) {
        switch (bearing) {
            case UP:
                return R.mipmap.head_up;
            case RIGHT_UP:
                return R.mipmap.head_right_up;
            case RIGHT:
                return R.mipmap.head_right;
            case RIGHT_DOWN:
                return R.mipmap.head_right_down;
            case DOWN:
                return R.mipmap.head_down;
            case LEFT_DOWN:
                return R.mipmap.head_left_down;
            case LEFT:
                return R.mipmap.head_left;
            case LEFT_UP:
                return R.mipmap.head_left_up;
            default:
                return R.mipmap.head_straight;
        }
    }

    // MARK: - Loading

    /**
     * Load Ver-ID. Called on the main thread the engine is loaded on the background executor,
     * elsewhere on the calling thread; calls that need the engine wait for that load. A failure
     * is kept and becomes the cause of the IllegalStateException that later calls throw.
     * @param context Context
     * @param apiSecret API secret, or null for the application's manifest meta-data
     */
    public void load(@NonNull Context context, @Nullable final String apiSecret) {
        setContext(context);
        Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    loadEngine(apiSecret, null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to load Ver-ID", e);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            pendingLoad = backgroundExecutor.submit(loadRunnable);
        } else {
            loadRunnable.run();
        }
    }

    /**
     * Load Ver-ID on the calling thread
     * @param context Context
     * @param apiSecret API secret, or null for the application's manifest meta-data
     * @param resourcesURL URL of the models zip, or null to load them from the app's assets
     * @return true once loaded
     * @throws Exception If the engine fails to load, e.g. an invalid API secret
     */
    @WorkerThread
    public boolean loadSync(@NonNull Context context, @Nullable String apiSecret, @Nullable URL resourcesURL) throws Exception {
        setContext(context);
        loadEngine(apiSecret, resourcesURL);
        return true;
    }

    private void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    private void loadEngine(String apiSecret, URL resourcesURL) throws Exception {
        synchronized (loadLock) {
            if (FaceAuthentication.isInitialized()) {
                return;
            }
            try {
                // Telemetry follows the call-home flag the API secret carries, not this argument.
                FaceAuthentication.initialize(context, resourcesURL, apiSecret, false);
                loadException = null;
            } catch (Exception e) {
                loadException = e;
                throw e;
            }
        }
    }

    /**
     * Waits for a load started on the main thread or running on another thread, then throws if
     * the engine is not loaded.
     */
    private void ensureLoaded() throws IllegalStateException {
        Future<?> load = pendingLoad;
        if (load != null && Thread.currentThread() != executorThread) {
            try {
                load.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ignore) {
                // The load logs its own failure
            }
        }
        synchronized (loadLock) {
            if (!FaceAuthentication.isInitialized()) {
                throw new IllegalStateException("Ver-ID is not loaded", loadException);
            }
        }
    }

    /**
     * @return Application context set by the last load, or null before the first load
     */
    @Nullable
    public Context getContext() {
        return context;
    }

    // MARK: - Executors

    /**
     * @return The serial executor running loads, tasks and face template extraction polling
     */
    public ThreadPoolExecutor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    /**
     * Run the task on the background executor and wait for its result. Called on the executor
     * itself, the task runs at once.
     * @param runnable Task
     * @return The task's result
     * @throws Exception The task's exception, or IllegalStateException if Ver-ID is not loaded
     */
    public <T> T executeSync(final VerIDTaskRunnable<T> runnable) throws Exception {
        if (Thread.currentThread() == executorThread) {
            ensureLoaded();
            return runnable.getResult();
        }
        try {
            return backgroundExecutor.submit(new Callable<T>() {
                @Override
                public T call() throws Exception {
                    ensureLoaded();
                    return runnable.getResult();
                }
            }).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Run the task on the background executor. Failures, including Ver-ID not being loaded, are
     * logged.
     * @param runnable Task
     */
    public <T> void executeAsync(final VerIDTaskRunnable<T> runnable) {
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ensureLoaded();
                    runnable.getResult();
                } catch (Exception e) {
                    Log.w(TAG, "Task failed", e);
                }
            }
        });
    }

    // MARK: - Utilities

    /**
     * @return Image conversion utilities, made with the context of the first load
     */
    public synchronized PlatformUtils getPlatformUtils() {
        if (platformUtils == null && context != null) {
            platformUtils = new PlatformUtils(context);
        }
        return platformUtils;
    }

    public synchronized FaceTemplateExtraction getFaceTemplateExtraction() {
        if (faceTemplateExtraction == null) {
            faceTemplateExtraction = new FaceTemplateExtraction();
        }
        return faceTemplateExtraction;
    }

    /**
     * @return Duration of the last face template extraction in milliseconds, or null if none was saved
     */
    @Nullable
    public synchronized Long getTemplateExtractionDuration() {
        if (templateExtractionDuration == null && context != null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (preferences.contains(PREF_TEMPLATE_EXTRACTION_DURATION)) {
                templateExtractionDuration = preferences.getLong(PREF_TEMPLATE_EXTRACTION_DURATION, 0);
            }
        }
        return templateExtractionDuration;
    }

    public synchronized void saveTemplateExtractionDuration(long duration) {
        templateExtractionDuration = duration;
        if (context != null) {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putLong(PREF_TEMPLATE_EXTRACTION_DURATION, duration).apply();
        }
    }

    /**
     * @return Lens facing of the camera held open by the camera service, or null if none is
     */
    @Nullable
    public VerIDSessionSettings.CameraLensFacing getOpenCamera() {
        return openCamera;
    }

    /**
     * Called by the camera service when it opens or closes its camera
     * @param lensFacing Lens facing of the open camera, or null once closed
     */
    public void setOpenCamera(@Nullable VerIDSessionSettings.CameraLensFacing lensFacing) {
        this.openCamera = lensFacing;
    }

    // MARK: - Security level

    public SecurityLevel getSecurityLevel() {
        ensureLoaded();
        return SecurityLevel.values()[FaceAuthentication.getSecurityLevel().ordinal()];
    }

    public void setSecurityLevel(SecurityLevel securityLevel) {
        ensureLoaded();
        FaceAuthentication.setSecurityLevel(FaceAuthenticationSecurityLevel.values()[securityLevel.ordinal()]);
    }

    // MARK: - Users

    /**
     * @return Registered users, each with the bearings registered for it
     * @throws Exception IllegalStateException if Ver-ID is not loaded
     */
    @WorkerThread
    public VerIDUser[] getRegisteredVerIDUsers() throws Exception {
        ensureLoaded();
        Map<String, EnumSet<Bearing>> bearingsByUser = new LinkedHashMap<>();
        for (String subjectId : FaceAuthentication.getEnrolledSubjects()) {
            VerIDUser user = getVerIDUserFromDetRecLibUserId(subjectId);
            if (!bearingsByUser.containsKey(user.getUserId())) {
                bearingsByUser.put(user.getUserId(), EnumSet.noneOf(Bearing.class));
            }
            bearingsByUser.get(user.getUserId()).addAll(user.getBearings());
        }
        ArrayList<VerIDUser> users = new ArrayList<>();
        for (Map.Entry<String, EnumSet<Bearing>> entry : bearingsByUser.entrySet()) {
            users.add(new VerIDUser(entry.getKey(), entry.getValue()));
        }
        return users.toArray(new VerIDUser[0]);
    }

    /**
     * @param userId User ID
     * @return Bearings registered for the user, empty if none
     * @throws Exception IllegalStateException if Ver-ID is not loaded
     */
    @WorkerThread
    public EnumSet<Bearing> getRegisteredUserBearings(String userId) throws Exception {
        ensureLoaded();
        EnumSet<Bearing> bearings = EnumSet.noneOf(Bearing.class);
        for (String subjectId : FaceAuthentication.getEnrolledSubjects()) {
            VerIDUser user = getVerIDUserFromDetRecLibUserId(subjectId);
            if (user.getUserId().equals(userId)) {
                bearings.addAll(user.getBearings());
            }
        }
        return bearings;
    }

    @WorkerThread
    public boolean isUserBearingRegistered(String userId, Bearing bearing) throws Exception {
        return getRegisteredUserBearings(userId).contains(bearing);
    }

    // MARK: - Registration

    /**
     * Register faces as a user. Each face is added under the subject of its own bearing.
     * @param faces Faces suitable for recognition
     * @param userId User ID
     * @param append false to remove the user's registered faces first
     * @return The user with all of its registered bearings
     * @throws Exception If a face cannot be registered or Ver-ID is not loaded
     */
    @WorkerThread
    public VerIDUser registerFacesAsUser(VerIDFace[] faces, String userId, boolean append) throws Exception {
        FBFace[] fbFaces = new FBFace[faces.length];
        for (int i = 0; i < faces.length; i++) {
            fbFaces[i] = faces[i].getFbFace();
        }
        return registerFBFacesAsUser(fbFaces, userId, append);
    }

    @WorkerThread
    public VerIDUser registerUserWithFace(String userId, FBFace face, boolean append) throws Exception {
        return registerFBFacesAsUser(new FBFace[]{face}, userId, append);
    }

    @WorkerThread
    public VerIDUser registerUserInImage(String userId, Bitmap bitmap, boolean append) throws Exception {
        return registerUserWithFace(userId, detectFace(new VerIDImage(bitmap)), append);
    }

    @WorkerThread
    public VerIDUser registerUserInImage(String userId, Uri imageUri, boolean append) throws Exception {
        return registerUserWithFace(userId, detectFace(readImage(imageUri)), append);
    }

    private VerIDUser registerFBFacesAsUser(FBFace[] faces, String userId, boolean append) throws Exception {
        ensureLoaded();
        // Registration settings leave the user ID null by default; authentication settings
        // default to the same default user.
        if (userId == null) {
            userId = VerIDUser.DEFAULT_USER_ID;
        }
        if (!append) {
            new UserManager().removeUser(userId);
        }
        for (FBFace face : faces) {
            String subjectId = getDetRecLibUserId(userId, new EulerAngleF(face).toBearing());
            if (!FaceAuthentication.addFace(subjectId, face)) {
                throw new Exception("Failed to register face");
            }
        }
        return new VerIDUser(userId, getRegisteredUserBearings(userId));
    }

    // MARK: - Authentication

    /**
     * Authenticate a user in faces. Every face must match one of the user's registered bearings;
     * in strict mode an angled face must match the subject of its own bearing.
     * @param userId User ID
     * @param faces Faces suitable for recognition
     * @param strict Strict liveness detection
     * @return true if every face authenticates as the user
     * @throws Exception If Ver-ID is not loaded or the engine fails
     */
    @WorkerThread
    public boolean authenticateUserInFaces(String userId, VerIDFace[] faces, boolean strict) throws Exception {
        ensureLoaded();
        EnumSet<Bearing> registeredBearings = getRegisteredUserBearings(userId);
        if (registeredBearings.isEmpty() || faces.length == 0) {
            return false;
        }
        for (VerIDFace face : faces) {
            Bearing bearing = new EulerAngleF(face.getFbFace()).toBearing();
            EnumSet<Bearing> bearings = strict && bearing != Bearing.STRAIGHT ? EnumSet.of(bearing) : registeredBearings;
            FaceAuthenticationResults[] results = FaceAuthentication.authenticateFace(getSubjectIds(userId, bearings), face.getFbFace());
            if (results == null || results.length == 0 || !results[0].authenticated) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compare faces to a user's registered faces
     * @param user User; its bearings, or else all its registered bearings, are compared
     * @param faces Faces suitable for recognition
     * @return The highest match score, 0 if nothing could be compared
     * @throws Exception If Ver-ID is not loaded or the engine fails
     */
    @WorkerThread
    public Float compareUserToFaces(VerIDUser user, FBFace[] faces) throws Exception {
        ensureLoaded();
        EnumSet<Bearing> bearings = user.getBearings().isEmpty() ? getRegisteredUserBearings(user.getUserId()) : user.getBearings();
        String[] subjectIds = getSubjectIds(user.getUserId(), bearings);
        float score = 0f;
        for (FBFace face : faces) {
            FaceAuthenticationResults[] results = FaceAuthentication.authenticateFace(subjectIds, face);
            if (results != null) {
                for (FaceAuthenticationResults result : results) {
                    score = Math.max(score, result.authenticated ? result.confidenceScore : 1f - result.confidenceScore);
                }
            }
        }
        return score;
    }

    @WorkerThread
    public Float authenticateUserInImage(VerIDUser user, Bitmap bitmap) throws Exception {
        return compareUserToImageFace(user, detectFace(new VerIDImage(bitmap)));
    }

    @WorkerThread
    public Float authenticateUserInImage(VerIDUser user, Uri imageUri) throws Exception {
        return compareUserToImageFace(user, detectFace(readImage(imageUri)));
    }

    private Float compareUserToImageFace(VerIDUser user, FBFace face) throws Exception {
        try {
            return compareUserToFaces(user, new FBFace[]{face});
        } finally {
            FaceAuthentication.discardFace(face);
        }
    }

    private String[] getSubjectIds(String userId, EnumSet<Bearing> bearings) {
        ArrayList<String> subjectIds = new ArrayList<>();
        for (Bearing bearing : bearings) {
            subjectIds.add(getDetRecLibUserId(userId, bearing));
        }
        return subjectIds.toArray(new String[0]);
    }

    /**
     * Detect the face in an image with {@link VerIDFaceDetectionOperation}
     */
    private FBFace detectFace(VerIDImage image) throws Exception {
        ensureLoaded();
        final FBFace[] detectedFace = new FBFace[1];
        final Exception[] failure = new Exception[1];
        new VerIDFaceDetectionOperation(image, false, new VerIDFaceDetectionOperation.Listener() {
            @Override
            public void onFaceDetected(VerIDImage image, FBFace face) {
                detectedFace[0] = face;
            }

            @Override
            public void onFaceDetectionFailed(VerIDImage image, Exception exception) {
                failure[0] = exception;
            }
        }).run();
        if (failure[0] != null) {
            throw failure[0];
        }
        return detectedFace[0];
    }

    /**
     * Read a JPEG image with its EXIF orientation
     */
    private VerIDImage readImage(Uri imageUri) throws Exception {
        InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
        if (inputStream == null) {
            throw new Exception("Unable to read image");
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            copy(inputStream, outputStream);
        } finally {
            inputStream.close();
        }
        byte[] jpegData = outputStream.toByteArray();
        int exifOrientation = new ExifInterface(new ByteArrayInputStream(jpegData)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return new VerIDImage(jpegData, exifOrientation);
    }

    private static void copy(InputStream inputStream, OutputStream outputStream) throws Exception {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    // MARK: - Profile pictures

    private File getProfilePictureFile(String userId) {
        if (userId == null) {
            userId = VerIDUser.DEFAULT_USER_ID;
        }
        return new File(new File(context.getFilesDir(), "Ver-ID profile pictures"), Uri.encode(userId) + ".jpg");
    }

    /**
     * Save a copy of the image as the user's profile picture
     * @param imageUri Image
     * @param userId User ID
     * @throws Exception If the image cannot be read or written
     */
    public void saveImageUriAsProfilePictureForUser(Uri imageUri, String userId) throws Exception {
        File file = getProfilePictureFile(userId);
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new Exception("Unable to create profile picture directory");
        }
        InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
        if (inputStream == null) {
            throw new Exception("Unable to read image");
        }
        try {
            OutputStream outputStream = new FileOutputStream(file);
            try {
                copy(inputStream, outputStream);
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * @param userId User ID
     * @return URI of the user's profile picture, or null if none is saved
     */
    @Nullable
    public Uri getUserProfilePictureUri(String userId) {
        if (context == null) {
            return null;
        }
        File file = getProfilePictureFile(userId);
        return file.exists() ? Uri.fromFile(file) : null;
    }

    // MARK: - Logging

    /**
     * Log an event with its image and face through {@link VerIDLogger}. Face coordinates are
     * stored relative to the image size.
     */
    public void log(ILogger.EventType eventType, String message, @Nullable VerIDImage image, @Nullable FBFace face) {
        ILogger logger;
        synchronized (this) {
            if (this.logger == null && context != null) {
                this.logger = new VerIDLogger(context);
            }
            logger = this.logger;
        }
        if (logger == null) {
            Log.d(TAG, message);
            return;
        }
        Bitmap bitmap = null;
        try {
            bitmap = image != null ? image.getBitmap() : null;
        } catch (Exception e) {
            Log.w(TAG, "Unable to log image", e);
        }
        RectF faceRect = null;
        PointF[] eyes = null;
        EulerAngleF angle = null;
        Boolean hasTemplate = null;
        if (face != null && bitmap != null) {
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            RectF bounds = face.getBounds();
            faceRect = new RectF(bounds.left / width, bounds.top / height, bounds.right / width, bounds.bottom / height);
            if (face.hasEyes()) {
                PointF[] eyeCoordinates = face.getEyeCoordinates();
                eyes = new PointF[]{new PointF(eyeCoordinates[0].x / width, eyeCoordinates[0].y / height), new PointF(eyeCoordinates[1].x / width, eyeCoordinates[1].y / height)};
            }
            angle = new EulerAngleF(face);
            hasTemplate = face.isSuitableForRecognition();
        }
        logger.log(eventType, message, System.currentTimeMillis(), bitmap, faceRect, eyes, angle, hasTemplate);
    }
}
