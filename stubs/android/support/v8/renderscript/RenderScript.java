/* Stand-in for the support RenderScript context: the stand-in scripts run in plain Java, so there
 * is nothing to set up or release. */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
