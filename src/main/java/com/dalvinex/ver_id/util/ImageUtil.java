package com.dalvinex.ver_id.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.media.ExifInterface;
import android.util.Log;
import android.util.TypedValue;

import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.shared.Size;
import com.dalvinex.ver_id.model.VerIDFace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image utility methods
 */
public class ImageUtil {

    /**
     * Convert a length from device independent pixels to pixels
     * @param context Context
     * @param dp Length in device independent pixels
     * @return Length in pixels
     */
    public static int convertDpToPx(Context context, int dp)
    {
        // applyDimension scales by the display density and the cast truncates, so 10 dp at density
        // 2.625 gives 26.25 and returns 26.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Calculate image dimensions
     * @param imagePath Path of the image
     * @return Point representing the images width (x) and height (y)
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public static Point getImageDimensions(String imagePath) {
        Point imageSize = null;
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds only the size fields are filled, no pixel memory is allocated
        // and decodeFile returns null.
        bmpOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmpOptions);
        // The size fields stay at -1 when the file cannot be decoded, so a missing or unreadable
        // image returns null.
        if (bmpOptions.outWidth > -1 && bmpOptions.outHeight > -1) {

            // Read EXIF
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(imagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            // The four orientations involving a quarter turn swap stored width and height, so the
            // result is the displayed size; a 4000x3000 file tagged ROTATE_90 returns (3000,
            // 4000).
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    imageSize = new Point(bmpOptions.outHeight, bmpOptions.outWidth);
                    break;
                default:
                    imageSize = new Point(bmpOptions.outWidth, bmpOptions.outHeight);
            }
        }
        return imageSize;
    }

    /**
     * Crop a bitmap to a face
     * @param bitmap Bitmap to crop
     * @param face Face to which to crop the bitmap
     * @param margin Margin around the face bounds
     * @return Cropped bitmap
     */
    public static Bitmap cropBitmapToFace(Bitmap bitmap, FBFace face, float margin) {
        FBFace.DimensionF faceBounds = face.getBoundingBox();
        PointF faceCentre = face.getCenterOfFace();
        // The frame is rebuilt around the face centre, not taken from the box position, so it is
        // centred on getCenterOfFace.
        RectF frame = new RectF(faceCentre.x - faceBounds.width / 2f, faceCentre.y - faceBounds.height / 2f, faceCentre.x + faceBounds.width / 2f, faceCentre.y + faceBounds.height / 2f);
        // The margin is a fraction of the face width, applied to all four sides; margin 0.1 on a
        // 200 px wide face grows every side by 20 px.
        float d = frame.width() * margin;
        // A negative inset expands the rectangle.
        frame.inset(0 - d, 0 - d);
        Rect roundedFrame = new Rect();
        frame.round(roundedFrame);
        // Clamping to the bitmap keeps createBitmap from throwing when the expanded frame passes
        // an edge; the crop is then no longer centred on the face.
        roundedFrame.left = Math.max(0, roundedFrame.left);
        roundedFrame.top = Math.max(0, roundedFrame.top);
        roundedFrame.right = Math.min(roundedFrame.right, bitmap.getWidth());
        roundedFrame.bottom = Math.min(roundedFrame.bottom, bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, roundedFrame.left, roundedFrame.top, roundedFrame.width(), roundedFrame.height());
    }

    /**
     * Crop a bitmap to a face
     * @param bitmap Bitmap to crop
     * @param face Face to which to crop
     * @return Cropped bitmap
     */
    public static Bitmap cropBitmapToFace(Bitmap bitmap, VerIDFace face) {
        Rect bounds = new Rect();
        face.getBounds().round(bounds);
        // Same clamping as above; bounds outside the bitmap are cut to its edges.
        bounds.left = Math.max(0, bounds.left);
        bounds.top = Math.max(0, bounds.top);
        bounds.right = Math.min(bounds.right, bitmap.getWidth());
        bounds.bottom = Math.min(bounds.bottom, bitmap.getHeight());
        // Logs, in order, the top gap, crop width, left gap, right gap, crop height and bottom
        // gap.
        Log.d("ImageUtil", String.format("+--------------------+\n" +
                "|        %04d        |\n" +
                "|      +------+      |\n" +
                "|      | %04d |      |\n" +
                "| %04d |  x   | %04d |\n" +
                "|      | %04d |      |\n" +
                "|      +------+      |\n" +
                "|        %04d        |\n" +
                "+--------------------+", bounds.top, bounds.width(), bounds.left, bitmap.getWidth() - bounds.right, bounds.height(), bitmap.getHeight() - bounds.bottom));
        return Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    /**
     * Calculate the matrix required to transform the image acquired from a camera to a display orientation.
     * @param exifOrientation EXIF orientation
     * @return Transformation matrix for transforming the image acquired from a camera to display orientation.
     */
    public static Matrix getMatrixFromExifOrientation(int exifOrientation) {
        Matrix m = new Matrix();
        // NORMAL and any unknown value fall through to the identity matrix.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // On a fresh identity matrix postScale has the same effect as setScale.
                m.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // The rotation is applied first and the mirror after it; swapping the order would
                // give the other diagonal flip.
                m.setRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // TRANSVERSE differs from TRANSPOSE only in the direction of the quarter turn.
                m.setRotate(-90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.setRotate(-90);
                break;
            default:
                break;
        }
        return m;
    }

    /**
     * Convert image data to bitmap
     * @param data Image data
     * @param imageFormat Format of the YUV image data
     * @param size Image size
     * @param exifOrientation EXIF orientation in which the image data comes from the camera
     * @return Bitmap
     */
    public static Bitmap imageDataToBitmap(byte[] data, int imageFormat, Point size, int exifOrientation) {
        // data must hold a size.x by size.y frame in imageFormat; YuvImage accepts only NV21 and
        // YUY2.
        YuvImage yuvImage = new YuvImage(data, imageFormat, size.x, size.y, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap bitmap = null;
        // YuvImage can only be compressed, so the frame goes through JPEG at quality 90 before
        // decoding; null is returned if compression fails.
        if (yuvImage.compressToJpeg(new Rect(0, 0, size.x, size.y), 90, out))
        {
            byte[] imageBytes = out.toByteArray();
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            Matrix transform = ImageUtil.getMatrixFromExifOrientation(exifOrientation);
            // A new bitmap is made only when a rotation or flip is needed; quarter turns swap the
            // output width and height.
            if (!transform.isIdentity()) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, true);
            }
        }
        return bitmap;
    }

    /**
     * Scale and crop the bitmap of a face to fill the provided size
     * @param bitmap Bitmap to scale and crop
     * @param face Face for which to crop the bitmap
     * @param size Size to fill
     * @param lateralInversion Whether or not to laterally invert the resulting image
     * @return Scaled up and cropped bitmap of the face
     */
    public static Bitmap cropBitmapToFaceFillingSize(Bitmap bitmap, VerIDFace face, Size size, boolean lateralInversion) {
        Bitmap croppedBitmap = cropBitmapToFace(bitmap, face);
        // The larger ratio is chosen so the scaled face covers the whole size; a 100x200 crop for
        // a 300x300 size uses factor 3 and becomes 300x600.
        float widthRatio = (float)size.width / croppedBitmap.getWidth();
        float heightRatio = (float)size.height / croppedBitmap.getHeight();
        float factor;
        if (size.width / (float)size.height > croppedBitmap.getWidth() / (float)croppedBitmap.getHeight()) {
            factor = widthRatio;
        } else {
            factor = heightRatio;
        }
        // The int cast truncates, so a dimension can fall one pixel short of the target.
        Size scaledSize = new Size((int)(croppedBitmap.getWidth() * factor), (int)(croppedBitmap.getHeight() * factor));
        croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, scaledSize.width, scaledSize.height, true);
        if (lateralInversion) {
            Matrix matrix = new Matrix();
            // Mirroring about the centre keeps the image in place; filtering is off because pixels
            // map one to one.
            matrix.setScale(-1, 1, croppedBitmap.getWidth() / 2f, croppedBitmap.getHeight() / 2f);
            croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), matrix, false);
        }
        return croppedBitmap;
    }

    /**
     * Centre an image on a point
     * @param sourceImage Source image
     * @param pointToCentreOn Point on which to centre the image
     * @return The largest subimage of the source image centred on the point
     */
    @WorkerThread
    public static Bitmap centreImageOnPoint(@NonNull Bitmap sourceImage, @NonNull PointF pointToCentreOn) {
        Size size = new Size(sourceImage.getWidth(), sourceImage.getHeight());
        Rect rect = cropRectToCentreOnPoint(size, pointToCentreOn);
        return Bitmap.createBitmap(sourceImage, rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Calculate the largest rectangle centred on the given point that can fit in the image of the given size
     * @param size Size of the image
     * @param point Point on which to centre the image
     * @return The largest rectangle in the image of the given size that is centred on the given point
     */
    public static Rect cropRectToCentreOnPoint(Size size, PointF point) {
        // Calculate the minimum distance to an edge
        int minXDistance = Math.min((int) point.x, size.width - (int) point.x);
        // Each half-extent is the distance to the nearer edge on that axis; width 100 with x 30
        // gives 30, so the rect spans 0 to 60. A point on an edge yields zero width, which
        // createBitmap rejects.
        int minYDistance = Math.min((int) point.y, size.height - (int) point.y);
        // Calculate the source rect
        return new Rect((int)point.x - minXDistance, (int)point.y - minYDistance, (int)point.x + minXDistance, (int)point.y + minYDistance);
    }

    /**
     * Get the exif orientation of an image
     * @param context Android application context
     * @param imageUri Uri of an image
     * @return Exif orientation
     * @throws IOException
     */
    public static int getExifOrientation(Context context, Uri imageUri) throws IOException {
        InputStream inputStream = null;
        File imageFile = null;
        ExifInterface exif;
        try {
            // From API 24 the EXIF data is read straight from the content stream; older versions read
            // file URIs by path and copy any other URI to a temporary file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                inputStream = context.getContentResolver().openInputStream(imageUri);
                exif = new ExifInterface(inputStream);
            } else if (imageUri.getScheme().startsWith("file")) {
                File file = new File(imageUri.getPath());
                if (file.exists()) {
                    exif = new ExifInterface(file.getPath());
                } else {
                    // A missing local file is reported here rather than by ExifInterface.
                    throw new FileNotFoundException();
                }
            } else {
                inputStream = context.getContentResolver().openInputStream(imageUri);
                imageFile = File.createTempFile("exif", "image");
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                try {
                    byte[] buf = new byte[4096];
                    int read;
                    // Copies in 4 KB chunks until the stream reports no more data.
                    while ((read = inputStream.read(buf, 0, buf.length)) > 0) {
                        fileOutputStream.write(buf, 0, read);
                    }
                } finally {
                    fileOutputStream.close();
                }
                exif = new ExifInterface(imageFile.getPath());
            }
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } finally {
            // The stream opened here is closed and the temporary copy deleted when the method
            // finishes, whether or not the tag was read.
            if (imageFile != null) {
                imageFile.delete();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Get the exif orientation of an image
     * @param inputStream Input stream of an image
     * @return Exif orientation
     * @throws IOException
     */
    public static int getExifOrientation(InputStream inputStream) throws IOException {
        // The caller's stream is consumed but not closed; the caller still owns it.
        File imageFile = null;
        ExifInterface exif;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                exif = new ExifInterface(inputStream);
            } else {
                imageFile = File.createTempFile("exif", "image");
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                try {
                    byte[] buf = new byte[4096];
                    int read;
                    while ((read = inputStream.read(buf, 0, buf.length)) > 0) {
                        fileOutputStream.write(buf, 0, read);
                    }
                } finally {
                    fileOutputStream.close();
                }
                exif = new ExifInterface(imageFile.getPath());
            }
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } finally {
            if (imageFile != null) {
                imageFile.delete();
            }
        }
    }
}
