/*
 * Stand-in for android.support.v8.renderscript.ScriptC (not served for this build: the
 * RenderScript support library ships only with the SDK build tools). Base of the project's script
 * classes, whose kernels are plain Java methods that read and write allocations.
 */
package android.support.v8.renderscript;

public class ScriptC {

    protected ScriptC(RenderScript rs) {
        rs.validate();
    }
}
