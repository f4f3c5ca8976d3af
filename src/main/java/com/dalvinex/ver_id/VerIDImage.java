/*
 * Holds an image in one of four forms: a YUV frame, JPEG bytes, a grayscale buffer or raw bitmap
 * pixels, with DataType recording which. It converts on demand to what callers need: grayscale for
 * detection, a Bitmap for display, and plain or orientation-corrected dimensions. writeToStream
 * and the InputStream constructor share a binary format made of a 24-byte header followed by the
 * payload, and copy round-trips through that format. Each form fills only the fields it needs, so
 * getters either return null, read the YUV image or decode lazily, depending on the type.
 */
package com.dalvinex.ver_id;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.support.annotation.NonNull;

import com.dalvinex.shared.Size;
import com.dalvinex.ver_id.util.ImageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VerIDImage {

    /**
     * Ordinals are written to the stream header and read back by index, so reordering or inserting
     * constants changes how previously written images decode.
     */
    public enum DataType {
        YUV,
        JPEG,
        GRAYSCALE,
        BITMAP
    }

    private final DataType dataType;
    private byte[] data;
    /**
     * Boxed so null can mean unknown: for JPEG these stay null until getWidth or getHeight decodes
     * the bounds, and for YUV they stay null because yuvImage holds the size.
     */
    private Integer width;
    private Integer height;
    private Bitmap.Config bitmapConfig;
    private YuvImage yuvImage;
    /**
     * Null for grayscale and bitmap images, in which case the header records 0.
     */
    private Integer exifOrientation;

    public VerIDImage(@NonNull YuvImage yuvImage, int exifOrientation) {
        dataType = DataType.YUV;
        this.yuvImage = yuvImage;
        this.exifOrientation = exifOrientation;
    }

    public VerIDImage(@NonNull byte[] jpegData, int exifOrientation) {
        dataType = DataType.JPEG;
        data = jpegData;
        this.exifOrientation = exifOrientation;
    }

    public VerIDImage(@NonNull byte[] grayscaleData, int width, int height) {
        dataType = DataType.GRAYSCALE;
        data = grayscaleData;
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the raw pixels in native byte order, matching the copyPixelsFromBuffer call in
     * getBitmap; an ARGB_8888 bitmap of 100 by 50 takes 20000 bytes.
     */
    public VerIDImage(@NonNull Bitmap bitmap) {
        dataType = DataType.BITMAP;
        data = new byte[bitmap.getByteCount()];
        bitmapConfig = bitmap.getConfig();
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(byteBuffer);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    /**
     * Reads the 24-byte header written by getHeader, then treats every remaining byte in the
     * stream as the payload. A short header throws IOException, and any version other than 1 is
     * rejected.
     */
    public VerIDImage(InputStream inputStream) throws Exception {
        ByteBuffer headerByteBuffer = ByteBuffer.allocate(6 * Integer.BYTES);
        byte[] header = new byte[6 * Integer.BYTES];
        if (inputStream.read(header, 0, header.length) != header.length) {
            throw new IOException();
        }
        headerByteBuffer.put(header);
        int fileVersion = headerByteBuffer.getInt(0 * Integer.BYTES);
        if (fileVersion != 1) {
            throw new Exception("Unsupported file version");
        }
        // An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
        dataType = DataType.values()[headerByteBuffer.getInt(1 * Integer.BYTES)];
        int exifOrientation = headerByteBuffer.getInt( 2 * Integer.BYTES);
        int width = headerByteBuffer.getInt(3 * Integer.BYTES);
        int height = headerByteBuffer.getInt(4 * Integer.BYTES);
        // For BITMAP this slot carries the Bitmap.Config ordinal rather than a YUV format.
        int yuvFormat = headerByteBuffer.getInt(5 * Integer.BYTES);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0) {
            outputStream.write(buffer, 0, bytesRead);
        }
        switch (dataType) {
            case BITMAP:
                this.width = width;
                this.height = height;
                bitmapConfig = Bitmap.Config.values()[yuvFormat];
                data = outputStream.toByteArray();
                break;
            case JPEG:
                this.exifOrientation = exifOrientation;
                data = outputStream.toByteArray();
                break;
            case YUV:
                // Null strides make YuvImage assume unpadded rows and derive row sizes from the
                // format and width.
                yuvImage = new YuvImage(outputStream.toByteArray(), yuvFormat, width, height, null);
                this.exifOrientation = exifOrientation;
                break;
            case GRAYSCALE:
                this.width = width;
                this.height = height;
                data = outputStream.toByteArray();
                break;
        }
        outputStream.close();
    }

    @NonNull
    private byte[] getHeader() {
        // 24 bytes in this order: version, data type ordinal, EXIF orientation, width, height, YUV
        // format (the bitmap config ordinal for BITMAP).
        ByteBuffer byteBuffer = ByteBuffer.allocate(1 * 4 + 5 * 4);
        byteBuffer.putInt(1); // File version
        byteBuffer.putInt(4, dataType.ordinal()); // Data type
        if (exifOrientation != null) {
            byteBuffer.putInt( 8, exifOrientation);
        } else {
            byteBuffer.putInt( 8, 0);
        }
        // Sizes come from the fields when known, otherwise from the YUV image; a JPEG whose size
        // was never queried is written as 0 by 0, which the reader ignores for JPEG anyway.
        if (width != null && height != null) {
            byteBuffer.putInt( 12, width);
            byteBuffer.putInt( 16, height);
        } else if (yuvImage != null) {
            byteBuffer.putInt( 12, yuvImage.getWidth());
            byteBuffer.putInt( 16, yuvImage.getHeight());
        } else {
            byteBuffer.putInt( 12, 0);
            byteBuffer.putInt( 16, 0);
        }
        if (yuvImage != null) {
            byteBuffer.putInt( 20, yuvImage.getYuvFormat());
        } else {
            byteBuffer.putInt( 20, bitmapConfig != null ? bitmapConfig.ordinal() : 0);
        }
        return byteBuffer.array();
    }

    /**
     * Deep-copies by serializing to memory and parsing the bytes back, so the copy gets its own
     * arrays; for JPEG the cached width and height are not carried over and are decoded again on
     * demand.
     */
    public VerIDImage copy() throws Exception {
        ByteArrayOutputStream copyOutputStream = new ByteArrayOutputStream();
        writeToStream(copyOutputStream);
        byte[] jpegData = copyOutputStream.toByteArray();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(jpegData);
        return new VerIDImage(inputStream);
    }

    /**
     * Get bitmap data for display
     * @return A bitmap representation of the image
     */
    public Bitmap getBitmap() {
        Bitmap bitmap;
        // JPEG is handled by the final branch; YUV and JPEG pass their orientation to the
        // converter, while grayscale and bitmap data are used as stored.
        if (dataType == DataType.YUV) {
            bitmap = VerID.shared.getPlatformUtils().yuvToRgb(yuvImage, exifOrientation);
        } else if (dataType == DataType.GRAYSCALE) {
            bitmap = VerID.shared.getPlatformUtils().grayscaleToBitmap(data, width, height);
        } else if (dataType == DataType.BITMAP) {
            bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            byteBuffer.order(ByteOrder.nativeOrder());
            bitmap.copyPixelsFromBuffer(byteBuffer);
        } else {
            bitmap = VerID.shared.getPlatformUtils().jpegToBitmap(data, exifOrientation);
        }
        return bitmap;
    }

    public Size getCorrectedSize() {
        Size size;
        // Grayscale and bitmap data carry no orientation, and orientation 1 needs no change.
        // Otherwise the bounds are mapped through the EXIF matrix and the rounded result's size is
        // used, so 640 by 480 under a quarter-turn matrix yields 480 by 640.
        if (dataType == DataType.GRAYSCALE || dataType == DataType.BITMAP || exifOrientation == 1) {
            size = new Size(getWidth(), getHeight());
        } else {
            RectF rectF = new RectF(0, 0, getWidth(), getHeight());
            ImageUtil.getMatrixFromExifOrientation(exifOrientation).mapRect(rectF);
            Rect rect = new Rect();
            rectF.round(rect);
            size = new Size(rect.width(), rect.height());
        }
        return size;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Integer getExifOrientation() {
        return exifOrientation;
    }

    public byte[] getGrayscaleData() {
        // Bitmap pixels are converted on every call, so callers that need the result repeatedly
        // should keep it; YUV and JPEG images return null.
        return dataType == DataType.GRAYSCALE ? data : dataType == DataType.BITMAP ? VerID.shared.getPlatformUtils().argbToGrayscale(data, width, height) : null;
    }

    public int getHeight() {
        if (dataType == DataType.GRAYSCALE || dataType == DataType.BITMAP) {
            return height;
        } else if (dataType == DataType.YUV) {
            return yuvImage.getHeight();
        } else if (height == null) {
            // For JPEG only the header is decoded, and both dimensions are cached so that later
            // calls to either getter skip decoding.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            width = options.outWidth;
            height = options.outHeight;
        }
        return height;
    }

    public byte[] getJpegData() {
        return dataType == DataType.JPEG ? data : null;
    }

    public int getWidth() {
        if (dataType == DataType.GRAYSCALE || dataType == DataType.BITMAP) {
            return width;
        } else if (dataType == DataType.YUV) {
            return yuvImage.getWidth();
        } else if (width == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            width = options.outWidth;
            height = options.outHeight;
        }
        return width;
    }

    public YuvImage getYuvImage() {
        return yuvImage;
    }

    public void writeToStream(OutputStream stream) throws IOException {
        byte[] header = getHeader();
        stream.write(header);
        // YUV payload comes from the YuvImage and every other type writes data unchanged, matching
        // what the stream constructor reads back. The given stream is neither flushed nor closed;
        // the caller owns it.
        InputStream inputStream = dataType == DataType.YUV ? new ByteArrayInputStream(yuvImage.getYuvData()) : new ByteArrayInputStream(data);
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0) {
            stream.write(buffer, 0, bytesRead);
        }
    }
}
