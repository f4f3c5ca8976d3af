/*
 * Runs a Ver-ID liveness detection session on top of the base session activity. It supplies
 * default liveness settings when the starting intent has none, the liveness result texts, and an
 * evaluation service built from liveness detection settings.
 */
package com.dalvinex.ver_id.ui;

import com.dalvinex.ver_id.R;
import com.dalvinex.ver_id.services.IResultEvaluationService;
import com.dalvinex.ver_id.services.VerIDLivenessDetectionEvaluationService;
import com.dalvinex.ver_id.session.VerIDLivenessDetectionSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionSettings;

/**
 * Activity for detecting face liveness.
 */
public class VerIDLivenessDetectionActivity extends VerIDActivity {

    @Override
    protected VerIDSessionSettings createSessionSettings() {
        return createLivenessDetectionSettings();
    }

    @Override
    protected String getSuccessText() {
        return getString(R.string.liveness_result);
    }

    @Override
    protected String getFailureText() {
        return getString(R.string.liveness_failure);
    }

    protected VerIDLivenessDetectionSessionSettings createLivenessDetectionSettings() {
        // Default settings that createSessionSettings uses when the intent has no settings extra;
        // subclasses can override this to change them.
        return new VerIDLivenessDetectionSessionSettings();
    }

    public IResultEvaluationService makeResultEvaluationService(VerIDLivenessDetectionSessionSettings settings) {
        return new VerIDLivenessDetectionEvaluationService(settings);
    }

    @Override
    public IResultEvaluationService makeResultEvaluationService(VerIDSessionSettings settings) {
        // Casts to liveness detection settings, so any other settings type throws
        // ClassCastException.
        return makeResultEvaluationService((VerIDLivenessDetectionSessionSettings) settings);
    }
}
