package com.dalvinex.ver_id.session;

/**
 * Status of a face within an image
 */

public enum FaceDetectionStatus {
    /**
     * Face detection started
     *
     */
    STARTED,
    /**
     * Face detection failed
     *
     */
    FAILED,
    /**
     * Face was found in the image
     *
     */
    FACE_FOUND,
    /**
     * Face misalignment was fixed
     *
     */
    FACE_FIXED,
    /**
     * Face is misaligned
     *
     */
    FACE_MISALIGNED,
    /**
     * Face is aligned
     *
     */
    FACE_ALIGNED,
    /**
     * Face was lost
     *
     */
    FACE_LOST,
    /**
     * Face turned too far side to front
     *
     */
    FACE_TURNED_TOO_FAR,
    /**
     * Face turned in the opposite direction than required
     *
     */
    FACE_TURNED_OPPOSITE
}
