/*
 * Carries a numeric reason code, INVALID_BEARING or INCOMPLETE_BEARING, together with the face
 * that caused it, so a listener can inspect the rejected face.
 */
package com.dalvinex.ver_id;

import com.dalvinex.detreclib.detection.FBFace;

public class VerIDFaceBearingException extends Exception {

    public static final int INVALID_BEARING = 0;
    public static final int INCOMPLETE_BEARING = 1;

    private final int code;
    private final FBFace face;

    public VerIDFaceBearingException(int code, FBFace face) {
        this.code = code;
        this.face = face;
    }

    public int getCode() {
        return code;
    }

    public FBFace getFace() {
        return face;
    }
}
