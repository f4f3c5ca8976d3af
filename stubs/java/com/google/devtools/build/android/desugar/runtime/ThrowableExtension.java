/*
 * Stand-in for com.google.devtools.build.android.desugar.runtime.ThrowableExtension (not served
 * for this build: the Android toolchain adds this runtime class to an APK; it is no library).
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
