/* Stand-in for the support RenderScript Element: only 4-byte ARGB pixels exist in the stand-in. */
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
