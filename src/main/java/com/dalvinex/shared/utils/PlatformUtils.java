/*
 * Wraps one RenderScript context and a set of optional compute scripts to convert image data
 * between YUV, JPEG, Bitmap, packed four-byte pixels and one-byte-per-pixel grayscale, applying
 * EXIF orientations (mirrors and quarter turns) along the way, plus static helpers for orientation
 * lookup, recursive deletion and a self-contained sharpen filter. The constructor decides which
 * scripts exist, and each instance method checks its script field first, returning null or its
 * input unchanged when that script was not requested. Each conversion builds Allocations, sets the
 * script's globals (inImage, inWidth, inHeight or colour channels) and then launches a kernel over
 * the output, so those globals are shared state between methods and must be set right before each
 * launch. writeYuvImage and readYuvImage are the two halves of a header-plus-payload file format
 * that stores a YuvImage with its orientation, and destroy releases the context once the instance
 * is no longer needed.
 */
package com.dalvinex.shared.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Looper;
import android.support.media.ExifInterface;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.support.v8.renderscript.ScriptIntrinsicConvolve3x3;
import android.support.v8.renderscript.ScriptIntrinsicYuvToRGB;
import android.support.v8.renderscript.Type;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.dalvinex.shared.ScriptC_bitmap_to_argb;
import com.dalvinex.shared.ScriptC_grayscale;
import com.dalvinex.shared.ScriptC_multiply;
import com.dalvinex.shared.ScriptC_rotate;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

public class PlatformUtils {
    private static final String TAG = "PlatformUtils";
    /**
     * Single context shared by every script field and by all instance conversions; only destroy()
     * releases it.
     */
    private final RenderScript renderScript;
    /**
     * Each script field is either built in the constructor or left null when its ScriptSettings
     * flag is absent, and the methods test these fields for null before use.
     */
    private final ScriptC_bitmap_to_argb scriptBitmapToArgb;
    private final ScriptIntrinsicYuvToRGB scriptIntrinsicYuvToRGB;
    private final ScriptC_rotate rotateScript;
    private final ScriptC_grayscale scriptGrayscale;
    private final ScriptIntrinsicBlur scriptBlur;
    private final ScriptC_multiply scriptMultiply;

    /**
     * Flags selecting which scripts the constructor builds; any flag left out turns the matching
     * conversions into null or pass-through results.
     */
    public enum ScriptSettings {
        YUV_TO_RGB,
        BITMAP_TO_ARGB,
        ROTATE,
        GRAYSCALE,
        BLUR,
        MULTIPLY
    }

    /**
     * Builds every script, since the set passed on contains all ScriptSettings values.
     */
    public PlatformUtils(Context context) {
        this(context, EnumSet.allOf(ScriptSettings.class));
    }

    /**
     * Creates the RenderScript context first because every script is constructed against it. A
     * flag missing from settings leaves its field null, which later makes the matching methods
     * return null or their input. The YUV_TO_RGB and BLUR intrinsics are created for the U8_4
     * element, four bytes per pixel.
     */
    public PlatformUtils(Context context, EnumSet<ScriptSettings> settings) {
        this.renderScript = RenderScript.create(context);
        if (settings.contains(ScriptSettings.BITMAP_TO_ARGB)) {
            this.scriptBitmapToArgb = new ScriptC_bitmap_to_argb(this.renderScript);
        } else {
            this.scriptBitmapToArgb = null;
        }
        if (settings.contains(ScriptSettings.YUV_TO_RGB)) {
            this.scriptIntrinsicYuvToRGB = ScriptIntrinsicYuvToRGB.create(this.renderScript, Element.U8_4(this.renderScript));
        } else {
            this.scriptIntrinsicYuvToRGB = null;
        }
        if (settings.contains(ScriptSettings.ROTATE)) {
            this.rotateScript = new ScriptC_rotate(this.renderScript);
        } else {
            this.rotateScript = null;
        }
        if (settings.contains(ScriptSettings.GRAYSCALE)) {
            this.scriptGrayscale = new ScriptC_grayscale(this.renderScript);
        } else {
            this.scriptGrayscale = null;
        }
        if (settings.contains(ScriptSettings.BLUR)) {
            this.scriptBlur = ScriptIntrinsicBlur.create(this.renderScript, Element.U8_4(this.renderScript));
        } else {
            this.scriptBlur = null;
        }
        if (settings.contains(ScriptSettings.MULTIPLY)) {
            this.scriptMultiply = new ScriptC_multiply(this.renderScript);
        } else {
            this.scriptMultiply = null;
        }
    }

    /**
     * Deletes a file, or a directory after first deleting everything inside it depth-first,
     * because File.delete does not remove a non-empty directory. A null argument does nothing, the
     * boolean from delete is ignored, and any exception is printed and swallowed, so the caller
     * gets no signal about a partial deletion.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null) {
            try {
                if (fileOrDirectory.isDirectory()) {
                    File[] listFiles = fileOrDirectory.listFiles();
                    for (File child : listFiles) {
                        deleteRecursive(child);
                    }
                }
                fileOrDirectory.delete();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Reads the EXIF orientation tag and turns it into degrees: 90, 180 or 270 for the plain
     * rotations, 0 otherwise. The mirrored orientations (2, 4, 5 and 7) and a missing tag both
     * give 0, and below API 24 the stream is not read at all and 0 is returned.
     */
    public static int getEXIFOrientation(Context context, InputStream imageStream) throws IOException {
        if (Build.VERSION.SDK_INT >= 24) {
            ExifInterface exifInterface = new ExifInterface(imageStream);
            int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        }
        return 0;
    }

    /**
     * Maps an EXIF orientation value onto a rotation, a mirror or both; 1 and any value outside
     * 2..8 leave the new Matrix as the identity.
     */
    public static Matrix getMatrixFromExifOrientation(int exifOrientation) {
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180.0f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // On the fresh identity matrix postScale gives the same result as setScale would:
                // a vertical mirror.
                matrix.postScale(1.0f, -1.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose is a 90 degree rotation followed by a horizontal mirror; transverse
                // below uses -90 degrees with the same mirror.
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90.0f);
                break;
        }
        return matrix;
    }

    /**
     * Converts the default display's Surface.ROTATION_* constant into degrees, e.g. ROTATION_270
     * gives 270; an unexpected value keeps the initial 0.
     */
    public static int getScreenRotationAngle(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotationAngleDegrees = 0;
        int rotation = windowManager.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                rotationAngleDegrees = 0;
                break;
            case Surface.ROTATION_90:
                rotationAngleDegrees = 90;
                break;
            case Surface.ROTATION_180:
                rotationAngleDegrees = 180;
                break;
            case Surface.ROTATION_270:
                rotationAngleDegrees = 270;
                break;
        }
        return rotationAngleDegrees;
    }

    /**
     * True only when the calling thread is the thread that owns the main Looper.
     */
    public static boolean isExecutingOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Logs the milliseconds elapsed since t1 and returns a fresh timestamp, so calls can be
     * chained to time successive steps: with t1 = 1000 and a clock at 1250 it logs "250 ms to ..."
     * and returns about 1250.
     */
    private static long logTime(long t1, String message) {
        long t2 = System.currentTimeMillis();
        long dt = t2 - t1;
        Log.d(TAG, String.format("%d ms to %s", Long.valueOf(dt), message));
        return System.currentTimeMillis();
    }

    /**
     * Creates and destroys its own RenderScript context on every call, so it needs no instance but
     * pays the setup cost each time. The 3x3 kernel has 9 at the centre and -1 around it; the
     * weights sum to 1, so flat regions keep their value while differences from neighbours are
     * amplified, e.g. a pixel of 100 among eight neighbours of 90 becomes 9*100 - 8*90 = 180.
     */
    public static Bitmap sharpen(Context context, Bitmap bitmapImage) {
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicConvolve3x3 theIntrinsic = ScriptIntrinsicConvolve3x3.create(rs, Element.U8_4(rs));
        Bitmap blurredBitmap = Bitmap.createBitmap(bitmapImage.getWidth(), bitmapImage.getHeight(), bitmapImage.getConfig());
        // Usage 129 is USAGE_SCRIPT (1) combined with USAGE_SHARED (128).
        Allocation tmpIn = Allocation.createFromBitmap(rs, bitmapImage, Allocation.MipmapControl.MIPMAP_NONE, 129);
        Allocation tmpOut = Allocation.createFromBitmap(rs, blurredBitmap, Allocation.MipmapControl.MIPMAP_NONE, 129);
        theIntrinsic.setCoefficients(new float[]{-1.0f, -1.0f, -1.0f, -1.0f, 9.0f, -1.0f, -1.0f, -1.0f, -1.0f});
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(blurredBitmap);
        // The context is destroyed only after the result has been copied into the returned bitmap.
        rs.destroy();
        return blurredBitmap;
    }

    /**
     * Uses radius 25, the largest radius ScriptIntrinsicBlur accepts.
     */
    public Bitmap applyBlurFilter(Bitmap bitmap) {
        return applyBlurFilter(bitmap, 25.0f);
    }

    /**
     * Gaussian-blurs into a new bitmap of the same width, height and config; radius must lie in
     * the range ScriptIntrinsicBlur supports, above 0 and at most 25. Without the BLUR script the
     * same bitmap object is returned, not a copy.
     */
    public Bitmap applyBlurFilter(Bitmap bitmap, float radius) {
        if (this.scriptBlur != null) {
            Allocation inAllocation = Allocation.createFromBitmap(this.renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
            Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Allocation outAllocation = Allocation.createFromBitmap(this.renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
            this.scriptBlur.setInput(inAllocation);
            this.scriptBlur.setRadius(radius);
            // The intrinsic writes the blurred pixels into outAllocation, which is then copied
            // into outBitmap as the result.
            this.scriptBlur.forEach(outAllocation);
            outAllocation.copyTo(outBitmap);
            return outBitmap;
        }
        return bitmap;
    }

    /**
     * Runs the multiply kernel with the colour's red, green and blue parts as script globals;
     * alpha is ignored. For 0xFF8040C0 the globals become r = 128, g = 64 and b = 192. Without the
     * MULTIPLY script the input bitmap is returned unchanged.
     */
    public Bitmap applyGrayscaleMultiply(Bitmap bitmap, int color) {
        if (this.scriptMultiply != null) {
            Allocation inAllocation = Allocation.createFromBitmap(this.renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
            Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Allocation outAllocation = Allocation.createFromBitmap(this.renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
            this.scriptMultiply.set_r((short) Color.red(color));
            this.scriptMultiply.set_g((short) Color.green(color));
            this.scriptMultiply.set_b((short) Color.blue(color));
            this.scriptMultiply.forEach_multiply_grayscale(inAllocation, outAllocation);
            outAllocation.copyTo(outBitmap);
            return outBitmap;
        }
        return bitmap;
    }

    /**
     * Expects argb to hold width * height * 4 bytes, one four-byte element per pixel row by row
     * (640x480 needs 1,228,800 bytes). The bytes are copied in, the kernel rewrites the allocation
     * in place, and the result is copied out to a new ARGB_8888 bitmap; null is returned without
     * the BITMAP_TO_ARGB script.
     */
    public Bitmap argbToBitmap(byte[] argb, int width, int height) {
        Bitmap bitmap = null;
        if (this.scriptBitmapToArgb != null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Allocation aOut = Allocation.createFromBitmap(this.renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
            aOut.copyFrom(argb);
            this.scriptBitmapToArgb.forEach_bitmap(aOut, aOut);
            aOut.copyTo(bitmap);
        }
        return bitmap;
    }

    /**
     * Turns four-byte pixels into one byte per pixel, so a 640x480 input of 1,228,800 bytes gives
     * 307,200 bytes. The kernel is launched over the U8 output and reads the source through the
     * inImage, inWidth and inHeight globals, which is why those are set before the launch. Returns
     * null without the GRAYSCALE script.
     */
    public byte[] argbToGrayscale(byte[] argb, int imageWidth, int imageHeight) {
        if (this.scriptGrayscale != null) {
            Type.Builder builder = new Type.Builder(this.renderScript, Element.U8_4(this.renderScript)).setX(imageWidth).setY(imageHeight);
            Allocation aIn = Allocation.createTyped(this.renderScript, builder.create(), Allocation.MipmapControl.MIPMAP_NONE, 1);
            aIn.copyFrom(argb);
            Type.Builder builder2 = new Type.Builder(this.renderScript, Element.U8(this.renderScript)).setX(imageWidth).setY(imageHeight);
            Allocation aOut = Allocation.createTyped(this.renderScript, builder2.create(), Allocation.MipmapControl.MIPMAP_NONE, 1);
            this.scriptGrayscale.set_inImage(aIn);
            this.scriptGrayscale.set_inWidth(imageWidth);
            this.scriptGrayscale.set_inHeight(imageHeight);
            this.scriptGrayscale.forEach_grayscale(aOut, aOut);
            // One byte per pixel, so this buffer is a quarter of the input's size and matches aOut
            // exactly.
            byte[] byteArray = new byte[imageWidth * imageHeight];
            aOut.copyTo(byteArray);
            return byteArray;
        }
        return null;
    }

    /**
     * Orientation 1 is EXIF normal, so no reorientation is applied.
     */
    public byte[] bitmapToArgb(Bitmap bitmap) {
        return bitmapToArgb(bitmap, 1);
    }

    /**
     * Runs the argb kernel in place on the bitmap's allocation, then either copies that straight
     * out (orientation 1) or runs the rotate kernel for the EXIF orientation into a second
     * allocation. Orientations 5 to 8 swap width and height, so a 640x480 bitmap with orientation
     * 6 comes out 480x640; the byte count, width * height * 4, is the same either way. Returns
     * null when BITMAP_TO_ARGB is missing, or when reorientation is needed and ROTATE is missing.
     */
    public byte[] bitmapToArgb(Bitmap bitmap, int orientation) {
        byte[] argb = null;
        if (this.scriptBitmapToArgb != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            byte[] argbBuffer = new byte[width * height * 4];
            Allocation aIn = Allocation.createFromBitmap(this.renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
            this.scriptBitmapToArgb.forEach_argb(aIn, aIn);
            if (orientation == 1) {
                aIn.copyTo(argbBuffer);
                argb = argbBuffer;
            } else if (this.rotateScript != null) {
                // Transpose (5), rotate 90 (6), transverse (7) and rotate 270 (8) all turn the
                // image on its side, hence the swapped dimensions.
                int outWidth = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? height : width;
                int outHeight = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? width : height;
                Bitmap outBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                Allocation allocationOut = Allocation.createFromBitmap(this.renderScript, outBitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
                // The rotate kernels iterate over the output and fetch source pixels from inImage,
                // so the source size and allocation must be set before the launch.
                this.rotateScript.set_inWidth(width);
                this.rotateScript.set_inHeight(height);
                this.rotateScript.set_inImage(aIn);
                switch (orientation) {
                    // Any orientation outside 2..8 falls to the identity copy.
                    default:
                        this.rotateScript.forEach_identity(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        this.rotateScript.forEach_flip_horizontal(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        this.rotateScript.forEach_rotate_180(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        this.rotateScript.forEach_flip_vertical(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        this.rotateScript.forEach_transpose(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        this.rotateScript.forEach_rotate_90(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        this.rotateScript.forEach_transverse(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        this.rotateScript.forEach_rotate_270(allocationOut, allocationOut);
                        break;
                }
                allocationOut.copyTo(argbBuffer);
                argb = argbBuffer;
            }
        }
        return argb;
    }

    /**
     * Produces one byte per pixel and applies the EXIF orientation in the same kernel launch,
     * sizing the output to the oriented dimensions: a 640x480 bitmap with orientation 8 gives a
     * 480x640 buffer of 307,200 bytes. inWidth and inHeight hold the source dimensions, which the
     * kernels use to index inImage. Orientation 1 and any value outside 2..8 take the plain
     * grayscale kernel. Returns null without the GRAYSCALE script.
     */
    public byte[] bitmapToGrayscale(Bitmap bitmap, int orientation) {
        if (this.scriptGrayscale != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int imageWidth = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? height : width;
            int imageHeight = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? width : height;
            Allocation aIn = Allocation.createFromBitmap(this.renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
            this.scriptGrayscale.set_inImage(aIn);
            this.scriptGrayscale.set_inWidth(width);
            this.scriptGrayscale.set_inHeight(height);
            Type.Builder builder = new Type.Builder(this.renderScript, Element.U8(this.renderScript)).setX(imageWidth).setY(imageHeight);
            Allocation aOut = Allocation.createTyped(this.renderScript, builder.create(), Allocation.MipmapControl.MIPMAP_NONE, 1);
            switch (orientation) {
                default:
                    this.scriptGrayscale.forEach_grayscale(aOut, aOut);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    this.scriptGrayscale.forEach_flip_horizontal(aOut, aOut);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    this.scriptGrayscale.forEach_rotate_180(aOut, aOut);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    this.scriptGrayscale.forEach_flip_vertical(aOut, aOut);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    this.scriptGrayscale.forEach_transpose(aOut, aOut);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    this.scriptGrayscale.forEach_rotate_90(aOut, aOut);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    this.scriptGrayscale.forEach_transverse(aOut, aOut);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    this.scriptGrayscale.forEach_rotate_270(aOut, aOut);
                    break;
            }
            // Source width * height equals the product of the swapped output dimensions, so this
            // buffer matches aOut.
            byte[] byteArray = new byte[bitmap.getWidth() * bitmap.getHeight()];
            aOut.copyTo(byteArray);
            return byteArray;
        }
        return null;
    }

    /**
     * Releases the RenderScript context that every script field was created against; the instance
     * is not meant to be used afterwards.
     */
    public void destroy() {
        this.renderScript.destroy();
    }

    /**
     * Expands one byte per pixel into a new ARGB_8888 bitmap of the same size without
     * reorientation; grayscale must hold width * height bytes. Returns null without the GRAYSCALE
     * script.
     */
    public Bitmap grayscaleToBitmap(byte[] grayscale, int width, int height) {
        Bitmap bitmap = null;
        if (this.scriptGrayscale != null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Type.Builder builder = new Type.Builder(this.renderScript, Element.U8(this.renderScript)).setX(width).setY(height);
            // Usage 1 | 128 is USAGE_SCRIPT plus USAGE_SHARED.
            Allocation aGrayscale = Allocation.createTyped(this.renderScript, builder.create(), Allocation.MipmapControl.MIPMAP_NONE, 1 | 128);
            aGrayscale.copyFrom(grayscale);
            Allocation aImage = Allocation.createFromBitmap(this.renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
            this.scriptGrayscale.set_inImage(aGrayscale);
            this.scriptGrayscale.forEach_bitmap(aImage, aImage);
            aImage.copyTo(bitmap);
        }
        return bitmap;
    }

    /**
     * Same expansion as the three-argument form but through the rotate script, so it needs ROTATE
     * rather than GRAYSCALE and returns null without it. The bitmap takes the oriented size, e.g.
     * 640x480 input with orientation 6 gives a 480x640 bitmap, while the grayscale allocation
     * keeps the source width and height that the kernels index into.
     */
    public Bitmap grayscaleToBitmap(byte[] grayscale, int width, int height, int orientation) {
        Bitmap bitmap = null;
        if (this.rotateScript != null) {
            int bitmapWidth = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? height : width;
            int bitmapHeight = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? width : height;
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Allocation allocationImage = Allocation.createFromBitmap(this.renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
            Type.Builder builder = new Type.Builder(this.renderScript, Element.U8(this.renderScript)).setX(width).setY(height);
            Allocation allocationInGrayscale = Allocation.createTyped(this.renderScript, builder.create(), Allocation.MipmapControl.MIPMAP_NONE, 1 | 128);
            // Copies exactly width * height bytes into the 2D allocation, so grayscale must be at
            // least that long.
            allocationInGrayscale.copy2DRangeFrom(0, 0, width, height, grayscale);
            this.rotateScript.set_inImage(allocationInGrayscale);
            this.rotateScript.set_inWidth(width);
            this.rotateScript.set_inHeight(height);
            switch (orientation) {
                default:
                    this.rotateScript.forEach_grayscale2argb_identity(allocationImage, allocationImage);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    this.rotateScript.forEach_grayscale2argb_flip_horizontal(allocationImage, allocationImage);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    this.rotateScript.forEach_grayscale2argb_rotate_180(allocationImage, allocationImage);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    this.rotateScript.forEach_grayscale2argb_flip_vertical(allocationImage, allocationImage);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    this.rotateScript.forEach_grayscale2argb_transpose(allocationImage, allocationImage);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    this.rotateScript.forEach_grayscale2argb_rotate_90(allocationImage, allocationImage);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    this.rotateScript.forEach_grayscale2argb_transverse(allocationImage, allocationImage);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    this.rotateScript.forEach_grayscale2argb_rotate_270(allocationImage, allocationImage);
                    break;
            }
            allocationImage.copyTo(bitmap);
        }
        return bitmap;
    }

    /**
     * Decodes the JPEG and, for any orientation other than 1, redraws it into a new ARGB_8888
     * bitmap with the matching rotate kernel. Orientation 1 returns the decoded bitmap as is; any
     * other orientation without the ROTATE script returns null.
     */
    public Bitmap jpegToBitmap(byte[] jpegData, int orientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Passing options lets the decoder record outWidth and outHeight, which become the
        // kernel's source size below.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        if (orientation != 1) {
            if (this.rotateScript != null) {
                Allocation allocationImage = Allocation.createFromBitmap(this.renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
                int width = options.outWidth;
                int height = options.outHeight;
                int bitmapWidth = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? height : width;
                int bitmapHeight = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? width : height;
                // From here bitmap refers to the oriented output; the decoded pixels are reached
                // only through allocationImage.
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                Allocation allocationOut = Allocation.createFromBitmap(this.renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
                this.rotateScript.set_inWidth(width);
                this.rotateScript.set_inHeight(height);
                this.rotateScript.set_inImage(allocationImage);
                switch (orientation) {
                    default:
                        this.rotateScript.forEach_identity(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        this.rotateScript.forEach_flip_horizontal(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        this.rotateScript.forEach_rotate_180(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        this.rotateScript.forEach_flip_vertical(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        this.rotateScript.forEach_transpose(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        this.rotateScript.forEach_rotate_90(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        this.rotateScript.forEach_transverse(allocationOut, allocationOut);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        this.rotateScript.forEach_rotate_270(allocationOut, allocationOut);
                        break;
                }
                allocationOut.copyTo(bitmap);
            } else {
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Expects the stream at the very start of a header written by writeYuvImage, with all four
     * ints big-endian, followed by the raw YUV bytes up to end of stream. A first read returning
     * fewer than 16 bytes throws IOException. The stream is read to its end but not closed here.
     */
    public YuvImage readYuvImage(InputStream inputStream) throws IOException {
        // 16-byte header: orientation, width, height, YUV format
        byte[] buffer = new byte[16];
        int count = inputStream.read(buffer, 0, buffer.length);
        if (count != buffer.length) {
            throw new IOException("Failed to read file header");
        }
        // ByteBuffer is big-endian by default, matching the putInt calls in writeYuvImage;
        // position 4 skips the orientation int, which readYuvImageOrientation reads instead.
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.position(4);
        int width = byteBuffer.getInt();
        int height = byteBuffer.getInt();
        int format = byteBuffer.getInt();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer2 = new byte[1024];
        // Copies the rest in 1024-byte chunks until read yields no bytes; everything after the
        // header becomes the YUV data.
        while (true) {
            int read = inputStream.read(buffer2, 0, buffer2.length);
            int count2 = read;
            if (read > 0) {
                byteArrayOutputStream.write(buffer2, 0, count2);
            } else {
                // Null strides let YuvImage derive the row strides from the width and format.
                YuvImage yuvImage = new YuvImage(byteArrayOutputStream.toByteArray(), format, width, height, null);
                byteArrayOutputStream.close();
                return yuvImage;
            }
        }
    }

    /**
     * Opens the file, delegates to the stream form, and closes the stream whether or not reading
     * succeeds.
     */
    public YuvImage readYuvImage(String pathToFile) throws IOException {
        InputStream inputStream = new FileInputStream(pathToFile);
        try {
            return readYuvImage(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reads only the first header int, the orientation, leaving the stream positioned right after
     * it; calling readYuvImage on the same stream afterwards would misread the header, whereas the
     * path overload opens its own stream.
     */
    public int readYuvImageOrientation(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[4];
        int count = inputStream.read(buffer, 0, buffer.length);
        if (count != buffer.length) {
            throw new IOException("Failed to read file header");
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        return byteBuffer.getInt();
    }

    /**
     * Opens the file, reads the orientation, and closes the stream in finally even when the read
     * throws.
     */
    public int readYuvImageOrientation(String pathToFile) throws IOException {
        InputStream inputStream = new FileInputStream(pathToFile);
        try {
            return readYuvImageOrientation(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reorients a one-byte-per-pixel image. Orientation 1 returns the same array instance, not a
     * copy, so callers should not assume they own a separate buffer. Any other orientation needs
     * the ROTATE script (null without it) and yields a new array whose layout has swapped
     * dimensions for 5 to 8, e.g. 640x480 with orientation 6 becomes 480 wide and 640 tall.
     */
    public byte[] rotateGrayscale(byte[] grayscale, int width, int height, int orientation) {
        byte[] byteArray;
        byte[] byteArray2 = null;
        if (orientation != 1) {
            if (this.rotateScript != null) {
                int dstWidth = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? height : width;
                int dstHeight = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? width : height;
                Type.Builder builder = new Type.Builder(this.renderScript, Element.U8(this.renderScript)).setX(width).setY(height);
                Allocation aIn = Allocation.createTyped(this.renderScript, builder.create(), Allocation.MipmapControl.MIPMAP_NONE, 1);
                aIn.copyFrom(grayscale);
                Type.Builder builder2 = new Type.Builder(this.renderScript, Element.U8(this.renderScript)).setX(dstWidth).setY(dstHeight);
                Allocation aOut = Allocation.createTyped(this.renderScript, builder2.create(), Allocation.MipmapControl.MIPMAP_NONE, 1);
                this.rotateScript.set_inImage(aIn);
                this.rotateScript.set_inWidth(width);
                this.rotateScript.set_inHeight(height);
                switch (orientation) {
                    default:
                        this.rotateScript.forEach_grayscale_identity(aOut, aOut);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        this.rotateScript.forEach_grayscale_flip_horizontal(aOut, aOut);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        this.rotateScript.forEach_grayscale_rotate_180(aOut, aOut);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        this.rotateScript.forEach_grayscale_flip_vertical(aOut, aOut);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        this.rotateScript.forEach_grayscale_transpose(aOut, aOut);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        this.rotateScript.forEach_grayscale_rotate_90(aOut, aOut);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        this.rotateScript.forEach_grayscale_transverse(aOut, aOut);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        this.rotateScript.forEach_grayscale_rotate_270(aOut, aOut);
                        break;
                }
                // The output length equals width * height however the dimensions were swapped.
                byteArray = new byte[width * height];
                aOut.copyTo(byteArray);
                byteArray2 = byteArray;
            }
        } else {
            byteArray2 = grayscale;
        }
        return byteArray2;
    }

    /**
     * Writes the layout that readYuvImage and readYuvImageOrientation parse: a 16-byte big-endian
     * header of orientation, width, height and YUV format, then every byte of getYuvData() in
     * 1024-byte chunks. FileOutputStream creates or truncates the file, and the finally block
     * closes it even if a write fails.
     */
    public void writeYuvImage(YuvImage yuvImage, int orientation, String filepath) throws IOException {
        FileOutputStream fos = new FileOutputStream(filepath);
        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(16);
            byteBuffer.putInt(orientation);
            byteBuffer.putInt(yuvImage.getWidth());
            byteBuffer.putInt(yuvImage.getHeight());
            byteBuffer.putInt(yuvImage.getYuvFormat());
            fos.write(byteBuffer.array());
            ByteArrayInputStream bais = new ByteArrayInputStream(yuvImage.getYuvData());
            byte[] buffer = new byte[1024];
            while (true) {
                int read = bais.read(buffer, 0, buffer.length);
                int count = read;
                if (read > 0) {
                    fos.write(buffer, 0, count);
                } else {
                    // Closing here and again in finally has no further effect, since a second
                    // close on a FileOutputStream does nothing.
                    fos.close();
                    bais.close();
                    return;
                }
            }
        } finally {
            fos.close();
        }
    }

    /**
     * Builds a grayscale ARGB bitmap from the first width * height bytes of the YUV data, which
     * for NV21 is the luminance plane, and applies the EXIF orientation in the same kernel launch.
     * Bytes past width * height are not copied. Returns null without the ROTATE script; the bitmap
     * size follows the swapped dimensions for orientations 5 to 8.
     */
    public Bitmap yuvToGrayscaleBitmap(YuvImage yuvImage, int orientation) {
        Bitmap outBitmap = null;
        if (this.rotateScript != null) {
            int width = yuvImage.getWidth();
            int height = yuvImage.getHeight();
            int bitmapWidth = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? height : width;
            int bitmapHeight = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? width : height;
            outBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Allocation allocationOutBitmap = Allocation.createFromBitmap(this.renderScript, outBitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
            Type.Builder builder = new Type.Builder(this.renderScript, Element.U8(this.renderScript)).setX(width).setY(height);
            Allocation allocationInBitmap = Allocation.createTyped(this.renderScript, builder.create(), Allocation.MipmapControl.MIPMAP_NONE, 1 | 128);
            allocationInBitmap.copy2DRangeFrom(0, 0, width, height, yuvImage.getYuvData());
            this.rotateScript.set_inImage(allocationInBitmap);
            this.rotateScript.set_inWidth(width);
            this.rotateScript.set_inHeight(height);
            switch (orientation) {
                default:
                    this.rotateScript.forEach_grayscale2argb_identity(allocationOutBitmap, allocationOutBitmap);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    this.rotateScript.forEach_grayscale2argb_flip_horizontal(allocationOutBitmap, allocationOutBitmap);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    this.rotateScript.forEach_grayscale2argb_rotate_180(allocationOutBitmap, allocationOutBitmap);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    this.rotateScript.forEach_grayscale2argb_flip_vertical(allocationOutBitmap, allocationOutBitmap);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    this.rotateScript.forEach_grayscale2argb_transpose(allocationOutBitmap, allocationOutBitmap);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    this.rotateScript.forEach_grayscale2argb_rotate_90(allocationOutBitmap, allocationOutBitmap);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    this.rotateScript.forEach_grayscale2argb_transverse(allocationOutBitmap, allocationOutBitmap);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    this.rotateScript.forEach_grayscale2argb_rotate_270(allocationOutBitmap, allocationOutBitmap);
                    break;
            }
            allocationOutBitmap.copyTo(outBitmap);
        }
        return outBitmap;
    }

    /**
     * Orientation 1 keeps the converted frame as is.
     */
    public Bitmap yuvToRgb(YuvImage yuvImage) {
        return yuvToRgb(yuvImage, 1);
    }

    /**
     * Converts the whole YUV buffer to RGBA with the intrinsic, which takes a one-dimensional U8
     * allocation sized to the data length and tagged with the YUV format. Orientation 1 copies the
     * converted pixels straight into a width x height bitmap; any other orientation feeds aOut to
     * the rotate kernels as inImage. Returns null when YUV_TO_RGB is missing, or when
     * reorientation is needed and ROTATE is missing.
     */
    public Bitmap yuvToRgb(YuvImage yuvImage, int orientation) {
        Bitmap bitmap = null;
        if (this.scriptIntrinsicYuvToRGB != null) {
            byte[] yuv = yuvImage.getYuvData();
            Type.Builder builder = new Type.Builder(this.renderScript, Element.U8(this.renderScript)).setX(yuv.length).setYuvFormat(yuvImage.getYuvFormat());
            Allocation aIn = Allocation.createTyped(this.renderScript, builder.create(), Allocation.MipmapControl.MIPMAP_NONE, 1);
            Bitmap rgbBitmap = Bitmap.createBitmap(yuvImage.getWidth(), yuvImage.getHeight(), Bitmap.Config.ARGB_8888);
            Type typeOut = new Type.Builder(this.renderScript, Element.U8_4(this.renderScript)).setX(yuvImage.getWidth()).setY(yuvImage.getHeight()).create();
            Allocation aOut = Allocation.createTyped(this.renderScript, typeOut, Allocation.MipmapControl.MIPMAP_NONE, 1);
            aIn.copyFrom(yuv);
            this.scriptIntrinsicYuvToRGB.setInput(aIn);
            this.scriptIntrinsicYuvToRGB.forEach(aOut);
            // aIn is not needed once forEach has written aOut, so it is released before the
            // rotation allocations are made.
            aIn.destroy();
            if (orientation != 1) {
                if (this.rotateScript == null) {
                    return null;
                }
                this.rotateScript.set_inWidth(yuvImage.getWidth());
                this.rotateScript.set_inHeight(yuvImage.getHeight());
                this.rotateScript.set_inImage(aOut);
                // Sides swap for orientations 5 to 8, e.g. a 1280x720 frame with orientation 6
                // gives a 720x1280 bitmap.
                int outWidth = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? yuvImage.getHeight() : yuvImage.getWidth();
                int outHeight = (orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7) ? yuvImage.getWidth() : yuvImage.getHeight();
                Bitmap rotatedBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                Allocation aTmp = Allocation.createFromBitmap(this.renderScript, rotatedBitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
                switch (orientation) {
                    default:
                        this.rotateScript.forEach_identity(aTmp, aTmp);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        this.rotateScript.forEach_flip_horizontal(aTmp, aTmp);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        this.rotateScript.forEach_rotate_180(aTmp, aTmp);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        this.rotateScript.forEach_flip_vertical(aTmp, aTmp);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        this.rotateScript.forEach_transpose(aTmp, aTmp);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        this.rotateScript.forEach_rotate_90(aTmp, aTmp);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        this.rotateScript.forEach_transverse(aTmp, aTmp);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        this.rotateScript.forEach_rotate_270(aTmp, aTmp);
                        break;
                }
                aTmp.copyTo(rotatedBitmap);
                bitmap = rotatedBitmap;
            } else {
                aOut.copyTo(rgbBitmap);
                bitmap = rgbBitmap;
            }
        }
        return bitmap;
    }
}
