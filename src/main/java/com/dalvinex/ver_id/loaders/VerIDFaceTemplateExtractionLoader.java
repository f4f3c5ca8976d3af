/*
 * Produces a Base64-encoded recognition template for one face. A face already suitable for
 * recognition is used directly. A face still in background processing is awaited through a
 * listener on the shared template extraction, with a 30-second latch. Any other face is rejected.
 * The listener sets either the extracted face or the failure, and extractTemplate then encodes the
 * face or rethrows the failure.
 */
package com.dalvinex.ver_id.loaders;

import android.content.Context;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.FaceTemplateExtraction;
import com.dalvinex.ver_id.VerID;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VerIDFaceTemplateExtractionLoader extends VerIDLoader {

    /**
     * face and exception are written on the callback's thread; latch.await returning after
     * countDown makes those writes visible here.
     */
    private FBFace originalFace, face;
    private Exception exception;

    public VerIDFaceTemplateExtractionLoader(Context context, FBFace face) {
        super(context);
        this.originalFace = face;
    }

    protected String extractTemplate() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        if (originalFace.isSuitableForRecognition()) {
            face = originalFace;
        } else if (originalFace.isBackgroundProcessing()) {
            VerID.shared.getFaceTemplateExtraction().addListener(originalFace.getId(), new FaceTemplateExtraction.FaceTemplateExtractionListener() {
                @Override
                public void onFaceTemplateExtractionProgress(long id, double progress) {

                }

                @Override
                public void onFaceTemplateExtracted(long id, FBFace extractedFace) {
                    face = extractedFace;
                    latch.countDown();
                }

                @Override
                public void onFaceTemplateExtractionFailed(long id, Exception e) {
                    exception = e;
                    latch.countDown();
                }
            });
            // await returns false when 30 seconds pass with no callback, which becomes a timeout
            // exception.
            boolean countedDown = latch.await(30L, TimeUnit.SECONDS);
            if (!countedDown) {
                throw new Exception("Operation timed out");
            }
        } else {
            throw new Exception("Face not suitable for recognition");
        }
        String result = null;
        if (face != null) {
            result = FaceAuthentication.get64BaseEncodedTemplateForFace(face);
        } else if (exception != null) {
            throw new Exception(exception);
        }
        // Reached when encoding returns null, or when the callback supplied a null face and no
        // exception.
        if (result == null) {
            throw new Exception();
        }
        return result;
    }
    @Override
    protected Object loadData() throws Exception {
        return extractTemplate();
    }
}
