/*
 * Stand-in for android.support.v8.renderscript.Allocation (not served for this build: the
 * RenderScript support library ships only with the SDK build tools). The cells live in a plain
 * byte array, row by row. A bitmap allocation holds 4 bytes per pixel in RGBA order, the order
 * of ARGB_8888 bitmap memory; it is a copy of the bitmap, written back only by copyTo(Bitmap).
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    public enum MipmapControl {
        MIPMAP_NONE
    }

    private final RenderScript rs;
    private final Type type;
    byte[] data;

    private Allocation(RenderScript rs, Type type) {
        rs.validate();
        this.rs = rs;
        this.type = type;
        this.data = new byte[type.getCount() * type.element.bytesSize];
    }

    public static Allocation createTyped(RenderScript rs, Type type, MipmapControl mips, int usage) {
        return new Allocation(rs, type);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        Type type = new Type.Builder(rs, Element.U8_4(rs)).setX(bitmap.getWidth()).setY(bitmap.getHeight()).create();
        Allocation allocation = new Allocation(rs, type);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] data = allocation.data;
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            data[i * 4] = (byte) (color >> 16);
            data[i * 4 + 1] = (byte) (color >> 8);
            data[i * 4 + 2] = (byte) color;
            data[i * 4 + 3] = (byte) (color >>> 24);
        }
        return allocation;
    }

    public Type getType() {
        return type;
    }

    /**
     * d must hold at least the whole allocation; the first bytes of d fill it.
     */
    public void copyFrom(byte[] d) {
        byte[] data = checkedData();
        if (d.length < data.length) {
            throw new IllegalArgumentException("Array too small for the allocation: " + d.length + " < " + data.length);
        }
        System.arraycopy(d, 0, data, 0, data.length);
    }

    /**
     * Copies the rectangle of w × h cells at (xoff, yoff) from the first cells of d.
     */
    public void copy2DRangeFrom(int xoff, int yoff, int w, int h, byte[] d) {
        byte[] data = checkedData();
        int cellSize = type.element.bytesSize;
        int rows = Math.max(type.getY(), 1);
        if (xoff < 0 || yoff < 0 || xoff + w > type.getX() || yoff + h > rows) {
            throw new IllegalArgumentException("Range outside the allocation");
        }
        if (d.length < w * h * cellSize) {
            throw new IllegalArgumentException("Array too small for the range");
        }
        for (int row = 0; row < h; row++) {
            System.arraycopy(d, row * w * cellSize, data, ((yoff + row) * type.getX() + xoff) * cellSize, w * cellSize);
        }
    }

    public void copyTo(byte[] d) {
        byte[] data = checkedData();
        if (d.length < data.length) {
            throw new IllegalArgumentException("Array too small for the allocation: " + d.length + " < " + data.length);
        }
        System.arraycopy(data, 0, d, 0, data.length);
    }

    /**
     * The bitmap must have the allocation's size; the allocation must hold RGBA cells.
     */
    public void copyTo(Bitmap bitmap) {
        byte[] data = checkedData();
        if (type.element.bytesSize != 4 || bitmap.getWidth() != type.getX() || bitmap.getHeight() != Math.max(type.getY(), 1)) {
            throw new IllegalArgumentException("Bitmap does not match the allocation");
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (data[i * 4 + 3] & 0xff) << 24 | (data[i * 4] & 0xff) << 16
                    | (data[i * 4 + 1] & 0xff) << 8 | (data[i * 4 + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public void destroy() {
        data = null;
    }

    byte[] checkedData() {
        rs.validate();
        if (data == null) {
            throw new IllegalStateException("The allocation has been destroyed");
        }
        return data;
    }
}
