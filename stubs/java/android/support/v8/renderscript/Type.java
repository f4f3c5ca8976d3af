/*
 * Stand-in for android.support.v8.renderscript.Type (not served for this build: the RenderScript
 * support library ships only with the SDK build tools). An element kind with a 1-D or 2-D size
 * and an optional YUV format.
 */
package android.support.v8.renderscript;

public class Type {
    final Element element;
    private final int x;
    private final int y;
    final int yuvFormat;

    private Type(Element element, int x, int y, int yuvFormat) {
        this.element = element;
        this.x = x;
        this.y = y;
        this.yuvFormat = yuvFormat;
    }

    public int getX() {
        return x;
    }

    /**
     * 0 for a 1-D type.
     */
    public int getY() {
        return y;
    }

    int getCount() {
        return x * Math.max(y, 1);
    }

    public static class Builder {
        private final Element element;
        private int x = 1;
        private int y;
        private int yuvFormat;

        public Builder(RenderScript rs, Element element) {
            this.element = element;
        }

        public Builder setX(int value) {
            x = value;
            return this;
        }

        public Builder setY(int value) {
            y = value;
            return this;
        }

        public Builder setYuvFormat(int format) {
            yuvFormat = format;
            return this;
        }

        public Type create() {
            return new Type(element, x, y, yuvFormat);
        }
    }
}
