/*
 * Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur (not served for this build:
 * the RenderScript support library ships only with the SDK build tools). A Gaussian blur of all
 * four channels of an RGBA allocation, in plain Java; edge pixels are repeated outwards.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private Allocation input;
    private float radius = 5.0f;

    private ScriptIntrinsicBlur() {
    }

    /**
     * The element is ignored here and forEach always reads four bytes per cell, whereas the
     * library's create throws for elements other than U8 or U8_4 and blurs a U8 allocation as one
     * channel.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        rs.validate();
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation ain) {
        input = ain;
    }

    /**
     * radius must lie above 0 and at most 25.
     */
    public void setRadius(float radius) {
        if (radius <= 0.0f || radius > 25.0f) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25): " + radius);
        }
        this.radius = radius;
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
        byte[] dst = aout.checkedData();
        int reach = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        float[] weights = new float[2 * reach + 1];
        float sum = 0;
        for (int k = -reach; k <= reach; k++) {
            weights[k + reach] = (float) Math.exp(-(k * k) / (2 * sigma * sigma));
            sum += weights[k + reach];
        }
        for (int k = 0; k < weights.length; k++) {
            weights[k] /= sum;
        }
        float[] rows = new float[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < 4; c++) {
                    float value = 0;
                    for (int k = -reach; k <= reach; k++) {
                        int sx = Math.min(Math.max(x + k, 0), width - 1);
                        value += weights[k + reach] * (src[(y * width + sx) * 4 + c] & 0xff);
                    }
                    rows[(y * width + x) * 4 + c] = value;
                }
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < 4; c++) {
                    float value = 0;
                    for (int k = -reach; k <= reach; k++) {
                        int sy = Math.min(Math.max(y + k, 0), height - 1);
                        value += weights[k + reach] * rows[(sy * width + x) * 4 + c];
                    }
                    dst[(y * width + x) * 4 + c] = (byte) Math.min(255, Math.round(value));
                }
            }
        }
    }
}
