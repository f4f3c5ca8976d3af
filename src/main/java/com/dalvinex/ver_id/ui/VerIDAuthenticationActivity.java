/*
 * Runs a Ver-ID authentication session on top of the base session activity. It supplies default
 * authentication settings when the starting intent has none, the authentication result texts, and
 * an evaluation service built from authentication settings.
 */
package com.dalvinex.ver_id.ui;

import com.dalvinex.ver_id.R;
import com.dalvinex.ver_id.services.IResultEvaluationService;
import com.dalvinex.ver_id.services.VerIDAuthenticationEvaluationService;
import com.dalvinex.ver_id.session.VerIDAuthenticationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionSettings;

/**
 * Activity for authenticating a user.
 */
public class VerIDAuthenticationActivity extends VerIDActivity {

    @Override
    protected VerIDSessionSettings createSessionSettings() {
        return createAuthenticationSettings();
    }

    @Override
    protected String getSuccessText() {
        return getString(R.string.auth_result);
    }

    @Override
    protected String getFailureText() {
        return getString(R.string.auth_failed);
    }

    protected VerIDAuthenticationSessionSettings createAuthenticationSettings() {
        // Default settings that createSessionSettings uses when the intent has no settings extra;
        // subclasses can override this to change them.
        return new VerIDAuthenticationSessionSettings("default");
    }

    public IResultEvaluationService makeResultEvaluationService(VerIDAuthenticationSessionSettings settings) {
        return new VerIDAuthenticationEvaluationService(settings);
    }

    @Override
    public IResultEvaluationService makeResultEvaluationService(VerIDSessionSettings settings) {
        // Casts to authentication settings, so any other settings type throws ClassCastException.
        return makeResultEvaluationService((VerIDAuthenticationSessionSettings) settings);
    }
}
