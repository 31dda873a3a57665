/* Stand-in for the support RenderScript ScriptIntrinsicBlur: a box blur in plain Java (one
 * horizontal and one vertical pass over 2 * radius + 1 pixels, radius rounded). */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float mRadius = 5;
    private Allocation mInput;

    private ScriptIntrinsicBlur() {
    }

    /**
     * The element is ignored here, while the library's create rejects element types other than
     * 8-bit ones.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void destroy() {
    }

    /**
     * Any radius is kept here, even zero, negative or above 25, while the library's setRadius
     * throws unless 0 < radius <= 25.
     */
    public void setRadius(float radius) {
        mRadius = radius;
    }

    public void setInput(Allocation input) {
        mInput = input;
    }

    /**
     * Writes the blurred input into output, which has the input's type.
     */
    public void forEach(Allocation output) {
        int width = mInput.getType().mWidth;
        int height = mInput.getType().mHeight;
        int radius = Math.round(mRadius);
        int[] horizontal = blurPass(mInput.mPixels, width, height, radius, 1, 0);
        int[] result = blurPass(horizontal, width, height, radius, 0, 1);
        System.arraycopy(result, 0, output.mPixels, 0, result.length);
    }

    private static int[] blurPass(int[] source, int width, int height, int radius, int dx, int dy) {
        int[] target = new int[source.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = -radius; k <= radius; k++) {
                    int sx = x + k * dx;
                    int sy = y + k * dy;
                    if (sx < 0 || sy < 0 || sx >= width || sy >= height) {
                        continue;
                    }
                    int color = source[sy * width + sx];
                    a += color >>> 24;
                    r += (color >> 16) & 0xFF;
                    g += (color >> 8) & 0xFF;
                    b += color & 0xFF;
                    count++;
                }
                target[y * width + x] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
        return target;
    }
}
