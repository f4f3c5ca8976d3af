package com.dalvinex.detreclib.recognition;

import android.database.sqlite.SQLiteException;

import com.dalvinex.detreclib.DetRecLib;

/**
 * Face Recognition class.
 * Class for identifying and tagging faces.
 */
public class FaceRecognition extends DetRecLib {

    /**
     * Constructor prevents instantiaton
     */
    protected FaceRecognition() {
        // Protected so only subclasses can construct it; every public method is static.
        super();
    }

    /**
     * Delete all records tagged with a given subject ID
     * @param subjectId Subject ID
     * @throws SQLiteException
     * @throws OutOfMemoryError
     * @throws Error
     */
    public static void deleteSubject(String subjectId) throws SQLiteException, OutOfMemoryError, Error {
        deleteSubjectJNI(subjectId);
    }

    /**
     * Get all known subject IDs
     * @return An array of subject IDs
     * @throws SQLiteException
     * @throws OutOfMemoryError
     * @throws Error
     */
    public static String[] getAllSubjectIds() throws SQLiteException, OutOfMemoryError, Error {
        // The native call fills this buffer from index 0 and returns how many entries it wrote.
        String[] buffer = new String[100000];
        int subjectCount = getAllSubjectNamesJNI(buffer);
        // Only the filled entries are copied out, so the result is exactly subjectCount long and
        // never padded with nulls.
        String[] subjectIds = new String[subjectCount];
        System.arraycopy(buffer, 0, subjectIds, 0, subjectCount);
        return subjectIds;
    }

    /**
     * Suggest a subject ID for a face ID, based upon the face ID's similarity to other face IDs in a database.
     * @param faceId Face ID
     * @return Suggested subject ID. null if no suggestion can be made.
     * @throws SQLiteException
     * @throws OutOfMemoryError
     * @throws Error
     */
    public static String suggestSubject(long faceId) throws SQLiteException, OutOfMemoryError, Error {
        String subject = suggestSubjectJNI(faceId);
        // The native layer signals "no suggestion" with an empty string, which is turned into null
        // here.
        return subject.equals("") ? null : subject;
    }

    /**
     * Add a record associating a face ID with a subject ID.
     * @param faceId Face ID
     * @param subjectId Subject ID
     * @throws SQLiteException
     * @throws OutOfMemoryError
     * @throws Error
     */
    public static void tagFace(long faceId, String subjectId) throws SQLiteException, OutOfMemoryError, Error {
        tagFaceJNI(faceId, subjectId);
    }

}
