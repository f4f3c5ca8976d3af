/*
 * Stand-in for android.support.v8.renderscript.Element (not served for this build: the
 * RenderScript support library ships only with the SDK build tools). Only the two element kinds
 * the callers use: one unsigned byte, or four (RGBA).
 */
package android.support.v8.renderscript;

public class Element {
    final int bytesSize;

    private Element(int bytesSize) {
        this.bytesSize = bytesSize;
    }

    public static Element U8(RenderScript rs) {
        return new Element(1);
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(4);
    }
}
