package com.dalvinex.ver_id;

import com.dalvinex.detreclib.detection.FBFace;

/**
 * Face detection exception
 */

public class FaceDetectionException extends Exception {

    /**
     * Face detection error types
     */
    public enum Type {
        /**
         * Indicates that a face was not found in the image
         */
        FACE_NOT_FOUND,
        /**
         * Indicates that the quality of the face is low
         */
        FACE_LOW_QUALITY,
        /**
         * Indicates that the face is not suitable for recognition
         */
        FACE_UNSUITABLE_FOR_RECOGNITION
    }

    private Type type;
    private FBFace face;

    /**
     * No message is set; callers tell errors apart by getType(). The face is stored as given, null
     * included, and getFace() returns it unchanged.
     */
    public FaceDetectionException(Type type, FBFace face) {
        super();
        this.type = type;
        this.face = face;
    }

    /**
     * Get the face object
     * @return The face associated with the error
     */
    public FBFace getFace() {
        return face;
    }

    /**
     * Get the type of error
     * @return The face detection error type
     */
    public Type getType() {
        return type;
    }
}
