/*
 * Stand-in for android.support.v8.renderscript.ScriptIntrinsicConvolve3x3 (not served for this
 * build: the RenderScript support library ships only with the SDK build tools). A 3x3
 * convolution of all four channels of an RGBA allocation, in plain Java; edge pixels are repeated
 * outwards and results are clamped to 0..255.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicConvolve3x3 {
    private Allocation input;
    // Identity until setCoefficients is called.
    private final float[] coefficients = {0, 0, 0, 0, 1, 0, 0, 0, 0};

    private ScriptIntrinsicConvolve3x3() {
    }

    public static ScriptIntrinsicConvolve3x3 create(RenderScript rs, Element e) {
        rs.validate();
        return new ScriptIntrinsicConvolve3x3();
    }

    /**
     * Nine weights, row by row: the top row of neighbours first.
     */
    public void setCoefficients(float[] v) {
        if (v.length != 9) {
            throw new IllegalArgumentException("Nine coefficients are needed");
        }
        System.arraycopy(v, 0, coefficients, 0, 9);
    }

    public void setInput(Allocation ain) {
        input = ain;
    }

    /**
     * aout must have the input's size.
     */
    public void forEach(Allocation aout) {
        int width = input.getType().getX();
        int height = Math.max(input.getType().getY(), 1);
        if (aout.getType().getX() != width || Math.max(aout.getType().getY(), 1) != height) {
            throw new IllegalArgumentException("Input and output sizes differ");
        }
        byte[] src = input.checkedData();
        byte[] result = new byte[src.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < 4; c++) {
                    float value = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        int sy = Math.min(Math.max(y + dy, 0), height - 1);
                        for (int dx = -1; dx <= 1; dx++) {
                            int sx = Math.min(Math.max(x + dx, 0), width - 1);
                            value += coefficients[(dy + 1) * 3 + dx + 1] * (src[(sy * width + sx) * 4 + c] & 0xff);
                        }
                    }
                    result[(y * width + x) * 4 + c] = (byte) Math.min(255, Math.max(0, Math.round(value)));
                }
            }
        }
        System.arraycopy(result, 0, aout.checkedData(), 0, result.length);
    }
}
