/*
 * Stand-in for the class RenderScript generates from multiply.rs (not served for this build: the
 * script is not in the repository and the RenderScript compiler is not part of this build). The
 * kernel is plain Java: multiply_grayscale tints each RGBA pixel's luma with the colour r, g, b
 * (0 to 255 each), keeping the pixel's alpha.
 */
package com.dalvinex.shared;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_multiply extends ScriptC {
    private short r;
    private short g;
    private short b;

    public ScriptC_multiply(RenderScript rs) {
        super(rs);
    }

    public void set_r(short v) {
        r = v;
    }

    public void set_g(short v) {
        g = v;
    }

    public void set_b(short v) {
        b = v;
    }

    /**
     * ain and aout are RGBA allocations of one size. A white pixel takes the colour itself, a
     * black one stays black.
     */
    public void forEach_multiply_grayscale(Allocation ain, Allocation aout) {
        if (ain.getType().getX() != aout.getType().getX() || ain.getType().getY() != aout.getType().getY()) {
            throw new IllegalArgumentException("Input and output sizes differ");
        }
        byte[] pixels = ScriptC_rotate.readCells(ain, 4);
        for (int i = 0; i < pixels.length; i += 4) {
            int grey = ScriptC_grayscale.luma(pixels[i], pixels[i + 1], pixels[i + 2]) & 0xff;
            pixels[i] = (byte) ((grey * r + 127) / 255);
            pixels[i + 1] = (byte) ((grey * g + 127) / 255);
            pixels[i + 2] = (byte) ((grey * b + 127) / 255);
        }
        aout.copyFrom(pixels);
    }
}
