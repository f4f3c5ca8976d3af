package com.dalvinex.ver_id.ui;

import com.dalvinex.ver_id.session.VerIDSessionResult;

/**
 * Delegate protocol for VerIDFragment2 (for camera2 API on Android version >= 5.0 (API level 21))
 */
public interface VerIDFragment2Delegate {
    /**
     * Sent if the session has succeeded or failed
     * @param fragment Session fragment
     * @param sessionResult Contains results of the session
     */
    void verIDFragmentDidEndSessionWithResult(VerIDFragment2 fragment, VerIDSessionResult sessionResult);
}
