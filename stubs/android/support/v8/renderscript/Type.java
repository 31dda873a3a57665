/* Stand-in for the support RenderScript Type: the width and height of an allocation. */
package android.support.v8.renderscript;

public class Type {

    final int mWidth;
    final int mHeight;

    Type(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
