/*
 * Stand-in for the class RenderScript generates from bitmap_to_argb.rs (not served for this build:
 * the script is not in the repository and the RenderScript compiler is not part of this build).
 * "argb" bytes in this library are ARGB_8888 bitmap memory, 4 bytes per pixel: the layout
 * VerIDImage keeps for bitmap images and argbToGrayscale reads like a bitmap allocation. So both
 * kernels carry the pixels from ain to aout unchanged.
 */
package com.dalvinex.shared;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_bitmap_to_argb extends ScriptC {

    public ScriptC_bitmap_to_argb(RenderScript rs) {
        super(rs);
    }

    /**
     * Bitmap pixels to argb bytes; ain and aout are RGBA allocations of one size.
     */
    public void forEach_argb(Allocation ain, Allocation aout) {
        copyPixels(ain, aout);
    }

    /**
     * argb bytes to bitmap pixels; ain and aout are RGBA allocations of one size.
     */
    public void forEach_bitmap(Allocation ain, Allocation aout) {
        copyPixels(ain, aout);
    }

    private static void copyPixels(Allocation ain, Allocation aout) {
        if (ain.getType().getX() != aout.getType().getX() || ain.getType().getY() != aout.getType().getY()) {
            throw new IllegalArgumentException("Input and output sizes differ");
        }
        if (ain != aout) {
            aout.copyFrom(ScriptC_rotate.readCells(ain, 4));
        }
    }
}
