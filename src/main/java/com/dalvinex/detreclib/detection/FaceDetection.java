/*
 * Static front end for face detection. Each findFaces overload reads the image's EXIF orientation,
 * converts it to an orientation code, and hands the image path, trickle filename and optional
 * input faces to a JNI method reached through DetRecLib. Results come back in one of two ways.
 * Through a DetRecMessenger or OnFindFacesCallback, where only the returned count is logged, or in
 * an FBFace array that the method fills and returns. loadFace and deleteFace pass a face id
 * through the same layer.
 */
package com.dalvinex.detreclib.detection;

import android.database.sqlite.SQLiteException;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.support.media.ExifInterface;
import android.util.Log;

import com.dalvinex.detreclib.DetRecLib;
import com.dalvinex.detreclib.DetRecMessenger;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FaceDetection extends com.dalvinex.detreclib.DetRecLib {
    /**
     * Implemented by callers of the callback overload of findFaces to receive FBFace arrays.
     */
    public interface OnFindFacesCallback {
        void onFindFaces(FBFace[] arrFace);
    }

    public static void deleteFace(long faceID) throws SQLiteException, OutOfMemoryError, Error {
        DetRecLib.deleteFaceJNI(faceID);
    }
    public static void findFaces(String imageFilename, String trickleFilename, DetRecMessenger updater) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        // Faces are delivered through updater, so the count returned here is only logged.
        int face_count = detectFacesWithTrickleJNI(imageFilename, trickleFilename, null,  getImageOrientation(imageFilename), updater);
        Log.i("DetRecLib", "Found " + face_count + " faces.");
    }
    public static void findFaces(String imageFilename, String trickleFilename, OnFindFacesCallback callback) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        int face_count = detectFacesWithTrickleUsingCallbackJNI(imageFilename, trickleFilename, null,  getImageOrientation(imageFilename), callback);
        Log.i("DetRecLib", "Found " + face_count + " faces.");
    }
    /**
     * Same as the messenger overload, but passes caller-built InFace entries where the other
     * passes null.
     */
    public static void findFaces(String imageFilename, String trickleFilename, InFace[] arrInputFaces, DetRecMessenger updater) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        int face_count = detectFacesWithTrickleJNI(imageFilename, trickleFilename, arrInputFaces,  getImageOrientation(imageFilename), updater);
        Log.i("DetRecLib", "Found " + face_count + " faces.");
    }
    public static FBFace[] findFaces(String imageFilename, String trickleFilename) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        // Fixed 1000-slot buffer whose size is also passed as the capacity. The returned count
        // decides how many leading entries are copied into an exactly sized result: a count of 3
        // yields slots 0 to 2.
        FBFace[] arrOutFaces = new FBFace[1000];
        int found_faces = detectFacesJNI(imageFilename, trickleFilename, null, arrOutFaces,  1000, getImageOrientation(imageFilename), false, false, false);
        Log.i("DetRecLib", "Found " + found_faces + " faces.");
        FBFace[] out_faces = new FBFace[found_faces];
        System.arraycopy(arrOutFaces, 0, out_faces, 0, out_faces.length);
        return out_faces;
    }
    public static FBFace[] findFaces(String imageFilename, String trickleFilename, FaceDetector.Face[] arrFaces, int result_width) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        // Builds one InFace per Android FaceDetector.Face, with face_id -1 and eye distance and
        // both midpoint coordinates multiplied by result_width. An eyesDistance of 0.1 and a
        // midpoint of (0.5, 0.4) with result_width 800 give 80 and (400, 320). The output array
        // has one slot per input face and is returned whole, so slots past the found count hold
        // whatever the JNI call left there.
        InFace[] arrInFaces = new InFace[arrFaces.length];
        FBFace[] arrOutFaces = new FBFace[arrFaces.length];
        for (int i=0; i<arrFaces.length; i++) {
            PointF center = new PointF();
            arrFaces[i].getMidPoint(center);
            arrInFaces[i] = new InFace(-1, arrFaces[i].eyesDistance()*result_width, center.x*result_width, center.y*result_width);
        }
        int found = detectFacesJNI(imageFilename, trickleFilename, arrInFaces, arrOutFaces,  arrOutFaces.length, getImageOrientation(imageFilename), false, false, false);
        Log.i("DetRecLib", "Found " + found + " faces.");
        return arrOutFaces;
    }
    // Maps an EXIF orientation value to the orientation code used by the native detector.
    public static int getImageOrientation(int exif_orientation) {
        // Any value not listed, including ORIENTATION_UNDEFINED, maps to 0, the same as
        // ORIENTATION_NORMAL.
        switch (exif_orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 3;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 2;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 1;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return 4;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 6;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 7;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 5;
            default:
                return 0;
        }
    }
    public static int getImageOrientation(ExifInterface exifReader) {
        // A missing tag defaults to ORIENTATION_NORMAL here and to ORIENTATION_UNDEFINED in the
        // filename overload; both end as 0.
        return getImageOrientation(exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
    }
    public static int getImageOrientation(String filename) throws IOException {
        // Reading EXIF can throw IOException, which every findFaces overload lets through before
        // any detection call.
        ExifInterface exifReader = new ExifInterface(filename);
        int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        return getImageOrientation(orientation);
    }
    public static FBFace loadFace(long faceID) throws SQLiteException, OutOfMemoryError, Error {
        // The one-element array serves as an out parameter; the result is null if loadFaceJNI
        // leaves the slot unset.
        final FBFace[] arrFace = new FBFace[1];
        loadFaceJNI(faceID, arrFace);
        return arrFace[0];
    }
    /**
     * Protected, so code outside the package and subclasses cannot create an instance; every other
     * member is static.
     */
    protected FaceDetection() {
    }
}
