package com.dalvinex.detreclib;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.media.FaceDetector;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.detreclib.detection.FaceDetection;
import com.dalvinex.detreclib.detection.InFace;
import com.dalvinex.detreclib.recognition.FaceRecognition;

import java.io.IOException;

/**
 *
 * <p>This class provides a service for detecting and recognizing faces.</p>
 *
 */
public class DetRecService extends Service {

    private static final String TAG = "DetRecService";
    private boolean mIsLoaded = false;
    private DetRecServiceBinder mBinder = new DetRecServiceBinder();

    /**
     * <p>When starting the service pass in the following action and the identifier of the face in the extra {@link com.dalvinex.detreclib.DetRecService#INTENT_EXTRA_FACE_ID}, and the subject's identifier in the extra {@link com.dalvinex.detreclib.DetRecService#INTENT_EXTRA_SUBJECT_ID}.</p>
     */
    public static final String INTENT_ACTION_TAG = "com.dalvinex.detreclib.INTENT_ACTION_TAG";
    /**
     * <p>When starting the service pass in the following action and pass an array of face identifiers in the extra {@link com.dalvinex.detreclib.DetRecService#INTENT_EXTRA_FACE_ID}, and the second array of subject's identifiers in the extra {@link com.dalvinex.detreclib.DetRecService#INTENT_EXTRA_SUBJECT_ID}. Both arrays should have the same size.</p>
     */
    public static final String INTENT_ACTION_TAG_MULTIPLE = "com.dalvinex.detreclib.INTENT_ACTION_TAG_MULTIPLE";
    /**
     * <p>When starting the service pass in the following action and the identifier of the face in the extra {@link com.dalvinex.detreclib.DetRecService#INTENT_EXTRA_FACE_ID}.</p>
     */
    public static final String INTENT_ACTION_DELETE_FACE = "com.dalvinex.detreclib.INTENT_ACTION_DELETE_FACE";
    /**
     * <p>This extra contains the identifier of a tagged face, which is of type long.</p>
     * <p>To obtain the long value use {@link android.content.Intent#getLongExtra(String, long)}. To obtain the long array use {@link android.content.Intent#getLongArrayExtra(String)}.</p>
     * @see android.content.Intent#putExtra(String, long) Use {@link android.content.Intent#putExtra(String, long)} to put the long value into the extra.
     * @see android.content.Intent#putExtra(String, long[]) Use {@link android.content.Intent#putExtra(String, long[])} to put the long array into the extra.
     */
    public static final String INTENT_EXTRA_FACE_ID = "com.dalvinex.detreclib.INTENT_EXTRA_FACE_ID";
    /**
     * <p>This extra contains a subject's identifier, which is of type string.</p>
     * <p>To obtain the string value use {@link android.content.Intent#getStringExtra(String)}. To obtain the string array use {@link android.content.Intent#getStringArrayExtra(String)}.</p>
     * @see android.content.Intent#putExtra(String, String) Use {@link android.content.Intent#putExtra(String, String)} to put the string into the extra.
     * @see android.content.Intent#putExtra(String, String[]) Use {@link android.content.Intent#putExtra(String, String[])} to put the string array into the extra.
     */
    public static final String INTENT_EXTRA_SUBJECT_ID = "com.dalvinex.detreclib.INTENT_EXTRA_SUBJECT_ID";

    /**
     * <p>Retrieves the path to a folder to which log files are written.</p>
     *
     * <p>This method calls the getLogFilesDir method of the {@link DetRecLib} object.</p>
     *
     * @return A directory path
     */
    public String getLogFilesDir() throws Exception, Error {
        return DetRecLib.getLogFilesDir(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder. Its getService returns this instance directly, which
        // works only for clients in this process.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialization runs once per instance. If it throws, the error is logged, mIsLoaded
        // stays false and the service keeps running; onDestroy then skips destroy.
        if (!mIsLoaded) {
            try {
                DetRecLib.initialize(this, getFilesDir());
            } catch (Throwable e) {
                Log.e(TAG, "Initialization error => [" + e.getClass().toString() + "] " + e.getMessage());
                return;
            }
            mIsLoaded = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIsLoaded) {
            // The flag is cleared before destroy is called, so it ends false even when destroy
            // throws.
            mIsLoaded = false;
            try {
                DetRecLib.destroy();
            } catch (Throwable e) {
                Log.e(TAG, "Destroy error => [" + e.getClass().toString() + "] " + e.getMessage());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is expected here: with START_STICKY the system may restart the service
        // after its process is killed and call this method with a null intent.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                // The braces give this faceID its own scope. Without them it would clash with the
                // faceID declared in the delete case below, since all cases share one switch
                // scope.
                case INTENT_ACTION_TAG: {
                    long faceID = intent.getLongExtra(INTENT_EXTRA_FACE_ID, -1);
                    String subjectID = intent.getStringExtra(INTENT_EXTRA_SUBJECT_ID);
                    // -1 is the default for a missing extra, so any ID of 0 or more is tagged. The
                    // subject ID is passed on as read, including null when its extra is absent.
                    if (faceID > -1) {
                        try {
                            tagFace(faceID, subjectID);
                        } catch (SQLiteException sqlEx) {
                            sqlEx.printStackTrace();
                        } catch (OutOfMemoryError oomError) {
                            oomError.printStackTrace();
                        } catch (IOException ioEx) {
                            ioEx.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Error e) {
                            e.printStackTrace();
                        }
                    }
                } break;
                case INTENT_ACTION_TAG_MULTIPLE:
                    long[] faceIDs = intent.getLongArrayExtra(INTENT_EXTRA_FACE_ID);
                    String[] subjectIDs = intent.getStringArrayExtra(INTENT_EXTRA_SUBJECT_ID);
                    // The whole request is ignored unless both arrays are present, non-empty and
                    // equal in length, so three face IDs with two subject IDs tag nothing. Each
                    // pair is tagged on its own: a failure is logged and the loop goes on, and
                    // pairs already tagged stay tagged.
                    if (faceIDs != null && subjectIDs != null && faceIDs.length ==  subjectIDs.length && faceIDs.length > 0) {
                        for (int i=0; i<faceIDs.length; i++) {
                            try {
                                tagFace(faceIDs[i], subjectIDs[i]);
                            } catch (SQLiteException sqlEx) {
                                sqlEx.printStackTrace();
                            } catch (OutOfMemoryError oomError) {
                                oomError.printStackTrace();
                            } catch (IOException ioEx) {
                                ioEx.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (Error e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    break;
                case INTENT_ACTION_DELETE_FACE:
                    long faceID = intent.getLongExtra(INTENT_EXTRA_FACE_ID, -1);
                    // As with tagging, a request without a face ID of 0 or more is dropped.
                    if (faceID > -1) {
                        try {
                            deleteFace(faceID);
                        } catch (SQLiteException sqlEx) {
                            sqlEx.printStackTrace();
                        } catch (OutOfMemoryError oomError) {
                            oomError.printStackTrace();
                        } catch (IOException ioEx) {
                            ioEx.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Error e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
        // The work above runs synchronously before this return. START_STICKY keeps the service
        // restartable, and the null intent this can bring is handled at the top.
        return START_STICKY;
    }

    /**
     * <p>Loads the face identified by an identifier.</p>
     *
     * <p>This method calls the {@link FaceDetection#loadFace(long)} method of the {@link FaceDetection} object.</p>
     *
     * @param faceID Face identifier
     * @return The loaded face
     * @see FaceDetection#loadFace(long)
     */
    public FBFace loadFace(long faceID) throws Exception, Error {
        // Like the other public methods below, this delegates straight to a static call and does
        // not look at mIsLoaded.
        return FaceDetection.loadFace(faceID);
    }

    /**
     * <p>Detects faces in an image.</p>
     *
     * <p>This method calls the {@link FaceDetection#findFaces(String, String, DetRecMessenger)}
     *
     * @param imagePath A file path to an image
     * @param settings Configuration settings
     * @param messenger A messenger passed on to the face detection
     * @see FaceDetection#findFaces(String, String, DetRecMessenger)
     */
    public void findFaces(String imagePath, String settings, DetRecMessenger messenger) throws Exception, Error {
        FaceDetection.findFaces(imagePath, settings, messenger);
    }

    /**
     * <p>Finds faces in an image using an array of already detected faces.</p>
     *
     * <p>This method calls the {@link FaceDetection#findFaces(String, String, InFace[], DetRecMessenger)}
     *
     * @param imagePath A file path to an image
     * @param settings Configuration settings
     * @param faces An array of detected faces
     * @param messenger A messenger passed on to the face detection
     * @see FaceDetection#findFaces(String, String, InFace[], DetRecMessenger)
     */
    public void findFaces(String imagePath, String settings, InFace[] faces, DetRecMessenger messenger) throws Exception, Error {
        FaceDetection.findFaces(imagePath, settings, faces, messenger);
    }

    /**
     * <p>Detects faces in an image and returns the array of faces.</p>
     *
     * @param imagePath A file path to an image
     * @param settings Configuration settings
     * @return An array of detected faces
     * @see DetRecService#findFaces(String, String, DetRecMessenger)
     * @see FaceDetection#findFaces(String, String)
     */
    public FBFace[] findFaces(String imagePath, String settings) throws Exception, Error {
        return FaceDetection.findFaces(imagePath, settings);
    }

    /**
     * <p>Finds faces in an image using an array of already detected faces and returns the array of faces.</p>
     *
     * @param imagePath A file path to an image
     * @param settings Configuration settings
     * @param imageFaces An array of detected faces
     * @param maxFaces The maximum number of faces
     * @return An array of faces
     * @see DetRecService#findFaces(String, String, InFace[], DetRecMessenger)
     * @see FaceDetection#findFaces(String, String, FaceDetector.Face[], int)
     */
    public FBFace[] findFaces(String imagePath, String settings, FaceDetector.Face[] imageFaces, int maxFaces) throws Exception, Error {
        return FaceDetection.findFaces(imagePath, settings, imageFaces, maxFaces);
    }

    /**
     * <p>Delete the face identified with the face identifier.</p>
     *
     * @param faceID Face identifier
     */
    public void deleteFace(long faceID) throws Exception, Error {
        FaceDetection.deleteFace(faceID);
    }

    /**
     * <p>Suggests a subject for a given unidentified face.</p>
     *
     * @param faceID Face identifier
     * @return A subject identifier
     * @see FaceRecognition#suggestSubject(long)
     */
    public String suggestSubject(long faceID) throws Exception, Error {
        return FaceRecognition.suggestSubject(faceID);
    }

    /**
     * <p>Tag a face with a given subject identifier.</p>
     *
     * @param faceID Face identifier
     * @param subjectID Subject identifier
     * @see FaceRecognition#tagFace(long, String)
     */
    public void tagFace(long faceID, String subjectID) throws Exception, Error {
        FaceRecognition.tagFace(faceID, subjectID);
    }

    /**
     * <p>Deletes the subject with the given subject identifier.</p>
     *
     * @param subjectID Subject identifier
     * @see FaceRecognition#deleteSubject(String)
     */
    public void deleteSubject(String subjectID) throws Exception, Error {
        FaceRecognition.deleteSubject(subjectID);
    }

    /**
     * <p>Get a list of all subjects.</p>
     *
     * @return Array of identifiers of all subjects.
     * @see FaceRecognition#getAllSubjectIds()
     */
    public String[] getAllSubjectIds() throws Exception, Error {
        return FaceRecognition.getAllSubjectIds();
    }

    public class DetRecServiceBinder extends Binder {
        public DetRecService getService() {
            return DetRecService.this;
        }
    }
}
