/*
 * Stand-in for the class RenderScript generates from grayscale.rs (not served for this build: the
 * script is not in the repository and the RenderScript compiler is not part of this build). The
 * kernels are plain Java and run over the output allocation. grayscale and its reoriented forms
 * turn the RGBA inImage (inWidth × inHeight) into one luma byte per pixel, reoriented as the EXIF
 * orientation code named; bitmap turns the one-byte inImage into opaque grey RGBA pixels.
 */
package com.dalvinex.shared;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_grayscale extends ScriptC {
    private Allocation inImage;
    private int inWidth;
    private int inHeight;

    public ScriptC_grayscale(RenderScript rs) {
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

    public void forEach_grayscale(Allocation ain, Allocation aout) {
        toGrayscale(ScriptC_rotate.IDENTITY, aout);
    }

    public void forEach_flip_horizontal(Allocation ain, Allocation aout) {
        toGrayscale(ScriptC_rotate.FLIP_HORIZONTAL, aout);
    }

    public void forEach_flip_vertical(Allocation ain, Allocation aout) {
        toGrayscale(ScriptC_rotate.FLIP_VERTICAL, aout);
    }

    public void forEach_rotate_90(Allocation ain, Allocation aout) {
        toGrayscale(ScriptC_rotate.ROTATE_90, aout);
    }

    public void forEach_rotate_180(Allocation ain, Allocation aout) {
        toGrayscale(ScriptC_rotate.ROTATE_180, aout);
    }

    public void forEach_rotate_270(Allocation ain, Allocation aout) {
        toGrayscale(ScriptC_rotate.ROTATE_270, aout);
    }

    public void forEach_transpose(Allocation ain, Allocation aout) {
        toGrayscale(ScriptC_rotate.TRANSPOSE, aout);
    }

    public void forEach_transverse(Allocation ain, Allocation aout) {
        toGrayscale(ScriptC_rotate.TRANSVERSE, aout);
    }

    /**
     * Reads inImage at the output's own coordinates; inWidth and inHeight are not used.
     */
    public void forEach_bitmap(Allocation ain, Allocation aout) {
        ScriptC_rotate.reorient(ScriptC_rotate.IDENTITY, inImage, inWidth, inHeight, 1, aout, 4);
    }

    private void toGrayscale(int orientation, Allocation aout) {
        ScriptC_rotate.reorient(orientation, inImage, inWidth, inHeight, 4, aout, 1);
    }

    /**
     * Rec. 601 weights (0.299, 0.587, 0.114) in 8-bit fixed point; alpha is ignored.
     */
    static byte luma(byte r, byte g, byte b) {
        return (byte) ((77 * (r & 0xff) + 150 * (g & 0xff) + 29 * (b & 0xff) + 128) >> 8);
    }
}
