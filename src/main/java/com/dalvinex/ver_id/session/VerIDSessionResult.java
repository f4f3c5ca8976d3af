package com.dalvinex.ver_id.session;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.RecognitionFace;
import com.dalvinex.ver_id.model.VerIDFace;
import com.dalvinex.ver_id.model.VerIDUser;
import com.google.gson.annotations.JsonAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The result of a Ver-ID session. This can be either the result of a single liveness detection check
 * or a collection of results from multiple liveness detection checks.
 */
@JsonAdapter(VerIDSessionResultCoder.class)
public class VerIDSessionResult implements Parcelable {

    /**
     * Outcome of a Ver-ID session
     */
    public enum Outcome {
        /**
         * Successful session with a positive result
         */
        SUCCESS,
        /**
         * Session failed without completing all liveness detection steps
         */
        FAIL_NUMBER_OF_RESULTS,
        /**
         * Session failed with an unknown error
         */
        UNKNOWN_FAILURE,
        /**
         * Session cancelled by the user
         */
        CANCEL,
        /**
         * Session failed due to a failure of the anti-spoofing challenge
         */
        FAIL_ANTI_SPOOFING_CHALLENGE,
        /**
         * The result has not yet been evaluated
         */
        WAITING,
        /**
         * Session failed due to a failure of the host authentication challenge
         */
        FAIL_HOST_AUTHENTICATION,
        /**
         * Session failed with an error from det-rec-lib
         */
        DET_REC_LIB_FAILURE,
        /**
         * Session failed because a face couldn't be detected
         */
        FACE_LOST,
        /**
         * Session failed due to NOT_AUTHENTICATED failure of the host authentication challenge
         */
        NOT_AUTHENTICATED,
        /**
         * Extracting a face template from the face image
         */
        PROCESSING
    };
    public Outcome outcome = Outcome.WAITING;
    long timestamp;
    protected Map<String,EnumSet<VerID.Bearing>> userBearings = new HashMap<>();
    private VerIDFace face;
    ArrayList<VerIDSessionResult> constituentResults = new ArrayList<>();
    private final Object constituentResultLock = new Object();

    private float[] faceTemplate;
    private Uri imageUri;
    private int retryCount = 0;

    private VerID.Bearing bearing = VerID.Bearing.STRAIGHT;

    public VerIDSessionResult() {
        timestamp = System.currentTimeMillis();
        outcome = Outcome.WAITING;
    }

    public VerIDSessionResult(Outcome outcome) {
        this();
        this.outcome = outcome;
    }

    public VerIDSessionResult(Outcome outcome, Uri imageUri, VerIDFace face, VerID.Bearing bearing) {
        this(outcome);
        this.imageUri = imageUri;
        this.face = face;
        this.bearing = bearing == null ? VerID.Bearing.STRAIGHT : bearing;
    }

    public VerIDSessionResult(long timestamp, Outcome outcome) {
        this.timestamp = timestamp;
        this.outcome = outcome;
    }

    public VerIDSessionResult(VerIDSessionResult sessionResult) {
        this(sessionResult.outcome, sessionResult.getImageUri(), sessionResult.getFace(), sessionResult.bearing);
        this.userBearings = new HashMap<>(sessionResult.userBearings);
        for (VerIDSessionResult res : sessionResult.constituentResults) {
            constituentResults.add(new VerIDSessionResult(res));
        }
    }

    public VerID.Bearing getBearing() {
        return bearing;
    }

    /**
     * Add positive result from an integrated session
     * @param result Positive result to be added
     */
    public void addPositiveResult(VerIDSessionResult result) {
        if (!result.isPositive()) {
            return;
        }
        synchronized (constituentResultLock) {
            timestamp = Math.max(this.timestamp, result.timestamp);
            constituentResults.add(new VerIDSessionResult(result));
            addUsersFromResult(result);
            outcome = Outcome.SUCCESS;
        }
    }

    public void addUser(String userId, VerID.Bearing bearing) {
        if (!userBearings.containsKey(userId)) {
            userBearings.put(userId, EnumSet.noneOf(VerID.Bearing.class));
        }
        if (bearing != null) {
            userBearings.get(userId).add(bearing);
        }
    }

    public void addUsersFromResult(VerIDSessionResult result) {
        for (VerIDUser user : result.getIdentifiedUsers()) {
            Set<VerID.Bearing> bearings = user.getBearings();
            if (!bearings.isEmpty()) {
                for (VerID.Bearing bearing : bearings) {
                    addUser(user.getUserId(), bearing);
                }
            } else {
                addUser(user.getUserId(), null);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Constituent results
     * @return List of constituent results
     */
    public List<VerIDSessionResult> getConstituentResults() {
        synchronized (constituentResultLock) {
            return constituentResults;
        }
    }

    /**
     * The detected face
     * @return Detected face
     */
    @Nullable
    public VerIDFace getFace() {
        return this.face;
    }

    /**
     * Get detected face by ID
     * @param faceId Face ID
     * @return Face for the given ID or {@code null} if no face matches the given ID
     */
    public VerIDFace getFaceById(long faceId) {
        for (VerIDFace face : getFaces()) {
            if (face.getId() == faceId) {
                return face;
            }
        }
        return null;
    }

    /**
     * Images of faces found in the result and their corresponding face objects
     * @return Map where keys are VerIDFace objects and values are Uris of the face images
     */
    @NonNull
    public HashMap<VerIDFace, Uri> getFaceImages() {
        return getFaceImages(null);
    }

    /**
     * Images of faces found in the result and their corresponding face objects
     * @param bearing Filter faces by bearing
     * @return Map where keys are VerIDFace objects and values are Uris of the face images
     */
    @NonNull
    public HashMap<VerIDFace, Uri> getFaceImages(VerID.Bearing bearing) {
        HashMap<VerIDFace, Uri> faceImages = new HashMap<>();
        if (getImageUri() != null && getFace() != null) {
            if (bearing == null || bearing == this.bearing) {
                faceImages.put(getFace(), getImageUri());
            }
        }
        synchronized (constituentResultLock) {
            for (VerIDSessionResult result : constituentResults) {
                faceImages.putAll(result.getFaceImages(bearing));
            }
        }
        return faceImages;
    }

    /**
     * Get IDs of faces for which a template extraction job didn't finish yet.
     * @return Array of IDs. If template extraction jobs for all the faces in the session result have
     * been completed, the array will be empty.
     */
    public long[] getFaceTemplateExtractionJobIds() {
        VerIDFace[] faces = getFaces((VerID.Bearing)null);
        long[] jobIDs = new long[faces.length];
        int count = 0;
        for (VerIDFace face : faces) {
            if (face.isBackgroundProcessing()) {
                jobIDs[count++] = face.getId();
            }
        }
        long[] returnArray = new long[count];
        System.arraycopy(jobIDs, 0, returnArray, 0, returnArray.length);
        return returnArray;
    }

    /**
     * Face templates of found human faces mapped to the corresponding FBFace objects
     * @param bearing Bearing to filter the face templates by
     * @return Map where keys are FBFace objects and values are the corresponding face templates
     * @deprecated Use {@link #getFaces()}, {@link #getFaces(VerID.Bearing)}, {@link #getFacesSuitableForRecognition()} or {@link #getFacesSuitableForRecognition(VerID.Bearing)} instead
     */
    @Deprecated
    @NonNull
    public HashMap<FBFace, float[]> getFaceTemplates(VerID.Bearing bearing) {
        return new HashMap<>();
    }

    /**
     * Get all faces in session result
     * @return List of faces
     */
    public VerIDFace[] getFaces() {
        return getFaces((VerID.Bearing)null);
    }

    /**
     * Get all faces in session result
     * @param bearing Filter faces by bearing
     * @return List of faces
     */
    public VerIDFace[] getFaces(VerID.Bearing bearing) {
        HashSet<VerIDFace> set = new HashSet<>();
        if (getFace() != null && (bearing == null || bearing == this.bearing)) {
            set.add(getFace());
        }
        synchronized (constituentResultLock) {
            for (VerIDSessionResult result : constituentResults) {
                set.addAll(Arrays.asList(result.getFaces(bearing)));
            }
        }
        VerIDFace[] faces = new VerIDFace[set.size()];
        set.toArray(faces);
        return faces;
    }

    /**
     * Get all faces suitable for recognition found in the session result
     * @return List of faces
     */
    public VerIDFace[] getFacesSuitableForRecognition() {
        return getFacesSuitableForRecognition(null);
    }

    /**
     * Get faces suitable for recognition found in the session result
     * @param bearing Filter faces by bearing
     * @return List of faces
     */
    public VerIDFace[] getFacesSuitableForRecognition(VerID.Bearing bearing) {
        VerIDFace[] faces = getFaces(bearing);
        HashSet<VerIDFace> set = new HashSet<>();
        for (VerIDFace face : faces) {
            if (face.isSuitableForRecognition()) {
                set.add(face);
            }
        }
        VerIDFace[] suitableFaces = new VerIDFace[set.size()];
        set.toArray(suitableFaces);
        return suitableFaces;
    }

    /**
     * Returns all users identified in the session result
     * @return Array of identified users
     */
    public VerIDUser[] getIdentifiedUsers() {
        ArrayList<VerIDUser> users = new ArrayList<>();
        for (Map.Entry<String,EnumSet<VerID.Bearing>> entry : userBearings.entrySet()) {
            users.add(new VerIDUser(entry.getKey(), entry.getValue()));
        }
        return users.toArray(new VerIDUser[0]);
    }

    @Nullable
    public Uri getImageUri() {
        return imageUri;
    }

    /**
     * Images of faces found in the result
     * @return Array of face image Uris
     */
    @NonNull
    public Uri[] getImageUris() {
        return getImageUris(null);
    }

    /**
     * Images of faces found in the result
     * @param bearing Bearing to filter the image Uris by
     * @return Array of face image Uris
     */
    @NonNull
    public Uri[] getImageUris(VerID.Bearing bearing) {
        HashMap<VerIDFace, Uri> faceImages = getFaceImages(bearing);
        return faceImages.values().toArray(new Uri[0]);
    }

    /**
     * Recognition faces found in the result
     * @return Array of recognition faces
     * @deprecated Use getFaces() and getFacesSuitableForRecognition() instead
     */
    @Deprecated
    public RecognitionFace[] getRecognitionFaces() {
        return getRecognitionFaces(null);
    }

    /**
     * Recognition faces found in the result
     * @param bearing Bearing of faces to return. If null, this method returns all recognition faces.
     * @return Array of recognition faces
     * @deprecated Use getFaces() and getFacesSuitableForRecognition() instead
     */
    @Deprecated
    public RecognitionFace[] getRecognitionFaces(VerID.Bearing bearing) {
        HashSet<RecognitionFace> set = new HashSet<>();
        if (face != null && (bearing == null || bearing == this.bearing)) {
            set.add(new RecognitionFace(face.getFBFace(), face.getTemplate()));
        }
        synchronized (constituentResultLock) {
            for (VerIDSessionResult result : constituentResults) {
                set.addAll(Arrays.asList(result.getRecognitionFaces(bearing)));
            }
        }
        return set.toArray(new RecognitionFace[0]);
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isPositive() {
        return outcome == Outcome.SUCCESS;
    }

    /**
     * Resets the session result to a waiting state and deletes related files
     * from the file system. Use this method to clean up temporary files associated
     * with a session result once the result is not needed anymore.
     */
    public void reset() {
        outcome = Outcome.WAITING;
        timestamp = System.currentTimeMillis();
        faceTemplate = null;
        if (imageUri != null) {
            final File f = new File(imageUri.getPath());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    f.delete();
                }
            });
            imageUri = null;
        }
        if (face != null && face.isDiscardable()) {
            final FBFace fbFace = this.face.getFbFace();
            VerID.shared.executeAsync(new VerID.VerIDTaskRunnable<Void>() {
                @Override
                public Void getResult() throws Exception {
                    FaceAuthentication.discardFace(fbFace);
                    return null;
                }
            });
        }
        face = null;
        synchronized(constituentResultLock) {
            for (VerIDSessionResult result : constituentResults) {
                result.reset();
            }
        }
        constituentResults.clear();
        userBearings.clear();
        retryCount = 0;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Replace the face with the given ID, also in the constituent results
     * @param faceId ID of the face to update
     * @param fbFace FBFace object with updated face template
     */
    public void updateFace(long faceId, FBFace fbFace) {
        if (face != null && face.getId() == faceId) {
            face = new VerIDFace(fbFace);
        }
        synchronized (constituentResultLock) {
            for (VerIDSessionResult result : constituentResults) {
                result.updateFace(faceId, fbFace);
            }
        }
    }

    private VerIDSessionResult(Parcel in) {
        timestamp = in.readLong();
        outcome = (Outcome)in.readSerializable();
        if (in.readByte() == (byte)1) {
            face = in.readParcelable(VerIDFace.class.getClassLoader());
        }
        if (in.readByte() == (byte)1) {
            imageUri = in.readParcelable(Uri.class.getClassLoader());
        }
        int templateLength = in.readInt();
        if (templateLength > 0) {
            faceTemplate = new float[templateLength];
            in.readFloatArray(faceTemplate);
        }
        int numberOfUsers = in.readInt();
        if (numberOfUsers > 0) {
            for (int i=0; i<numberOfUsers; i++) {
                String userId = in.readString();
                EnumSet<VerID.Bearing> bearings = (EnumSet<VerID.Bearing>)in.readSerializable();
                userBearings.put(userId, bearings);
            }
        }
        int numberConstituentResults = in.readInt();
        if (numberConstituentResults > 0) {
            in.readTypedList(constituentResults, VerIDSessionResult.CREATOR);
        }
        retryCount = in.readInt();
        bearing = (VerID.Bearing)in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeSerializable(outcome);
        dest.writeByte((byte)(face != null ? 1 : 0));
        if (face != null) {
            dest.writeParcelable(face, 0);
        }
        dest.writeByte((byte)(imageUri != null ? 1 : 0));
        if (imageUri != null) {
            dest.writeParcelable(imageUri, 0);
        }
        dest.writeInt(faceTemplate != null ? faceTemplate.length : 0);
        if (faceTemplate != null && faceTemplate.length > 0) {
            dest.writeFloatArray(faceTemplate);
        }
        dest.writeInt(userBearings.size());
        if (!userBearings.isEmpty()) {
            for (Map.Entry<String,EnumSet<VerID.Bearing>> entry : userBearings.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeSerializable(entry.getValue());
            }
        }
        if (!constituentResults.isEmpty()) {
            dest.writeInt(constituentResults.size());
            dest.writeTypedList(constituentResults);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(retryCount);
        dest.writeSerializable(bearing);
    }

    public static final Parcelable.Creator<VerIDSessionResult> CREATOR
            = new Parcelable.Creator<VerIDSessionResult>() {
        public VerIDSessionResult createFromParcel(Parcel in) {
            return new VerIDSessionResult(in);
        }

        public VerIDSessionResult[] newArray(int size) {
            return new VerIDSessionResult[size];
        }
    };
}
