/*
 * Scores how alike two faces are as the inner product of their recognition templates, clamped to
 * the range 0 to 1. Templates can come as float arrays, from detector faces run synchronously
 * through VerID.shared, or from the binary templates stored on VerIDFace objects. It also converts
 * a detector face into a bounds rectangle and eye coordinates. The methods marked WorkerThread can
 * block.
 */
package com.dalvinex.ver_id.util;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.EyeCoordinates;
import com.dalvinex.ver_id.model.FaceTemplate;
import com.dalvinex.ver_id.model.VerIDFace;

public class FaceUtil {

    @WorkerThread
    public static float compareFaceTemplates(float[] template1, float[] template2) throws IllegalArgumentException {
        return getScoreBetweenTemplatesWithUnitNorms(template1, template2);
    }

    @WorkerThread
    public static float compareFaces(final FBFace face1, final FBFace face2) throws Exception {
        // Both faces are checked before any template is extracted.
        if (!face1.isSuitableForRecognition() || !face2.isSuitableForRecognition()) {
            throw new IllegalArgumentException("Face not suitable for recognition");
        }
        // Each template is extracted in its own blocking executeSync call.
        float[] template1 = VerID.shared.executeSync(new VerID.VerIDTaskRunnable<float[]>() {
            @Override
            public float[] getResult() throws Exception {
                return FaceAuthentication.getTemplateForFace(face1);
            }
        });
        float[] template2 = VerID.shared.executeSync(new VerID.VerIDTaskRunnable<float[]>() {
            @Override
            public float[] getResult() throws Exception {
                return FaceAuthentication.getTemplateForFace(face2);
            }
        });
        return compareFaceTemplates(template1, template2);
    }

    @WorkerThread
    public static float compareFaces(VerIDFace face1, VerIDFace face2) throws Exception {
        if (!face1.isSuitableForRecognition() || !face2.isSuitableForRecognition()) {
            throw new IllegalArgumentException("Face not suitable for recognition");
        }
        // Throws before any template decoding is attempted.
        if (!FaceAuthentication.isInitialized()) {
            throw new IllegalStateException("Ver-ID is not loaded");
        }
        float[] t1 = convertBinaryTemplateToFloat(face1.getFaceTemplate());
        float[] t2 = convertBinaryTemplateToFloat(face2.getFaceTemplate());
        return compareFaceTemplates(t1, t2);
    }

    private static float[] convertBinaryTemplateToFloat(FaceTemplate faceTemplate) throws Exception {
        // Uses the first face decoded from the binary data; when none is decoded it creates one
        // and releases it after use, so only faces made here are discarded.
        FBFace[] fbFaceArray = FaceAuthentication.getFBFacesFromBinaryTemplate(faceTemplate.getData());
        FBFace fbFace = null;
        boolean discardFace;
        if (fbFaceArray.length > 0) {
            fbFace = fbFaceArray[0];
            discardFace = false;
        } else {
            fbFace = FaceAuthentication.createFBFaceFromBinaryTemplate(faceTemplate.getData());
            discardFace = true;
        }
        float[] result = FaceAuthentication.getTemplateForFace(fbFace);
        if (discardFace) {
            FaceAuthentication.discardFace(fbFace);
        }
        return result;
    }

    public static RectF getFaceBounds(@NonNull FBFace face) {
        // Builds the box around the face centre rather than the box origin: centre (100, 80) with
        // a 40×60 box gives (80, 50, 120, 110).
        float w = face.getBoundingBox().width / 2f;
        float h = face.getBoundingBox().height / 2f;
        float cx = face.getCenterOfFace().x;
        float cy = face.getCenterOfFace().y;
        return new RectF(cx - w, cy - h, cx + w, cy + h);
    }

    /**
     * Get eye coordinates for the face
     * @param face face
     * @return eye coordinates if eyes have been detected or null
     */
    public static EyeCoordinates getFaceEyeCoordinates(@NonNull FBFace face) {
        return face.hasEyes() ? new EyeCoordinates(face.getEyeCoordinates()[0], face.getEyeCoordinates()[1]) : null;
    }

    private static float getNorm(float[] vector) throws IllegalArgumentException {
        return (float)Math.sqrt(innerProduct(vector, vector));
    }

    private static float getScoreBetweenTemplatesWithSpecifiedNorms(float[] t1, float t1Norm, float[] t2, float t2Norm) throws IllegalArgumentException {
        return innerProduct(t1, t2) / (t1Norm * t2Norm);
    }

    private static float getScoreBetweenTemplatesWithUnitNorms(float[] t1, float[] t2) throws IllegalArgumentException {
        return innerProduct(t1, t2);
    }

    private static float innerProduct(float[] v1, float[] v2) throws IllegalArgumentException {
        // Null or empty vectors are rejected; the loop runs over v1's length, so v2 must be at
        // least as long.
        if (v1 == null || v1.length == 0 || v2 == null || v2.length == 0) {
            throw new IllegalArgumentException("Invalid template");
        }
        float result = 0;
        for (int i=0; i<v1.length; i++) {
            if (Float.isNaN(v1[i]) || Float.isNaN(v2[i])) {
                throw new IllegalArgumentException("Template contains a NaN value");
            }
            result += v1[i] * v2[i];
        }
        // The sum is clamped, so negative similarity becomes 0 and anything above 1 becomes 1.
        return Math.min(Math.max(0f, result), 1f);
    }
}
