/*
 * Stand-in for the class RenderScript generates from rotate.rs (not served for this build: the
 * script is not in the repository and the RenderScript compiler is not part of this build). The
 * kernels are plain Java. Each runs over the output allocation and reads the source through the
 * inImage, inWidth and inHeight globals, reorienting it as the EXIF orientation code in its name
 * says: RGBA to RGBA, grayscale (one byte) to grayscale, or grayscale to an opaque grey RGBA
 * bitmap (grayscale2argb).
 */
package com.dalvinex.shared;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_rotate extends ScriptC {
    // The EXIF orientation codes.
    static final int IDENTITY = 1;
    static final int FLIP_HORIZONTAL = 2;
    static final int ROTATE_180 = 3;
    static final int FLIP_VERTICAL = 4;
    static final int TRANSPOSE = 5;
    static final int ROTATE_90 = 6;
    static final int TRANSVERSE = 7;
    static final int ROTATE_270 = 8;

    private Allocation inImage;
    private int inWidth;
    private int inHeight;

    public ScriptC_rotate(RenderScript rs) {
        super(rs);
    }

    public void set_inImage(Allocation v) {
        inImage = v;
    }

    public void set_inWidth(int v) {
        inWidth = v;
    }

    public void set_inHeight(int v) {
        inHeight = v;
    }

    public void forEach_identity(Allocation ain, Allocation aout) {
        reorient(IDENTITY, inImage, inWidth, inHeight, 4, aout, 4);
    }

    public void forEach_flip_horizontal(Allocation ain, Allocation aout) {
        reorient(FLIP_HORIZONTAL, inImage, inWidth, inHeight, 4, aout, 4);
    }

    public void forEach_flip_vertical(Allocation ain, Allocation aout) {
        reorient(FLIP_VERTICAL, inImage, inWidth, inHeight, 4, aout, 4);
    }

    public void forEach_rotate_90(Allocation ain, Allocation aout) {
        reorient(ROTATE_90, inImage, inWidth, inHeight, 4, aout, 4);
    }

    public void forEach_rotate_180(Allocation ain, Allocation aout) {
        reorient(ROTATE_180, inImage, inWidth, inHeight, 4, aout, 4);
    }

    public void forEach_rotate_270(Allocation ain, Allocation aout) {
        reorient(ROTATE_270, inImage, inWidth, inHeight, 4, aout, 4);
    }

    public void forEach_transpose(Allocation ain, Allocation aout) {
        reorient(TRANSPOSE, inImage, inWidth, inHeight, 4, aout, 4);
    }

    public void forEach_transverse(Allocation ain, Allocation aout) {
        reorient(TRANSVERSE, inImage, inWidth, inHeight, 4, aout, 4);
    }

    public void forEach_grayscale_identity(Allocation ain, Allocation aout) {
        reorient(IDENTITY, inImage, inWidth, inHeight, 1, aout, 1);
    }

    public void forEach_grayscale_flip_horizontal(Allocation ain, Allocation aout) {
        reorient(FLIP_HORIZONTAL, inImage, inWidth, inHeight, 1, aout, 1);
    }

    public void forEach_grayscale_flip_vertical(Allocation ain, Allocation aout) {
        reorient(FLIP_VERTICAL, inImage, inWidth, inHeight, 1, aout, 1);
    }

    public void forEach_grayscale_rotate_90(Allocation ain, Allocation aout) {
        reorient(ROTATE_90, inImage, inWidth, inHeight, 1, aout, 1);
    }

    public void forEach_grayscale_rotate_180(Allocation ain, Allocation aout) {
        reorient(ROTATE_180, inImage, inWidth, inHeight, 1, aout, 1);
    }

    public void forEach_grayscale_rotate_270(Allocation ain, Allocation aout) {
        reorient(ROTATE_270, inImage, inWidth, inHeight, 1, aout, 1);
    }

    public void forEach_grayscale_transpose(Allocation ain, Allocation aout) {
        reorient(TRANSPOSE, inImage, inWidth, inHeight, 1, aout, 1);
    }

    public void forEach_grayscale_transverse(Allocation ain, Allocation aout) {
        reorient(TRANSVERSE, inImage, inWidth, inHeight, 1, aout, 1);
    }

    public void forEach_grayscale2argb_identity(Allocation ain, Allocation aout) {
        reorient(IDENTITY, inImage, inWidth, inHeight, 1, aout, 4);
    }

    public void forEach_grayscale2argb_flip_horizontal(Allocation ain, Allocation aout) {
        reorient(FLIP_HORIZONTAL, inImage, inWidth, inHeight, 1, aout, 4);
    }

    public void forEach_grayscale2argb_flip_vertical(Allocation ain, Allocation aout) {
        reorient(FLIP_VERTICAL, inImage, inWidth, inHeight, 1, aout, 4);
    }

    public void forEach_grayscale2argb_rotate_90(Allocation ain, Allocation aout) {
        reorient(ROTATE_90, inImage, inWidth, inHeight, 1, aout, 4);
    }

    public void forEach_grayscale2argb_rotate_180(Allocation ain, Allocation aout) {
        reorient(ROTATE_180, inImage, inWidth, inHeight, 1, aout, 4);
    }

    public void forEach_grayscale2argb_rotate_270(Allocation ain, Allocation aout) {
        reorient(ROTATE_270, inImage, inWidth, inHeight, 1, aout, 4);
    }

    public void forEach_grayscale2argb_transpose(Allocation ain, Allocation aout) {
        reorient(TRANSPOSE, inImage, inWidth, inHeight, 1, aout, 4);
    }

    public void forEach_grayscale2argb_transverse(Allocation ain, Allocation aout) {
        reorient(TRANSVERSE, inImage, inWidth, inHeight, 1, aout, 4);
    }

    /**
     * Fills every cell of aout from inImage. A one-byte source cell becomes grey with full alpha
     * when the output cells have four bytes; a four-byte one becomes its luma in a one-byte cell.
     */
    static void reorient(int orientation, Allocation inImage, int inWidth, int inHeight, int inCellSize, Allocation aout, int outCellSize) {
        byte[] src = readCells(inImage, inCellSize);
        int stride = inImage.getType().getX();
        int outWidth = aout.getType().getX();
        int outHeight = Math.max(aout.getType().getY(), 1);
        byte[] out = new byte[outWidth * outHeight * outCellSize];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int s = sourceIndex(orientation, x, y, inWidth, inHeight, stride) * inCellSize;
                int o = (y * outWidth + x) * outCellSize;
                if (inCellSize == outCellSize) {
                    System.arraycopy(src, s, out, o, inCellSize);
                } else if (outCellSize == 1) {
                    out[o] = ScriptC_grayscale.luma(src[s], src[s + 1], src[s + 2]);
                } else {
                    out[o] = src[s];
                    out[o + 1] = src[s];
                    out[o + 2] = src[s];
                    out[o + 3] = (byte) 255;
                }
            }
        }
        aout.copyFrom(out);
    }

    static byte[] readCells(Allocation allocation, int cellSize) {
        byte[] cells = new byte[allocation.getType().getX() * Math.max(allocation.getType().getY(), 1) * cellSize];
        allocation.copyTo(cells);
        return cells;
    }

    /**
     * The cell index in the source (row length stride, image inWidth × inHeight) that lands at
     * (x, y) of the output. Codes 5 to 8 swap the output's width and height.
     */
    static int sourceIndex(int orientation, int x, int y, int inWidth, int inHeight, int stride) {
        int sx;
        int sy;
        switch (orientation) {
            case FLIP_HORIZONTAL:
                sx = inWidth - 1 - x;
                sy = y;
                break;
            case ROTATE_180:
                sx = inWidth - 1 - x;
                sy = inHeight - 1 - y;
                break;
            case FLIP_VERTICAL:
                sx = x;
                sy = inHeight - 1 - y;
                break;
            case TRANSPOSE:
                sx = y;
                sy = x;
                break;
            case ROTATE_90:
                // Clockwise: the source's bottom-left corner becomes the top-left one.
                sx = y;
                sy = inHeight - 1 - x;
                break;
            case TRANSVERSE:
                sx = inWidth - 1 - y;
                sy = inHeight - 1 - x;
                break;
            case ROTATE_270:
                sx = inWidth - 1 - y;
                sy = x;
                break;
            default:
                sx = x;
                sy = y;
                break;
        }
        return sy * stride + sx;
    }
}
