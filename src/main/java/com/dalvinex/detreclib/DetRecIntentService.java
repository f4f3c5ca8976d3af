/*
 * Runs face detection and recognition work on the IntentService worker thread. Requests arrive
 * either as intents, which onHandleIntent dispatches by action, or as direct calls to the public
 * methods reached through the local binder. Every entry point first calls initialize, which calls
 * DetRecLib.initialize once and records success in a static flag. Find-faces requests turn the
 * image URI into a readable file, run detection, and report to an optional client Messenger and by
 * local broadcast, then delete any temporary copy. Tag, delete and suggest actions pass face and
 * subject ids on to FaceRecognition or FaceDetection, printing failures instead of rethrowing
 * them.
 */
package com.dalvinex.detreclib;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.detreclib.detection.FaceDetection;
import com.dalvinex.detreclib.detection.InFace;
import com.dalvinex.detreclib.recognition.FaceRecognition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DetRecIntentService extends IntentService {

    /**
     * Returned to bound clients; getService hands out this instance so callers can use the public
     * methods below directly instead of sending intents.
     */
    private DetRecServiceBinder mBinder = new DetRecServiceBinder();
    /**
     * Action strings select the branch in onHandleIntent; FOUND_FACES, PROCESSED_IMAGE and
     * SUGGEST_SUBJECT are also used as the actions of outgoing local broadcasts.
     */
    public static final String INTENT_ACTION_FIND_FACES = "com.dalvinex.detreclib.INTENT_ACTION_FIND_FACES";
    public static final String INTENT_ACTION_FOUND_FACES = "com.dalvinex.detreclib.INTENT_ACTION_FOUND_FACES";
    public static final String INTENT_ACTION_PROCESSED_IMAGE = "com.dalvinex.detreclib.INTENT_ACTION_PROCESSED_IMAGE";
    public static final String INTENT_ACTION_TAG = "com.dalvinex.detreclib.INTENT_ACTION_TAG";
    public static final String INTENT_ACTION_TAG_MULTIPLE = "com.dalvinex.detreclib.INTENT_ACTION_TAG_MULTIPLE";
    public static final String INTENT_ACTION_DELETE_FACE = "com.dalvinex.detreclib.INTENT_ACTION_DELETE_FACE";
    public static final String INTENT_ACTION_DELETE_SUBJECT = "com.dalvinex.detreclib.INTENT_ACTION_DELETE_SUBJECT";
    public static final String INTENT_ACTION_SUGGEST_SUBJECT = "com.dalvinex.detreclib.INTENT_ACTION_SUGGEST_SUBJECT";
    public static final String INTENT_BITMAP_CHECKSUM = "com.dalvinex.detreclib.INTENT_BITMAP_CHECKSUM";
    public static final String INTENT_EXTRA_FACES = "com.dalvinex.detreclib.INTENT_EXTRA_FACES";
    public static final String INTENT_EXTRA_MESSENGER = "com.dalvinex.detreclib.INTENT_EXTRA_MESSENGER";
    public static final String INTENT_EXTRA_FACE_ID = "com.dalvinex.detreclib.INTENT_EXTRA_FACE_ID";
    public static final String INTENT_EXTRA_FACE_IDS = "com.dalvinex.detreclib.INTENT_EXTRA_FACE_IDS";
    public static final String INTENT_EXTRA_SUBJECT_ID = "com.dalvinex.detreclib.INTENT_EXTRA_SUBJECT_ID";
    /**
     * Values for Message.what in replies to a client Messenger: DetRecMessenger sends FACE_FOUND
     * per face update, and this class sends FACES_PROCESSED once per find-faces intent; this class
     * never sends PROCESSING_ERROR.
     */
    public static final int FACE_FOUND = 1;
    public static final int FACES_PROCESSED = 2;
    public static final int PROCESSING_ERROR = 3;

    /**
     * Static so the loaded state outlives each service instance within the process; it turns true
     * only after a successful DetRecLib.initialize.
     */
    private static boolean mIsLoaded = false;
    private static final String TAG = "DetRecService";

    public DetRecIntentService() {
        super("DetRecIntentService");
    }

    public class DetRecServiceBinder extends Binder {
        public DetRecIntentService getService() {
            return DetRecIntentService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns true once loading has succeeded; on any Throwable it logs and returns false with the
     * flag still false, so the next call tries again.
     */
    private boolean initialize() {

        if (!mIsLoaded) {
            try {
                DetRecLib.initialize(this, getFilesDir());
            } catch (Throwable t) {
                Log.e(TAG, "Initialization error => [" + t.getClass().toString() + "] " + t.getMessage());
                return false;
            }
            mIsLoaded = true;
        }

        return mIsLoaded;
    }
    @Override
    protected void onHandleIntent(Intent intent) {

        // If initialization fails the intent is dropped without any reply or broadcast.
        if (!initialize())
        {
            return;
        }

        if (intent == null || intent.getAction() == null) {
            return;
        }
        // An optional Messenger lets the caller receive direct replies in addition to the local
        // broadcasts.
        Messenger clientMessenger = null;
        if (intent.hasExtra(INTENT_EXTRA_MESSENGER)) {
            clientMessenger = intent.getParcelableExtra(INTENT_EXTRA_MESSENGER);
        }
        if (intent.getAction().equals(INTENT_ACTION_TAG)) {
            // -1 marks a missing id; only ids of zero or more are tagged.
            long faceId = intent.getLongExtra(INTENT_EXTRA_FACE_ID, -1);
            String subjectId = intent.getStringExtra(INTENT_EXTRA_SUBJECT_ID);
            if (faceId > -1) {
                try {
                    tagFace(faceId, subjectId);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
        } else if (intent.getAction().equals(INTENT_ACTION_TAG_MULTIPLE)) {
            long[] faceIds = intent.getLongArrayExtra(INTENT_EXTRA_FACE_ID);
            String[] subjectIds = intent.getStringArrayExtra(INTENT_EXTRA_SUBJECT_ID);
            // Both arrays are read under the singular FACE_ID and SUBJECT_ID keys and paired by
            // index; unless both are present, non-empty and the same length, nothing is tagged.
            // Each pair has its own try, so one failed tag does not stop the rest.
            if (faceIds != null && subjectIds != null && faceIds.length == subjectIds.length && faceIds.length > 0) {
                for (int i=0; i<faceIds.length; i++) {
                    try {
                        tagFace(faceIds[i], subjectIds[i]);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (intent.getAction().equals(INTENT_ACTION_DELETE_FACE)) {
            long faceId = intent.getLongExtra(INTENT_EXTRA_FACE_ID, -1);
            if (faceId > -1) {
                try {
                    deleteFace(faceId);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
        }
        else if (intent.getAction().equals(INTENT_ACTION_DELETE_SUBJECT)) {
            // Only the presence of the extra is checked; a null subject id stored under the key is
            // still passed on.
            if (intent.hasExtra(INTENT_EXTRA_SUBJECT_ID)) {
                String subjectId = intent.getStringExtra(INTENT_EXTRA_SUBJECT_ID);
                try {
                    deleteSubject(subjectId);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
        }
        else if (intent.getAction().equals(INTENT_ACTION_FIND_FACES)) {
            // Stays null when the stream cannot be resolved, and is then sent as null in the
            // processed reply and broadcast.
            String bitmapChecksum = null;
            Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            try {
                // A null or unreadable URI makes getFileForStreamUri return null, which skips
                // detection but still reaches the replies below.
                File streamFile = getFileForStreamUri(streamUri);
                if (streamFile != null) {
                    if (intent.hasExtra(INTENT_BITMAP_CHECKSUM)) {
                        bitmapChecksum = intent.getStringExtra(INTENT_BITMAP_CHECKSUM);
                    }
                    InFace[] faces = null;
                    // Faces supplied by the caller select the overload that reports through a
                    // DetRecMessenger; without them detection runs with a callback that broadcasts
                    // the result itself.
                    if (intent.hasExtra(INTENT_EXTRA_FACES)) {
                        Parcelable[] parcelables = intent.getParcelableArrayExtra(INTENT_EXTRA_FACES);
                        faces = new InFace[parcelables.length];
                        for (int i=0; parcelables != null && i<parcelables.length; i++) {
                            faces[i] = (InFace)parcelables[i];
                        }
                    }
                    if (faces != null && faces.length > 0) {
                        DetRecMessenger messenger = new DetRecMessenger(getApplicationContext(), clientMessenger, bitmapChecksum);
                        findFaces(streamFile.getPath(), bitmapChecksum, faces, messenger);
                    } else {
                        final String checksum = bitmapChecksum;
                        // sendBroadcastSync runs the FOUND_FACES receivers before the callback
                        // returns.
                        findFaces(streamFile.getPath(), bitmapChecksum, new FaceDetection.OnFindFacesCallback() {
                            @Override
                            public void onFindFaces(FBFace[] faces) {
                                if (getApplicationContext() != null) {
                                    Log.d(getClass().getName(), "Found " + faces.length + " faces in image " + checksum);
                                    Intent broadcastIntent = new Intent(INTENT_ACTION_FOUND_FACES);
                                    broadcastIntent.putExtra(INTENT_BITMAP_CHECKSUM, checksum);
                                    broadcastIntent.putExtra(INTENT_EXTRA_FACES, faces);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(broadcastIntent);
                                }
                                else {
                                    Log.d(getClass().getName(), "Found " + faces.length + " faces in image " + checksum + " but application context "+getApplicationContext().getPackageName()+" has gone away.");
                                }
                            }
                        });
                    }
                    // A copy that getFileForStreamUri made of the stream is no longer needed.
                    if (!"file".equals(streamUri.getScheme()) && !isInsideDirectory(streamFile, new File(getFilesDir(), "images"))) {
                        // A file URI names the caller's own file, and a file inside files/images
                        // is the app's shared image, so only the temporary copies made by
                        // getFileForStreamUri are deleted.
                        streamFile.delete();
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            // Runs whether detection succeeded or failed, so a client with a Messenger gets one
            // FACES_PROCESSED reply per find-faces intent once initialization has succeeded.
            if (clientMessenger != null) {
                Bundle bundle = new Bundle();
                bundle.putString("bitmap_checksum", bitmapChecksum);
                Message message = Message.obtain();
                message.what = FACES_PROCESSED;
                message.setData(bundle);
                try {
                    clientMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Mirrors the Messenger reply for receivers that registered with
            // LocalBroadcastManager.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(INTENT_ACTION_PROCESSED_IMAGE);
            broadcastIntent.putExtra(INTENT_BITMAP_CHECKSUM, bitmapChecksum);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(broadcastIntent);
        }
        else if (intent.getAction().equals(INTENT_ACTION_SUGGEST_SUBJECT)) {
            // One try wraps the whole queue, so an exception for one face abandons the suggestions
            // for the faces after it.
            try {
                // Merges the single id and the id array into one queue and drops negative ids; for
                // example FACE_ID=5 and FACE_IDS={7,-1,9} give [5,7,9], processed in that order.
                List<Long> faceIds = new ArrayList<>();
                if (intent.hasExtra(INTENT_EXTRA_FACE_ID)) {
                    long faceId = intent.getLongExtra(INTENT_EXTRA_FACE_ID, -1);
                    if (faceId > -1) {
                        faceIds.add(faceId);
                    }
                }
                if (intent.hasExtra(INTENT_EXTRA_FACE_IDS)) {
                    long[] fids = intent.getLongArrayExtra(INTENT_EXTRA_FACE_IDS);
                    if (fids.length > 0) {
                        for (long faceId : fids) {
                            if (faceId > -1) {
                                faceIds.add(faceId);
                            }
                        }
                    }
                }
                while (!faceIds.isEmpty()) {
                    Long faceId = faceIds.remove(0);
                    String subjectId = suggestSubject(faceId);
                    // The client gets a reply for every face, even when the suggestion is null;
                    // what is not set, so it carries the value Message.obtain gives it.
                    if (clientMessenger != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("subjectId", subjectId);
                        Message message = Message.obtain();
                        message.setData(bundle);
                        try {
                            clientMessenger.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // The broadcast goes out only for a non-null suggestion and uses the
                    // asynchronous sendBroadcast, unlike the find-faces path.
                    if (subjectId != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_ACTION_SUGGEST_SUBJECT);
                        broadcastIntent.putExtra(INTENT_EXTRA_FACE_ID, faceId);
                        broadcastIntent.putExtra(INTENT_EXTRA_SUBJECT_ID, subjectId);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves a stream URI to a File in three ways: a file URI maps to its path; a content URI
     * from this app's fileprovider naming images/<name> that resolves to an existing file inside
     * files/images maps to that file; anything else is copied into a temporary file. Returns null
     * on any failure.
     */
    private File getFileForStreamUri(Uri uri) {
        File streamFile = null;
        try {
            if (uri.getScheme().equals("file")) {
                streamFile = new File(uri.getPath());
            } else {
                if (uri.getScheme().equals("content") && uri.getHost().equals(getApplicationContext().getPackageName()+".fileprovider")) {
                    List<String> pathSegments = uri.getPathSegments();
                    if (pathSegments.size() == 2 && pathSegments.get(0).equals("images")) {
                        File imagesDirectory = new File(getFilesDir(), "images");
                        if (imagesDirectory.exists()) {
                            streamFile = new File(imagesDirectory, pathSegments.get(1));
                            if (isInsideDirectory(streamFile, imagesDirectory) && streamFile.exists()) {
                                return streamFile;
                            }
                        }
                    }
                }
                // Copy the content into a temporary file
                InputStream is = getContentResolver().openInputStream(uri);
                streamFile = null;
                FileOutputStream os = null;
                try {
                    // Created in the default temporary directory; onHandleIntent deletes it after
                    // detection because it has no file scheme and lies outside files/images.
                    streamFile = File.createTempFile("fototiger", "image");
                    os = new FileOutputStream(streamFile);
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while ((bytesRead = is.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e) {
                    // A partial copy is deleted so that a failed copy leaves no temporary file
                    // behind.
                    Log.e(TAG, "Could not copy stream content => " + e.getMessage());
                    if (streamFile != null) {
                        streamFile.delete();
                    }
                    return null;
                } finally {
                    // Closes both streams on every path; os may already be closed from the success
                    // path, and a second close is harmless.
                    if (os != null) {
                        try { os.close(); } catch (IOException ignored) { }
                    }
                    if (is != null) {
                        try { is.close(); } catch (IOException ignored) { }
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a null URI, scheme or host, or a content URI the resolver
            // cannot open, also ends in null.
            return null;
        }
        return streamFile;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
     * separator makes the prefix match whole directory names, so /files/images2/x is not inside
     * /files/images, and the directory itself does not count. Canonicalization failures propagate
     * as IOException.
     */
    private static boolean isInsideDirectory(File file, File directory) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(directoryPath + File.separator);
    }

    /**
     * The public methods each call initialize first and return null or do nothing when it fails,
     * so a null result can mean either no result or no loaded library; other exceptions and errors
     * from the detection and recognition layers reach the caller.
     */
    public FBFace[] findFaces(String imagePath, String bitmapChecksum) throws Exception, Error {
        return (initialize()) ? FaceDetection.findFaces(imagePath, bitmapChecksum) : null;
    }

    public FBFace[] findFaces(String imagePath, String bitmapChecksum, android.media.FaceDetector.Face[] aFaces, int maxFaces) throws Exception, Error {
        return (initialize()) ? FaceDetection.findFaces(imagePath, bitmapChecksum, aFaces, maxFaces) : null;
    }

    /**
     * Results arrive through callback.onFindFaces instead of a return value; onHandleIntent uses
     * this for images without caller-supplied faces.
     */
    public void findFaces(String imagePath, String bitmapChecksum, FaceDetection.OnFindFacesCallback callback) throws Exception, Error {
        if (initialize())
            FaceDetection.findFaces(imagePath, bitmapChecksum, callback);
    }
    public void findFaces(String imagePath, String bitmapChecksum, DetRecMessenger messenger) throws Exception, Error {
        if (initialize())
            FaceDetection.findFaces(imagePath, bitmapChecksum, messenger);
    }
    /**
     * The variant onHandleIntent uses when the intent carries faces; updates go through
     * messenger.sendFaceUpdateMessage.
     */
    public void findFaces(String imagePath, String bitmapChecksum, InFace[] faces, DetRecMessenger messenger) throws Exception, Error {
        if (initialize())
            FaceDetection.findFaces(imagePath, bitmapChecksum, faces, messenger);
    }
    public void deleteSubject(String subjectId) throws Exception, Error {
        if (initialize())
            FaceRecognition.deleteSubject(subjectId);
    }
    public void deleteFace(long faceId) throws Exception, Error {
        if (initialize())
            FaceDetection.deleteFace(faceId);
    }
    public FBFace loadFace(long faceId) throws Exception, Error {
        return (initialize()) ? FaceDetection.loadFace(faceId) : null;
    }
    public String[] getAllSubjectIds() throws Exception, Error {
        return (initialize()) ? FaceRecognition.getAllSubjectIds() : null;
    }
    public String suggestSubject(long faceId) throws Exception, Error {
        return (initialize()) ? FaceRecognition.suggestSubject(faceId) : null;
    }
    public void tagFace(long faceId, String subjectId) throws Exception, Error {
        if (initialize())
            FaceRecognition.tagFace(faceId, subjectId);
    }
    /**
     * Delegates to DetRecLib with this service as the context.
     */
    public String getLogFilesDir() throws Exception, Error {
        return (initialize()) ? DetRecLib.getLogFilesDir(this) : null;
    }
}
