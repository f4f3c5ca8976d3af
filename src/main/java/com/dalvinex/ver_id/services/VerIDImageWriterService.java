/*
 * Writes a Ver-ID image as a new JPEG file in the application's cache directory and returns a file
 * URI to it. YUV frames are compressed to JPEG, decoded to a Bitmap, rotated according to their
 * EXIF orientation and then compressed again. Bitmaps are compressed directly, and JPEG data is
 * copied byte for byte. Any other data type removes the file and throws.
 */
package com.dalvinex.ver_id.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;

import com.dalvinex.ver_id.VerIDImage;
import com.dalvinex.ver_id.util.ImageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * An image writer service that writes images to local app cache
 */
public class VerIDImageWriterService implements IImageWriterService {

    /**
     * Only the cache directory is kept, and it is taken from the application context, so the
     * passed Context itself is not stored.
     */
    private File cacheDir;

    public VerIDImageWriterService(Context context) {
        cacheDir = context.getApplicationContext().getCacheDir();
    }

    @Override
    public Uri writeImage(VerIDImage image) throws Exception {
        // createTempFile makes an empty, uniquely named file immediately, so repeated writes never
        // collide; this is why the failure paths must delete it.
        File imageFile = File.createTempFile("image_", ".jpg", cacheDir);
        if (image.getDataType() == VerIDImage.DataType.YUV) {
            YuvImage yuvImage = image.getYuvImage();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The crop rectangle spans the whole frame, and quality 95 out of 100 is used for both
            // JPEG encodings in this method.
            image.getYuvImage().compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 95, bos);
            byte[] bytes = bos.toByteArray();
            bos.close();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // The rotation is applied to the pixels because Bitmap.compress writes no EXIF
            // orientation tag, so the orientation would otherwise be lost. An identity matrix
            // skips the bitmap copy.
            Matrix rotateMatrix = ImageUtil.getMatrixFromExifOrientation(image.getExifOrientation());
            if (!rotateMatrix.isIdentity()) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, false);
            }
            FileOutputStream fos = new FileOutputStream(imageFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            } finally {
                fos.close();
            }
        } else if (image.getDataType() == VerIDImage.DataType.BITMAP){
            FileOutputStream fos = new FileOutputStream(imageFile);
            try {
                image.getBitmap().compress(Bitmap.CompressFormat.JPEG, 95, fos);
            } finally {
                fos.close();
            }
        } else if (image.getDataType() == VerIDImage.DataType.JPEG) {
            FileOutputStream fos = new FileOutputStream(imageFile);
            ByteArrayInputStream bis = new ByteArrayInputStream(image.getJpegData());
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            try {
                // read returns -1 at the end of the data, which ends the loop. For example, 2500
                // bytes are written as chunks of 1024, 1024 and 452.
                while ((bytesRead = bis.read(buffer, 0, buffer.length)) > 0) {
                    fos.write(buffer, 0, bytesRead);
                }
            } catch (Exception e) {
                // The partial file is deleted even if close throws, and the original exception is
                // then rethrown to the caller.
                try {
                    fos.close();
                } finally {
                    imageFile.delete();
                }
                throw e;
            }
            fos.close();
            bis.close();
        } else {
            imageFile.delete();
            throw new Exception("Unable to write Ver-ID image of type "+image.getDataType().name());
        }
        return Uri.fromFile(imageFile);
    }
}
