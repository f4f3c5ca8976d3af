/*
 * Stand-in for android.support.v8.renderscript.ScriptIntrinsicYuvToRGB (not served for this
 * build: the RenderScript support library ships only with the SDK build tools). Converts an NV21
 * buffer (a full-size Y plane, then interleaved V/U at half resolution) to RGBA, in plain Java.
 */
package android.support.v8.renderscript;

import android.graphics.ImageFormat;

public class ScriptIntrinsicYuvToRGB {
    private Allocation input;

    private ScriptIntrinsicYuvToRGB() {
    }

    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element e) {
        rs.validate();
        return new ScriptIntrinsicYuvToRGB();
    }

    /**
     * The input holds the whole YUV buffer; its type carries the YUV format.
     */
    public void setInput(Allocation ain) {
        input = ain;
    }

    /**
     * The image size is the size of aout, an RGBA allocation.
     */
    public void forEach(Allocation aout) {
        if (input.getType().yuvFormat != ImageFormat.NV21) {
            throw new IllegalArgumentException("Only NV21 input is supported: " + input.getType().yuvFormat);
        }
        int width = aout.getType().getX();
        int height = Math.max(aout.getType().getY(), 1);
        int chromaRowSize = (width + 1) & ~1;
        byte[] yuv = input.checkedData();
        if (yuv.length < width * height + chromaRowSize * ((height + 1) / 2)) {
            throw new IllegalArgumentException("YUV buffer too small for " + width + "x" + height);
        }
        byte[] rgba = aout.checkedData();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = (yuv[y * width + x] & 0xff) - 16;
                int chroma = width * height + (y / 2) * chromaRowSize + (x & ~1);
                int v = (yuv[chroma] & 0xff) - 128;
                int u = (yuv[chroma + 1] & 0xff) - 128;
                float scaledLuma = 1.164f * luma;
                int out = (y * width + x) * 4;
                rgba[out] = clamp(scaledLuma + 1.596f * v);
                rgba[out + 1] = clamp(scaledLuma - 0.813f * v - 0.391f * u);
                rgba[out + 2] = clamp(scaledLuma + 2.018f * u);
                rgba[out + 3] = (byte) 255;
            }
        }
    }

    private static byte clamp(float value) {
        return (byte) Math.min(255, Math.max(0, Math.round(value)));
    }
}
