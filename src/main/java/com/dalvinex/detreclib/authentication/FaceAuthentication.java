package com.dalvinex.detreclib.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dalvinex.detreclib.DetRecLib;
import com.dalvinex.detreclib.ResourceLoader;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.detreclib.detection.FaceDetection;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

/**
 * Static entry points over the native detection and recognition calls. Faces hold native ids and
 * are released by passing them to discardFace or discardFaces.
 */
public class FaceAuthentication extends DetRecLib {
    private static String apiSecret;
    private static final int UNAUTHENTICATED_REQUEST_LIMIT = 20;
    private static int requestCount = 0;
    /**
     * Starts true and is overwritten only by a successful verifyApiSecret. It controls telemetry
     * and isClientRequiredToAuthenticate.
     */
    private static boolean callHome = true;

    /**
     * All members are static, and the constructor is kept protected rather than public.
     */
    protected FaceAuthentication() { }

    /**
     * Writes the 4-byte number into the last four bytes of the buffer and the callHome flag into
     * the byte just before them, then computes HMAC-SHA256 over the whole backing array, keyed by
     * the package name bytes. The puts are absolute, so position is untouched and the caller's
     * buffer is changed in place. Each call overwrites the same five bytes, so one buffer can be
     * reused across numbers and flags. For a 64-byte buffer, the number goes to indices 60..63 and
     * the flag to index 59.
     */
    private static String computeHmacSignature(@NonNull ByteBuffer apiSecNumBuf, @NonNull byte[] packageName, int number, boolean callHome) throws NoSuchAlgorithmException, InvalidKeyException {
        apiSecNumBuf.putInt(apiSecNumBuf.capacity() - 4, number);
        apiSecNumBuf.put(apiSecNumBuf.capacity() - 5, (byte) (callHome ? 1 : 0));
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(packageName, "HmacSHA256");
        sha256_HMAC.init(secret_key);
        byte[] hmac = sha256_HMAC.doFinal(apiSecNumBuf.array());
        StringBuilder sb = new StringBuilder();
        for (byte aHmac : hmac) {
            // Formats each byte as two lowercase hex digits: 0x0A gives 10 + 256 = 266, "10a",
            // "0a"; 0xFF gives 255 + 256 = 511, "1ff", "ff". The 32-byte SHA-256 MAC therefore
            // becomes a 64-character string.
            sb.append(Integer.toString((aHmac & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Add face for the subject
     * @param subjectName Subject name
     * @param faceTemplate FBFace
     * @return True if the face was added successfully.
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static boolean addFace(String subjectName, FBFace faceTemplate) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        return addFace_helper(subjectName, faceTemplate);
    }

    /**
     * Add face for the subject
     * @param subjectName Subject name
     * @param imagePath Image file path. The largest face found in the image is added
     * @param useDeviceSkinTone Specify whether face detection algorithm should use device suggested skin tone in order to optimize face detection
     * @return True if the face was added successfully.
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static boolean addFace(String subjectName,String imagePath, boolean useDeviceSkinTone) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        boolean bReturn = true;
        FBFace[] faces = findFacesInImage(imagePath, null, 0,0, 0,1, useDeviceSkinTone, false, false);
        FBFace face = findLargestFaceSuitableForRecognition(faces);
        if (face != null) {
            // The helper sorted faces in place, so the chosen face is at index 0. Only the others
            // are released here, and the chosen face stays alive for tagging.
            FBFace[] loseFaces = Arrays.copyOfRange(faces, 1, faces.length);
                discardFaces(loseFaces);
        }
        else {
            discardFaces(faces);
        }
        // The face is released only when tagging did not happen. A tagged face is kept.
        if (!addFace_helper(subjectName, face)) {
            discardFace(face);
            bReturn = false;
        }
        return bReturn;
    }

    /**
     * Add face for the subject
     * @param subjectName Subject name
     * @param imageData Image data containing RGBA pixels.
     * @param width The number of pixels in each row of the image data array.
     * @param height The number of rows in the image data array.
     * @param exifOrientation EXIF orientation property of the image. Specify 0 if orientation is unknown.
     * @param useDeviceSkinTone Specify whether face detection algorithm should use device suggested skin tone in order to optimize face detection
     * @return True if the face was added successfully.
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static boolean addFace(String subjectName,byte[] imageData, int width, int height, int exifOrientation, boolean useDeviceSkinTone) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        boolean bReturn = true;
        FBFace[] faces = findFacesInImage(null, imageData, width, height, exifOrientation,1, useDeviceSkinTone, false, false);
        FBFace face = findLargestFaceSuitableForRecognition(faces);
        if (face != null) {
            FBFace[] loseFaces = Arrays.copyOfRange(faces, 1, faces.length);
            discardFaces(loseFaces);
        }
        else {
            discardFaces(faces);
        }
        if (!addFace_helper(subjectName, face)) {
            discardFace(face);
            bReturn = false;
        }
        return bReturn;
    }

    /**
     * A null subject name throws. A null or unsuitable face returns false without tagging
     * anything.
     */
    private static boolean addFace_helper(String subjectName, FBFace face) throws Exception, Error {
        if (subjectName == null) {
            throw new Exception("subjectId parameter must not be null");
        }

        boolean bReturn = false;
        if (face != null && face.isSuitableForRecognition()) {
            tagFaceJNI(face.getId(), subjectName);
            bReturn = true;
        } else {
            Log.d("DetRecLib", "Face passed to be added is either null or not suitable.");
        }

        return bReturn;
    }

    /**
     * Deprecated. Always throws.
     *
     * @param apiSecret
     * @throws Exception Always thrown
     */
    @WorkerThread
    @Deprecated
    public static boolean authenticateClientWithAPISecret(String apiSecret) throws Exception {
        // Always throws. Authentication is configured through initialize instead.
        throw new Exception("Method deprecated");
    }

    /**
     * Authenticate the face to the specified subject
     * @param subjectName
     * @param facePassed
     * @return results of face authentication
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FaceAuthenticationResults authenticateFace(String subjectName, FBFace facePassed) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        // The single-subject form returns an empty results object for a null or unsuitable face.
        // The array forms return null in that case.
        FaceAuthenticationResults results;
        if (facePassed != null && facePassed.isSuitableForRecognition()) {
            results = authenticateSubjectsInFace(new String[] { subjectName }, facePassed)[0];
        }
        else {
            Log.e("DetRecLib", "Face passed is null or not suitable for recognition");
            results = new FaceAuthenticationResults();
        }
        return results;
    }

    /**
     * Authenticate the face to the specified subject
     * @param subjectName : name of the subject to check rol for
     * @param imagePath : image containing the face for verification
     * @param useDeviceSkinTone : should device specific skin tone setting be used to optimize algorithm performance
     * @return authentication results, empty results if no suitable face is found in the image
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FaceAuthenticationResults authenticateFace(String subjectName, String imagePath, boolean useDeviceSkinTone) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        FBFace[] faces = findFacesInImage(imagePath, null, 0, 0, 0,1, useDeviceSkinTone, false, false);
        FBFace face = findLargestFaceSuitableForRecognition(faces);
        FaceAuthenticationResults[] results;
        if (face != null) {
            results = authenticateSubjectsInFace(new String[] { subjectName }, face);
        }
        else {
            Log.d("DetRecLib","Cannot locate suitable face for authentication in image");
            results = new FaceAuthenticationResults[] { new FaceAuthenticationResults() };
        }
        // Every detected face is released here, including the one just authenticated. The faceObj
        // in the returned result refers to a face already passed to discardFaces.
        discardFaces(faces);
        return results[0];
    }

    /**
     * Authenticate subject in the face
     * @param subjectName
     * @param imageData Image data containing RGBA pixels.
     * @param width The number of pixels in each row of the image data array.
     * @param height The number of rows in the image data array.
     * @param useDeviceSkinTone
     * @return results of face authentication
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FaceAuthenticationResults authenticateFace(String subjectName, byte[] imageData, int width, int height, int exifOrientation, boolean useDeviceSkinTone) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        FBFace[] faces = findFacesInImage(null, imageData, width, height, exifOrientation,1, useDeviceSkinTone, false, false);
        FBFace face = findLargestFaceSuitableForRecognition(faces);
        FaceAuthenticationResults[] results;
        if (face != null) {
            results = authenticateSubjectsInFace(new String[] { subjectName }, face);
        }
        else {
            Log.d("DetRecLib","Cannot locate suitable face for authentication in image");
            results = new FaceAuthenticationResults[] { new FaceAuthenticationResults() };
        }
        // Every detected face is released here, including the one just authenticated. The faceObj
        // in the returned result refers to a face already passed to discardFaces.
        discardFaces(faces);
        return results[0];
    }

    /**
     * Authenticate subjects in the face
     * @param subjectNames
     * @param facePassed
     * @return results of face authentication
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FaceAuthenticationResults[] authenticateFace(String[] subjectNames, FBFace facePassed) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        // Returns null, not an empty array, when the face is null or unsuitable.
        FaceAuthenticationResults[] results = null;
        if (facePassed != null && facePassed.isSuitableForRecognition()) {
            results = authenticateSubjectsInFace(subjectNames, facePassed);
        }
        else {
            Log.e("DetRecLib", "Face passed is null or not suitable for recognition");
        }
        return results;
    }

    /**
     * Authenticate subjects in the face
     * @param subjectNames : name of the subjects to check rol for
     * @param imagePath : image containing the face for verification
     * @param useDeviceSkinTone : should device specific skin tone setting be used to optimize algorithm performance
     * @return authentication results, null if no suitable face is found in the image
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FaceAuthenticationResults[] authenticateFace(String[] subjectNames, String imagePath, boolean useDeviceSkinTone) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        // Returns null when the largest face is not suitable. All detected faces are released
        // either way.
        FaceAuthenticationResults[] results = null;
        FBFace[] faces = findFacesInImage(imagePath, null, 0, 0, 0, 1, useDeviceSkinTone, false,false);
        FBFace face = findLargestFaceSuitableForRecognition(faces);
        if (face != null) {
            results = authenticateSubjectsInFace(subjectNames, face);
        }
        else {
            Log.d("DetRecLib","Cannot locate suitable face for authentication in image");
        }
        discardFaces(faces);
        return results;
    }

    /**
     * Authenticate subjects in the face
     * @param subjectNames
     * @param imageData Image data containing RGBA pixels.
     * @param width The number of pixels in each row of the image data array.
     * @param height The number of rows in the image data array.
     * @param exifOrientation
     * @param useDeviceSkinTone
     * @return results of face authentication
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FaceAuthenticationResults[] authenticateFace(String[] subjectNames, byte[] imageData, int width, int height, int exifOrientation, boolean useDeviceSkinTone) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        // Returns null when the largest face is not suitable. All detected faces are released
        // either way.
        FaceAuthenticationResults[] results = null;
        FBFace[] faces = findFacesInImage(null, imageData, width, height, exifOrientation, 1, useDeviceSkinTone, false,false);
        FBFace face = findLargestFaceSuitableForRecognition(faces);
        if (face != null) {
            results = authenticateSubjectsInFace(subjectNames, face);
        }
        else {
            Log.d("DetRecLib","Cannot locate suitable face for authentication in image");
        }
        discardFaces(faces);
        return results;
    }

    /**
     * Returns one result per subject, all sharing facePassed as faceObj, sorted so authenticated
     * entries come first. An empty name array gives an empty result array. A null array or face
     * throws.
     */
    private static FaceAuthenticationResults[] authenticateSubjectsInFace(String[] subjectNames, FBFace facePassed) throws Exception, Error {

        if (subjectNames == null || facePassed == null) {
            throw new Exception("subjectIds or face parameters cannot not be null");
        }

        FaceAuthenticationResults[] results = new FaceAuthenticationResults[subjectNames.length];

        for (int subject = 0; subject < subjectNames.length; subject++) {
            results[subject] = new FaceAuthenticationResults();
            authenticateFaceToSubjectJNI(facePassed.getId(), subjectNames[subject], results[subject]);
            results[subject].subjectId = subjectNames[subject];
            results[subject].faceObj = facePassed;
            detectSmileIfEnabled(results[subject], facePassed);
        }

        logAllFaceMetrics(facePassed);

        // Authenticated results first, ordered by descending confidence score
        Arrays.sort(results, new Comparator<FaceAuthenticationResults>() {
            @Override
            public int compare(FaceAuthenticationResults a, FaceAuthenticationResults b) {
                // Authenticated entries rank above unauthenticated ones, and higher confidence
                // comes first among them. Unauthenticated entries compare equal, and Arrays.sort
                // on objects is stable, so they keep input order. For example [A no, B yes 0.7, C
                // yes 0.9] sorts to [C, B, A], so index 0 is the best match.
                return a.authenticated ? (b.authenticated ? Float.compare(b.confidenceScore, a.confidenceScore) :  -1) : (b.authenticated ? 1 : 0);
            }
        });

        return results;
    }

    @WorkerThread
    private static void callHome(@Nullable String errorGoingHome, @NonNull String guid) throws IOException {
        if (!callHome || getApiKey() == null) {
            return;
        }
        ArrayList<String> args = new ArrayList<>();
        args.add("os=Android");
        args.add("bundle_id=" + getApiKey());
        args.add("device_make=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
        args.add("device_model=" + URLEncoder.encode(Build.MODEL, "UTF-8"));
        args.add("lib_version=4.9.3");
        args.add("instance_id=" + guid);
        if (errorGoingHome != null) {
            args.add("error=" + URLEncoder.encode(errorGoingHome, "UTF-8"));
        }
        String postFields = TextUtils.join("&", args);
        // Content-Length must count UTF-8 bytes, not characters, because the encoded device make
        // or error text may contain multi-byte characters.
        byte[] postData = postFields.getBytes(Charset.forName("UTF-8"));
        URL url = new URL("https://telemetry.example/admin/call_home");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            try {
                outputStream.write(postData);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("Invalid HTTP response code "+responseCode);
            }
        } finally {
            connection.disconnect();
        }
    }

    @Deprecated
    private static void checkClientAuthentication() {
        // isClientAuthenticated always returns true, so this never throws.
        if (isClientRequiredToAuthenticate() && !isClientAuthenticated() && requestCount > UNAUTHENTICATED_REQUEST_LIMIT) {
            throw new Error("Client not authenticated");
        }
    }

    /**
     * The native call fills a one-slot array. The result is null unless exactly one face was
     * converted.
     */
    public static FBFace createFBFaceFromBinaryTemplate(byte[] binTemplate) throws SQLiteException, OutOfMemoryError, Error {
        FBFace[] faceObjArray = new FBFace[1];
        int nFaces = convertBinaryFaceTemplateJNI(binTemplate, faceObjArray);
        return (nFaces == 1) ? faceObjArray[0] : null;
    }

    /**
     * A null array throws. Names are deleted in array order, and an exception from one stops the
     * rest.
     */
    public static void deleteSubjects(String[] subjectNames) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {

        if (subjectNames == null) {
            throw new Exception("subjectIds parameter cannot not be null");
        }

        //Pass each subject to get deleted
        for (String subjectName : subjectNames) {
            deleteSubjectJNI(subjectName);
        }
    }

    /**
     * Detect if a single face is present in an image
     * @param imagePath Path to the source image
     * @param useDeviceSkinTone Specify whether face detection algorithm should use device suggested skin tone in order to optimize face detection
     * @param faces Unprocessed faces array - should pass in an array list and populate that so it automatically clears out the rest.
     * @return Single FBFace object representing attributes of the face detected
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FBFace detectFaceInImage(String imagePath, boolean useDeviceSkinTone, ArrayList<FBFace> faces) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        // The list is cleared and refilled with the faces other than the returned one. Those faces
        // have already been passed to discardFaces. When no face qualifies, the list holds every
        // detected face, all of them released.
        FBFace[] arr_faces = findFacesInImage(imagePath, null, 0, 0, 0, 0, useDeviceSkinTone, false, false);
        FBFace face = findLargestFaceSuitableForRecognition(arr_faces);
        if (face != null) {
            arr_faces = Arrays.copyOfRange(arr_faces, 1, arr_faces.length);
        }
        discardFaces(arr_faces);
        if (faces != null) {
            faces.clear();
            faces.addAll(Arrays.asList(arr_faces));
        }

        return face;
    }

    /**
     * Detect if a single face is present in an image
     * @param imageData Image data containing RGBA pixels.
     * @param width The number of pixels in each row of the image data array.
     * @param height The number of rows in the image data array.
     * @param exifOrientation Exif orientation number
     * @param useDeviceSkinTone Specify whether face detection algorithm should use device suggested skin tone in order to optimize face detection
     * @param faces Unprocessed faces array - should pass in an array list and populate that so it automatically clears out the rest.
     * @return Single FBFace object representing attributes of the face detected
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FBFace detectFaceInImage(byte[] imageData, int width, int height, int exifOrientation, boolean useDeviceSkinTone, ArrayList<FBFace> faces) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        // The list is cleared and refilled with the faces other than the returned one. Those faces
        // have already been passed to discardFaces.
        FBFace[] arr_faces = findFacesInImage(null, imageData, width, height,  exifOrientation, 0, useDeviceSkinTone, false, false);
        FBFace face = findLargestFaceSuitableForRecognition(arr_faces);
        if (face != null) {
            arr_faces = Arrays.copyOfRange(arr_faces, 1, arr_faces.length);
        }
        discardFaces(arr_faces);
        if (faces != null) {
            faces.clear();
            faces.addAll(Arrays.asList(arr_faces));
        }

        return face;
    }

    /**
     * Detect if a single face is present in an image using background processing.
     * @param imageData Image data containing RGBA pixels.
     * @param width The number of pixels in each row of the image data array.
     * @param height The number of rows in the image data array.
     * @param exifOrientation Exif orientation number
     * @param useDeviceSkinTone Specify whether face detection algorithm should use device suggested skin tone in order to optimize face detection
     * @param faces Unprocessed faces array - should pass in an array list and populate that so it automatically clears out the rest.
     * @return Single FBFace object representing attributes of the face detected
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FBFace detectFaceInImageUsingBackgroundProcessing(byte[] imageData, int width, int height, int exifOrientation, boolean useDeviceSkinTone, ArrayList<FBFace> faces) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        // Detects with the background-processing flag set and accepts a largest face that is
        // either in background processing or suitable for recognition.
        FBFace[] arr_faces = findFacesInImage(null, imageData, width, height,  exifOrientation, 0, useDeviceSkinTone, false, true);
        FBFace face = findLargestFaceBackroundProcessing(arr_faces);
        if (face != null) {
            arr_faces = Arrays.copyOfRange(arr_faces, 1, arr_faces.length);
        }
        discardFaces(arr_faces);
        if (faces != null) {
            faces.clear();
            faces.addAll(Arrays.asList(arr_faces));
        }

        return face;
    }

    /**
     * Detect faces present in an image
     * @param imagePath Path to the source image
     * @param useDeviceSkinTone Specify whether face detection algorithm should use device suggested skin tone in order to optimize face detection
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FBFace[] detectFacesInImage(String imagePath, boolean useDeviceSkinTone) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        FBFace[] facesArr = findFacesInImage(imagePath, null,0,0, 0,0, useDeviceSkinTone, false, false);
        // The return value is ignored. The call is kept because it sorts facesArr in place,
        // largest face first.
        findLargestFaceSuitableForRecognition(facesArr);

        return facesArr;
    }

    /**
     * Detect faces present in an image
     * @param imageData Image data containing RGBA pixels.
     * @param width The number of pixels in each row of the image data array.
     * @param height The number of rows in the image data array.
     * @param exifOrientation Exif orientation number
     * @param useDeviceSkinTone Specify whether face detection algorithm should use device suggested skin tone in order to optimize face detection
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FBFace[] detectFacesInImage(byte[] imageData, int width, int height, int exifOrientation, boolean useDeviceSkinTone) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        FBFace[] facesArr = findFacesInImage(null, imageData, width, height, exifOrientation, 0, useDeviceSkinTone, false, false);
        // The return value is ignored. The call is kept because it sorts facesArr in place,
        // largest face first.
        findLargestFaceSuitableForRecognition(facesArr);

        return facesArr;
    }

    /**
     * Detect a single face in the image. If a face to track is given, detection runs on an area around that face first.
     * @param imageData Image data containing RGBA pixels.
     * @param width The number of pixels in each row of the image data array.
     * @param height The number of rows in the image data array.
     * @param exifOrientation EXIF orientation property of the image. Specify 0 if orientation is unknown.
     * @param faceToTrack Set this to null if doing a single face detection, else pass a FBFace object to be tracked.
     * @param trackedFacePreviousImageIdx The image idx of frame that previously tracked face was detected
     * @param useDeviceSkinTone Specify whether face detection algorithm should use device suggested skin tone in order to optimize face detection
     * @param faces Unprocessed faces array - should pass in an array list and populate that so it automatically clears out the rest.
     * @return Single FBFace object representing attributes of the face detected
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FBFace detectFastFaceInImage(byte[] imageData, int width, int height, int exifOrientation, FBFace faceToTrack, int trackedFacePreviousImageIdx, boolean useDeviceSkinTone, ArrayList<FBFace> faces) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {

        // Uses the crop-based detection, and only a trackable largest face is returned. The
        // remaining faces are released and copied into the list.
        FBFace[] facesArr = findFastFaceInImage(imageData, width,height, exifOrientation, faceToTrack, trackedFacePreviousImageIdx, useDeviceSkinTone, false);
        FBFace largestFace = findLargestTrackableFace(facesArr);
        if (largestFace != null) {
            facesArr = Arrays.copyOfRange(facesArr, 1, facesArr.length);
        }
        discardFaces(facesArr);
        if (faces != null) {
            faces.clear();
            faces.addAll(Arrays.asList(facesArr));
        }

        return largestFace;
    }

    /**
     * The two modes compare against the same threshold in opposite directions. OpenCV confidence
     * at or above the threshold counts as a smile, and mouth curve below it counts as a smile.
     * With threshold 0.5, a confidence of 0.6 is a smile but a curve of 0.6 is not.
     */
    private static void detectSmileIfEnabled(FaceAuthenticationResults results,FBFace face) {
        if (smileDetectionEnabled) {
            if (useOpenCvSmileDetection) {
                results.smileDetected = (face.getSmileConfidence() >= smileDetectionThreshold) ? true : false;
                results.smileConfidenceScore = face.getSmileConfidence();
                Log.d("DetRecLib", "smile confidence = " + Float.toString(face.getSmileConfidence()));
            } else {
                results.smileDetected = (face.getDegreeMouthCurve() < smileDetectionThreshold) ? true : false;
                results.smileConfidenceScore = face.getDegreeMouthCurve();
                Log.d("DetRecLib", "mouth curve level = " + Float.toString(face.getDegreeMouthCurve()));
            }
        }
    }

    /**
     * Discard face after usage
     * @param face : Face object used for detection, recognition or else
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static void discardFace(FBFace face) throws SQLiteException, OutOfMemoryError, Error {
        // An id of -1 marks a face with no native record, so it is skipped. Exceptions from the
        // native delete are logged, not thrown.
        if (face == null || face.getId() == -1) {
            Log.w("DetRecLib", "Cannot discard face -> It is either null or does not have an id.");
            return;
        }
        try {
            deleteFaceJNI(face.getId());
        } catch (Exception ex) {
            Log.w("DetRecLib", "Cannot discard face -> " + ex.getMessage());
        }
    }

    /**
     * Discard faces after usage
     * @param faces : Faces to discard
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static void discardFaces(FBFace[] faces) throws SQLiteException, OutOfMemoryError, Error {
        // Collects the ids of non-null faces whose id is not -1 and deletes them in a single
        // native call. [id 3, null, id -1, id 7] gives {3, 7}. An empty or all-skipped array makes
        // no native call. Exceptions from deletion are logged and swallowed, while Errors
        // propagate.
        if (faces == null) {
            Log.w("DetRecLib", "discardFaces - faces array is null.");
            return;
        }
        long[] longArr = new long[faces.length];
        int lastArrayIndex = 0;
        for (FBFace face : faces) {
            if (face != null && face.getId() != -1) {
                longArr[lastArrayIndex] = face.getId();
                lastArrayIndex++;
            }
        }
        if (lastArrayIndex > 0) {
            longArr = Arrays.copyOfRange(longArr, 0, lastArrayIndex);
            try {
                deleteFacesJNI(longArr);
            } catch (Exception ex) {
                Log.w("DetRecLib", "Cannot discard faces -> " + ex.getMessage());
            }
        } else {
            Log.d("DetRecLib", "No suitable faces to delete.");
        }
    }

    /**
     * The native call fills up to 1000 slots. The result is trimmed to the reported count, and a
     * count of zero or less gives an empty array, never null. A path takes precedence over data.
     * If neither is given, the result is empty.
     */
    private static FBFace[] findFacesInImage(String imagePath, byte[] imageData, int width, int height, int exifOrientation, int faceToTrackId, boolean useDeviceSkinTone, boolean trackingMode, boolean useMKLayers) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        FBFace[] faces = new FBFace[1000]; //Set maximum number of faces to be detected here at one time
        int nFaces = 0;

        if (imagePath != null) {
            nFaces = detectFacesJNI(imagePath, "", null, faces, faceToTrackId, FaceDetection.getImageOrientation(imagePath), useDeviceSkinTone, trackingMode, useMKLayers);
        }
        else if (imageData != null) {

            nFaces = detectFacesWithDataJNI(imageData,width,height,FaceDetection.getImageOrientation(exifOrientation),null,faces,faceToTrackId,useDeviceSkinTone, trackingMode, useMKLayers);

        }

        if (nFaces > 0) {
            faces = Arrays.copyOf(faces, nFaces);
        }
        else {
            faces = new FBFace[0];
        }

        return faces;
    }

    /**
     * With a face to track, detection runs on a crop around that face, scaled by
     * imageCropAreaMultiplier and clamped to the image. If the crop yields nothing, detection is
     * repeated with all crop arguments zero, the same call used when no face is tracked. Without
     * image data the result is an empty array. The result is never null.
     */
    private static FBFace[] findFastFaceInImage(byte[] imageData, int width, int height, int exifOrientation, FBFace faceToTrack, int trackedFacePreviousImageIdx, boolean useDeviceSkinTone, boolean trackingMode) throws Error {
        FBFace[] returnFaceArr;
        FBFace[] faces = new FBFace[1000];
        int nFaces = 0;

        int imageOrientation = FaceDetection.getImageOrientation(exifOrientation);

        if (faceToTrack != null && imageData != null) {

            // For example, a 100x120 bounding box with multiplier 2.0 gives a 200x240 crop,
            // floored to whole pixels.
            int faceCropWidth = (int) Math.floor(faceToTrack.getBoundingBox().width * imageCropAreaMultiplier);
            int faceCropHeight = (int) Math.floor(faceToTrack.getBoundingBox().height * imageCropAreaMultiplier);

            //Double-check width does not exceed image size
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    if (faceCropWidth > height) {
                        faceCropWidth = height;
                    }
                    if (faceCropHeight > width) {
                        faceCropHeight = width;
                    }
                    break;
                default:
                    if (faceCropWidth > width) {
                        faceCropWidth = width;
                    }
                    if (faceCropHeight > height) {
                        faceCropHeight = height;
                    }
                    break;
            }

            // The crop is centred on the tracked face and then clamped at 0. A centre x of 50 with
            // a crop width of 200 gives 50 - 100 = -50, which becomes 0.
            int faceCropX = (int) Math.floor(faceToTrack.getCenterOfFace().x - (faceCropWidth / 2));
            if (faceCropX < 0) {
                faceCropX = 0; //Starting position is out of bounds
            }
            int faceCropY = (int) Math.floor(faceToTrack.getCenterOfFace().y - (faceCropHeight / 2));
            if (faceCropY < 0) {
                faceCropY = 0; //Starting position is out of bounds
            }

            int faceCropWidthCorrectedForStartingPosition;
            int faceCropHeightCorrectedForStartingPosition;

            //If we end up going out of bounds
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    faceCropWidthCorrectedForStartingPosition = faceCropX + faceCropWidth > height ? height - faceCropX : faceCropWidth;
                    faceCropHeightCorrectedForStartingPosition = faceCropY + faceCropHeight > width ? width - faceCropY : faceCropHeight;
                    break;
                default:
                    faceCropWidthCorrectedForStartingPosition = faceCropX + faceCropWidth > width ? width - faceCropX : faceCropWidth;
                    faceCropHeightCorrectedForStartingPosition = faceCropY + faceCropHeight > height ? height - faceCropY : faceCropHeight;
                    break;
            }

            nFaces = detectFacesWithDataReducedJNI(imageData, width, height, imageOrientation, null, faces, 1, faceCropX, faceCropY, faceCropWidthCorrectedForStartingPosition, faceCropHeightCorrectedForStartingPosition, trackedFacePreviousImageIdx, useDeviceSkinTone, trackingMode);

            if (nFaces > 0) {
                returnFaceArr = Arrays.copyOf(faces, nFaces);

                //Tranform reduced coordinates back to according to full bitmap
                for (FBFace face: returnFaceArr) {
                    PointF coordinates = face.getCenterOfFace();
                    face.setCenterOfFace(coordinates.x + faceCropX, coordinates.y + faceCropY);
                    if (face.hasEyes()) {
                        PointF[] eyeCoods = face.getEyeCoordinates();
                        // Only the two eye points are adjusted. The returned points are changed in
                        // place and then written back through setEyes.
                        for (int k = 0; k < 2; k++) {
                            eyeCoods[k].x += faceCropX;
                            eyeCoods[k].y += faceCropY;
                        }
                        face.setEyes(eyeCoods[0].x,eyeCoods[0].y,eyeCoods[1].x,eyeCoods[1].y);
                    }
                    if (face.hasNose()) {
                        PointF coords = face.getNoseCoordinates();
                        face.setNose(coords.x + faceCropX, coords.y + faceCropY);
                    }
                    if (face.hasMouth()) {
                        PointF coords = face.getMouthCoordinates();
                        face.setMouth(coords.x + faceCropX, coords.y + faceCropY);
                    }
                }
            } else if (imageData != null) {
                nFaces = detectFacesWithDataReducedJNI(imageData, width, height, imageOrientation, null, faces, 1, 0, 0, 0, 0, trackedFacePreviousImageIdx, useDeviceSkinTone, trackingMode);
                if (nFaces > 0) {
                    returnFaceArr = Arrays.copyOf(faces, nFaces);
                }
                else {
                    returnFaceArr = new FBFace[0];
                }
            }
            else {
                returnFaceArr = new FBFace[0];
            }
        }
        else if (imageData != null) {
            nFaces = detectFacesWithDataReducedJNI(imageData, width, height, imageOrientation, null, faces, 1, 0, 0, 0, 0, trackedFacePreviousImageIdx, useDeviceSkinTone, trackingMode);
            if (nFaces > 0) {
                returnFaceArr = Arrays.copyOf(faces, nFaces);
            }
            else {
                returnFaceArr = new FBFace[0];
            }
        }
        else {
            returnFaceArr = new FBFace[0];
        }

        return returnFaceArr;
    }

    /**
     * Sorts the array in place by bounding-box area, largest first. Callers rely on this: when a
     * face is returned it is faces[0], and they drop it with copyOfRange(…, 1, …). Only the
     * largest face is checked, here against background-processing or recognition suitability. A
     * smaller face that qualifies is never returned.
     */
    private static FBFace findLargestFaceBackroundProcessing(FBFace[] faces) {
        //Find largest tracked face
//Sort by biggest size
        FBFace biggestTrackedFace = null;
        if (faces != null && faces.length> 0) {
            Arrays.sort(faces, new Comparator<FBFace>() {
                public int compare(FBFace a, FBFace b) {
                    float sizeA = a.getBoundingBox().width * a.getBoundingBox().height,
                            sizeB = b.getBoundingBox().width * b.getBoundingBox().height;
                    return sizeA > sizeB ? -1 : (sizeA < sizeB ? 1 : 0);
                }
            });
            if (faces[0].isBackgroundProcessing() || faces[0].isSuitableForRecognition()) {
                biggestTrackedFace = faces[0];
            }
        }
        return biggestTrackedFace;
    }

    /**
     * Sorts in place, largest area first, and returns faces[0] only if it is suitable for
     * recognition. With areas 100x100 (unsuitable) and 80x80 (suitable), the result is null.
     * Callers that ignore the return value use it just for the sort.
     */
    private static FBFace findLargestFaceSuitableForRecognition(FBFace[] faces) {
        //Find largest suitable face
        //Sort by biggest size
        FBFace biggestSuitableFace = null;
        if (faces != null && faces.length> 0) {
            Arrays.sort(faces, new Comparator<FBFace>() {
                public int compare(FBFace a, FBFace b) {
                    float sizeA = a.getBoundingBox().width * a.getBoundingBox().height,
                            sizeB = b.getBoundingBox().width * b.getBoundingBox().height;
                    // Returns -1 when a is larger so the largest area sorts first. Equal areas
                    // compare equal.
                    return sizeA > sizeB ? -1 : (sizeA < sizeB ? 1 : 0);
                }
            });
            if (faces[0].isSuitableForRecognition()) {
                biggestSuitableFace = faces[0];
            }
        }
        return biggestSuitableFace;
    }

    /**
     * Same in-place largest-first sort, accepting faces[0] only if it is trackable.
     */
    private static FBFace findLargestTrackableFace(FBFace[] faces) {
        //Find largest tracked face
//Sort by biggest size
        FBFace biggestTrackedFace = null;
        if (faces != null && faces.length> 0) {
            Arrays.sort(faces, new Comparator<FBFace>() {
                public int compare(FBFace a, FBFace b) {
                    float sizeA = a.getBoundingBox().width * a.getBoundingBox().height,
                            sizeB = b.getBoundingBox().width * b.getBoundingBox().height;
                    return sizeA > sizeB ? -1 : (sizeA < sizeB ? 1 : 0);
                }
            });
            if (faces[0].isTrackable()) {
                biggestTrackedFace = faces[0];
            }
        }
        return biggestTrackedFace;
    }

    /**
     * Retrieve base-64 encoded binary representation of the specified face template
     * @param face : Face object to return binary template for
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static String get64BaseEncodedTemplateForFace(FBFace face) throws SQLiteException, OutOfMemoryError, Error {
        float[] templateArr = getTemplateForFaceJNI(face.getId());
        byte[] byteArr = serializeFloatArray(templateArr);
        // NO_WRAP keeps the output on one line. NO_CLOSE only affects Base64 streams and has no
        // effect on encodeToString.
        return Base64.encodeToString(byteArr, Base64.NO_CLOSE | Base64.NO_WRAP);
    }

    /**
     * Retrieve binary representation of the specified face template
     * @param face : Face object to return binary template for
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static byte[] getBinaryTemplateForFace(FBFace face) throws SQLiteException, OutOfMemoryError, Error {
        return extractBinaryFaceTemplateJNI(face.getId());
    }

    /**
     * Get all enrolled subject names
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static String[] getEnrolledSubjects() throws SQLiteException, OutOfMemoryError, Error {
        int MAX_ALLOWED_SUBJECT_COUNT = 100000;
        // Preallocated for up to 100000 names and trimmed to the count the native call reports.
        String[] subjectNames = new String[MAX_ALLOWED_SUBJECT_COUNT];
        int noOfSubjects = getAllSubjectNamesJNI(subjectNames);
        subjectNames = Arrays.copyOf(subjectNames, noOfSubjects);

        return subjectNames;
    }

    /**
     * Reinitialize face templates out of binary template
     * @param binTemplate : Binary template data
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static FBFace[] getFBFacesFromBinaryTemplate(byte[] binTemplate) throws SQLiteException, OutOfMemoryError, Error {
        // Up to 1000 faces are converted. No faces gives an empty array, never null.
        FBFace[] tempArr = new FBFace[1000];//Limit to # of faces to be converted from binary template
        int nFaces = getFBFacesFromBinaryTemplateJNI(binTemplate, tempArr);
        if (nFaces > 0) {
            tempArr = Arrays.copyOf(tempArr, nFaces);
        }
        else {
            tempArr = new FBFace[0];
        }

        return tempArr;
    }

    /**
     * Retrieve registered faces for specific subject
     * @param subjectName
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static FBFace[] getRegisteredFacesForSubject(String subjectName) throws SQLiteException, OutOfMemoryError, Error {
        // Up to 1000 faces per subject. No faces gives an empty array, never null.
        FBFace[] tempArr = new FBFace[1000];//Limit to # of faces to be retrieved at one time per subject
        int nFaces = getAllRegisteredFacesForSubjectJNI(subjectName, tempArr);
        if (nFaces > 0) {
            tempArr = Arrays.copyOf(tempArr, nFaces);
        }
        else {
            tempArr = new FBFace[0];
        }

        return tempArr;
    }

    /**
     * Get face detection and recognition security level
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static FaceAuthenticationSecurityLevel getSecurityLevel() throws SQLiteException, OutOfMemoryError, Error {
        // The native value is used as an index into the enum, so the enum's declaration order must
        // match the native levels. A value out of range throws ArrayIndexOutOfBoundsException.
        int securityLevel = getSecurityLevelJNI();
        Log.i("DetRecLib", "DetRecLib: Security level is set to " + securityLevel);
        return FaceAuthenticationSecurityLevel.values()[securityLevel];
    }

    /**
     * Retrieve float template data representing face
     * @param faceObj : Face object to return template for
     * @return Returns face template in float form
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static float[] getTemplateForFace(FBFace faceObj) throws SQLiteException, OutOfMemoryError, Error {
        return getTemplateForFaceJNI(faceObj.getId());
    }

    @Deprecated
    private static String hmacSha256(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        byte[] hmac = sha256_HMAC.doFinal(data.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte aHmac : hmac) {
            sb.append(Integer.toString((aHmac & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    @Deprecated
    private synchronized static void incrementRequestCount() {
        requestCount++;
    }

    /**
     * Initialize facial recognition services in face detection and recognition pipeline. This
     * method must be called before any other method is called in this class.
     *
     * The application's package manifest is expected to contain a meta-data tag with the name
     * com.dalvinex.verid.apiSecret, checked against an HMAC-SHA-256 signature keyed with the
     * app's package name over the first 64 bytes of the app's logo.png asset file.
     *
     * @param context Android Application context
     * @param apiSecretUrl URL to load the models from, or null to load them from the app's assets
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static void initialize(@NonNull Context context, @Nullable URL apiSecretUrl) throws Exception, Error {
        initialize(context, apiSecretUrl, null, false);
    }

    /**
     * Initialize facial recognition services in face detection and recognition pipeline. This
     * method must be called before any other method is called in this class.
     * @param context Android Application context
     * @param resourcesUrl URL to load the models from, or null to load them from the app's assets
     * @param apiSecret The developer secret to authenticate client
     * @param callHome Not used: telemetry follows the flag that verifyApiSecret sets
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static void initialize(@NonNull Context context, @Nullable URL resourcesUrl, @NonNull String apiSecret, boolean callHome) throws Exception, Error {
        // Runs the steps in order: verify the secret, load models from the URL or from assets,
        // then initialize native storage. Each step runs only if the previous one left no error,
        // so at most one exception is recorded. Telemetry may still be sent, and then that
        // exception is rethrown.
        String errorMessage = null;
        Exception exception = null;
        try {
            verifyApiSecret(context, apiSecret, null);
        } catch (Exception e) {
            exception = e;
            e.printStackTrace();
            errorMessage = "Invalid apiSecret: " + apiSecret + "\n" + exception.getLocalizedMessage();
        }

        if (errorMessage == null) {
            ResourceLoader resourceLoader = new ResourceLoader(context);
            if (resourcesUrl != null) {
                try {
                    resourceLoader.loadModelsFromURL(resourcesUrl);
                } catch (Exception e) {
                    errorMessage = "Unable to read resources from " + resourcesUrl.toString();
                    exception = e;
                }
            } else {
                try {
                    resourceLoader.loadModelsFromAssets();
                } catch (Exception e) {
                    errorMessage = "Unable to read resources from assets";
                    exception = e;
                }
            }


            // Assigned whenever verification passed, even if model loading failed and the native
            // initialization below is skipped.
            storageDir = context.getApplicationContext().getFilesDir();
            if (errorMessage == null) {
                try {
                    initialize(context, storageDir, "Ver-ID", false);
                } catch (Exception e) {
                    errorMessage = "Initialization error: " + e.getLocalizedMessage();
                    exception = e;
                }
            }
        }
        // Qualified because the callHome parameter shadows the static field; this is the flag set
        // by verifyApiSecret. It starts true and changes only on a successful verification, so a
        // failed verification on first use is still reported, error message included.
        if (FaceAuthentication.callHome) {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.dalvinex.detreclib", Context.MODE_PRIVATE);
                String storedGuid = sharedPreferences.getString("guid", null);
                // One random GUID is created per install and reused, so every report from this app
                // data carries the same instance_id.
                if (storedGuid == null) {
                    storedGuid = UUID.randomUUID().toString();
                    sharedPreferences.edit().putString("guid", storedGuid).apply();
                }
                final String guid = storedGuid;
                final String errorForCallHome = errorMessage;
                // The POST runs off the caller's thread, so initialize does not wait on the
                // network. A failed report is only printed and never affects the result of
                // initialize.
                ExecutorService callHomeExecutor = Executors.newSingleThreadExecutor();
                callHomeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callHome(errorForCallHome, guid);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                callHomeExecutor.shutdown();
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Wrapped so the original failure is available as the cause.
        if (exception != null) {
            throw new Exception(exception);
        }
    }

    @Deprecated
    public static boolean isClientAuthenticated() {
        return true;
    }

    @Deprecated
    public static boolean isClientRequiredToAuthenticate() {
        // Reflects the callHome flag set by verifyApiSecret, which starts true.
        return callHome;
    }

    /**
     * Accepts the secret if it equals the HMAC of the first 64 bytes of the logo.png asset with
     * some number in 0..999 and either callHome flag. Which flag matched sets the static callHome.
     * A null secret falls back to the manifest meta-data. A null package name falls back to the
     * application's package. A missing secret, a short read or no match all end in "Client not
     * authenticated".
     */
    private static void verifyApiSecret(@NonNull Context context, @Nullable String providedApiSecret, @Nullable String packageName) throws Exception {
        if (providedApiSecret == null) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                providedApiSecret = metaData.getString("com.dalvinex.verid.apiSecret");
            }
        }
        if (packageName == null) {
            packageName = context.getApplicationContext().getPackageName();
        }
        if (providedApiSecret != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.dalvinex.verid", Context.MODE_PRIVATE);
            InputStream is = context.getAssets().open("logo.png");
            byte[] logoByteArr = new byte[64];
            // A single read must return all 64 bytes. If it returns fewer, no comparison runs and
            // the method throws below.
            if (is.read(logoByteArr, 0, logoByteArr.length) == logoByteArr.length) {
                is.close();
                ByteBuffer apiSecNumBuf = ByteBuffer.allocate(logoByteArr.length);
                // Big-endian fixes the byte layout of the number written later, so 5 becomes 00 00
                // 00 05 at the end of the buffer.
                apiSecNumBuf.order(ByteOrder.BIG_ENDIAN);
                apiSecNumBuf.put(logoByteArr);
                byte[] packageNameByteArr = packageName.getBytes("UTF-8");
                // -1 means no number has been stored yet. A stored number is tried first with both
                // flags, which costs two HMACs instead of up to 2000.
                int number = sharedPreferences.getInt("apiSecNum", -1);
                if (number > -1) {
                    String apiSecretToCompare;
                    apiSecretToCompare = computeHmacSignature(apiSecNumBuf, packageNameByteArr, number, true);
                    if (providedApiSecret.equals(apiSecretToCompare)) {
                        callHome = true;
                        return;
                    }
                    apiSecretToCompare = computeHmacSignature(apiSecNumBuf, packageNameByteArr, number, false);
                    if (providedApiSecret.equals(apiSecretToCompare)) {
                        callHome = false;
                        return;
                    }
                }
                // Scans every number with both flags, up to 2000 HMACs. The first match is stored
                // under "apiSecNum" so the next verification takes the fast path above. A stale
                // stored number only costs its two extra comparisons before this scan.
                for (int i = 0; i < 1000; i++) {
                    String apiSecretToCompare = computeHmacSignature(apiSecNumBuf, packageNameByteArr, i, true);
                    if (providedApiSecret.equals(apiSecretToCompare)) {
                        sharedPreferences.edit().putInt("apiSecNum", i).apply();
                        callHome = true;
                        return;
                    }
                    apiSecretToCompare = computeHmacSignature(apiSecNumBuf, packageNameByteArr, i, false);
                    if (providedApiSecret.equals(apiSecretToCompare)) {
                        sharedPreferences.edit().putInt("apiSecNum", i).apply();
                        callHome = false;
                        return;
                    }
                }
                throw new Exception("Client not authenticated");
            }
            is.close();
        }
        throw new Exception("Client not authenticated");
    }

    /**
     * Only nose and mouth coordinates are null-checked. Eye coordinates are read only when hasEyes
     * is true.
     */
    private static void logAllFaceMetrics(FBFace face) {
        Log.d("DetRecLib", "Face Quality: " + face.getFaceQuality());
        if (face.getNoseCoordinates() != null) {
            Log.d("DetRecLib", "Nose coords: x = " + face.getNoseCoordinates().x + ", y = " + face.getNoseCoordinates().y);
        } else {
            Log.d("DetRecLib", "Cannot detect nose.");
        }
        if (face.getMouthCoordinates() != null) {
            Log.d("DetRecLib", "Mouth coords: x = " + face.getMouthCoordinates().x + ", y = " + face.getMouthCoordinates().y);
        } else {
            Log.d("DetRecLib", "Cannot detect mouth.");
        }
        if (face.hasEyes()) {
            Log.d("DetRecLib", "Eyes: left = (" + face.getEyeCoordinates()[0].x + ", " + face.getEyeCoordinates()[0].y + ")" + ", right = (" + face.getEyeCoordinates()[1].x + ", " + face.getEyeCoordinates()[1].y + ")");
        } else {
            Log.d("DetRecLib", "Cannot detect both eyes.");
        }
        Log.d("DetRecLib", "roll = " + face.getRotation().roll + ", yaw = " + face.getRotation().yaw + ", pitch = " + face.getRotation().pitch);
    }

    /**
     * Not implemented; always returns -1.
     * @param subjectName Subject name
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static int numberOfEnrolledFaces(String subjectName) throws SQLiteException, OutOfMemoryError, Error {
        // Always returns -1.
        return -1;
    }

    /**
     * Output intermediary image processing results for debugging purposes.
     * @param face Face to output debug images for.
     * @param mode Output mode
     * @param bytes Image data containing RGBA pixels.
     * @param width The number of pixels in each row of the image data array.
     * @param height The number of rows in the image data array.
     * @param exifOrientation EXIF orientation property of the image. Specify 0 if orientation is unknown.
     * @param outputDirectory location of the directory to write the output to.
     * @param outputFilePrefix to prepend in front of all outputs.
     **/
    public static void outputDebugImagesForFace(FBFace face, int mode, byte[] bytes, int width, int height, int exifOrientation, String outputDirectory, String outputFilePrefix) throws Error {
        outputDebugImagesForFaceJNI(bytes, width, height, FaceDetection.getImageOrientation(exifOrientation), face.getId(), mode, outputDirectory, outputFilePrefix);
        Log.i("DetRecLib", "DetRecLib: Output debug images to " + outputDirectory);
    }

    /**
     * Poll background processing for a particular face id
     * @param faceId
     **/
    public static FBFace pollBackgroundProcessingByFaceId(long faceId) {
        FBFace[] faceArr = new FBFace[1];
        // Returns null whenever the native poll reports false.
        return pollBackgroundProcessingByFaceIdJNI(faceId, faceArr) ? faceArr[0] : null;
    }

    /**
     * Set face detection and recognition security level
     * @param securityLevel
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static void setSecurityLevel(FaceAuthenticationSecurityLevel securityLevel) throws SQLiteException, OutOfMemoryError, Error {
        // Sends the ordinal, which ties native levels to the enum's declaration order just as
        // getSecurityLevel does.
        setSecurityLevelJNI(securityLevel.ordinal());
        Log.i("DetRecLib", "DetRecLib: Set security level to " + securityLevel.ordinal());
    }

    /**
     * Start the enrollment process for the specified user. By using this method you ensure that
     * enrollment for the particular subject is made from fresh.
     *
     * @param sub_id unique ID (token) of the subject. If this is null or empty will create a uuid.
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     **/
    public static String startEnrollment(String sub_id) throws SQLiteException, OutOfMemoryError, Error {
        // An existing subject with this id is deleted so enrollment starts fresh. An unknown id is
        // returned unchanged. A null or empty id gets a random UUID.
        String subjectName = null;

        boolean bFound = false;
        int MAX_ALLOWED_SUBJECT_COUNT = 100000;
        if (sub_id != null && !sub_id.isEmpty()) {
            //Check if subject exists - if so delete
            String[] subjectNames = new String[MAX_ALLOWED_SUBJECT_COUNT];
            int noOfSubjects = getAllSubjectNamesJNI(subjectNames);

            for (int i = 0; i < noOfSubjects; i++) {
                if (subjectNames[i].equals(sub_id)) {
                    bFound = true;
                    break;
                }
            }

            if (bFound) {
                subjectName = sub_id;
                deleteSubjectJNI(subjectName);
            } else {
                Log.i("DetRecLib", "No subject id: " + sub_id + " exists yet - no need to clean up");
                subjectName = sub_id;
            }
        }
        else {
            subjectName = UUID.randomUUID().toString();
        }
        Log.i("DetRecLib", "Returning enrollment subject id: " + subjectName);

        return subjectName;
    }

    /**
     * Track face in specified image data.
     * @param imageData Image data containing RGBA pixels.
     * @param width The number of pixels in each row of the image data array.
     * @param height The number of rows in the image data array.
     * @param exifOrientation EXIF orientation property of the image. Specify 0 if orientation is unknown.
     * @param faces Unprocessed faces array - should pass in an array list and populate that so it automatically clears out the rest.
     * @return Single FBFace object representing attributes of the face detected
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FBFace trackFaceInImage(byte[] imageData, int width, int height, int exifOrientation, ArrayList<FBFace> faces) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        FBFace face = null;
        // Tracking mode with the device skin tone turned off. Only a trackable largest face is
        // returned.
        FBFace[] arr_faces = findFacesInImage(null, imageData, width, height, exifOrientation, 0, false, true, false);
        face = findLargestTrackableFace(arr_faces);
        if (face != null) {
            arr_faces = Arrays.copyOfRange(arr_faces, 1, arr_faces.length);
        }
        discardFaces(arr_faces);
        if (faces != null) {
            faces.clear();
            faces.addAll(Arrays.asList(arr_faces));
        }
        return face;
    }

    /**
     * Track faces in specified image data.
     * @param imageData Image data containing RGBA pixels.
     * @param width The number of pixels in each row of the image data array.
     * @param height The number of rows in the image data array.
     * @param exifOrientation EXIF orientation property of the image. Specify 0 if orientation is unknown.
     * @return Faces found in the image, largest first
     * @throws FileNotFoundException Thrown if a required file cannot be found
     * @throws SQLiteException Thrown if SQLite error occurs
     * @throws IOException Thrown if an I/O error occurs
     * @throws OutOfMemoryError Thrown if there is no more memory available to perform the operation
     */
    public static FBFace[] trackFacesInImage(byte[] imageData, int width, int height, int exifOrientation) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        FBFace[] arr_faces = findFacesInImage(null, imageData, width, height, exifOrientation, 0, false, true, false);
        // The return value is ignored. The call is kept because it sorts arr_faces in place,
        // largest face first.
        findLargestTrackableFace(arr_faces);
        return arr_faces;
    }
}
