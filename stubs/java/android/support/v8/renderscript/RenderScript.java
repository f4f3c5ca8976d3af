/*
 * Stand-in for android.support.v8.renderscript.RenderScript (not served for this build: the
 * RenderScript support library ships only with the SDK build tools, not on Maven Central).
 * Plain Java: there is no device context; scripts run on the calling thread.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private boolean destroyed;

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * After this, allocations of this context can no longer be read or written.
     */
    public void destroy() {
        destroyed = true;
    }

    void validate() {
        if (destroyed) {
            throw new IllegalStateException("The RenderScript context has been destroyed");
        }
    }
}
