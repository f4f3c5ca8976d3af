package com.dalvinex.detreclib.util;

import android.util.Base64;

import java.nio.ByteBuffer;

/**
 * Template util class for conversion of template to and from base64 encoded string.
 */
public class TemplateUtil {

    /**
     * Converts base64 encoded template to float array.
     * @param string Base64 encoded template
     * @return Float array
     */
    public static float[] base64ToFloatArray(String string) {
        // Null input gives null output.
        float[] floats = null;
        if (string != null) {
            byte[] bytes = Base64.decode(string, Base64.NO_WRAP | Base64.NO_CLOSE);
            // ByteBuffer is big-endian by default, so each float is read from 4 bytes, most
            // significant first, matching floatArrayToBase64.
            ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length);
            byteBuffer.put(bytes);
            byteBuffer.position(0);
            // Trailing bytes that don't make a whole float are dropped: 10 decoded bytes give 2
            // floats.
            floats = new float[bytes.length / 4];
            for (int i=0; i<floats.length; i++) {
                floats[i] = byteBuffer.getFloat();
            }
        }
        return floats;
    }

    /**
     * Converts template to base64 encoded string
     * @param floatArray Template
     * @return Base64 encoded string
     */
    public static final String floatArrayToBase64(float[] floatArray) {
        String base64 = null;
        // Null and empty arrays both give null rather than an empty string.
        if (floatArray != null && floatArray.length != 0) {
            byte[] bytes = new byte[4*floatArray.length];
            // 4 bytes per float, big-endian; 3 floats give 12 bytes, which encode to 16 Base64
            // characters with no line breaks.
            ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length);
            for (float value : floatArray) {
                byteBuffer.putFloat(value);
            }
            bytes = byteBuffer.array();
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_CLOSE);
        }
        return base64;
    }
}
