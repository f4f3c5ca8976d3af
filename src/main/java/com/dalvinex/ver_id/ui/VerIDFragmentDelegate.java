package com.dalvinex.ver_id.ui;

import com.dalvinex.ver_id.session.VerIDSessionResult;

/**
 * Delegate protocol for VerIDFragment
 */
public interface VerIDFragmentDelegate {
    /**
     * Sent if the session has succeeded or failed
     * @param fragment Session fragment
     * @param sessionResult Contains results of the session
     */
    void verIDFragmentDidEndSessionWithResult(VerIDFragment fragment, VerIDSessionResult sessionResult);
}
