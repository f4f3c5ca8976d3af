/*
 * Runs a Ver-ID registration session on top of the base session activity, using a registration
 * fragment in place of the base fragment. It supplies default registration settings with
 * VerID.LivenessDetection.REGULAR when the starting intent has none, the registration texts, and
 * an evaluation service built from registration settings.
 */
package com.dalvinex.ver_id.ui;

import android.support.v4.app.Fragment;

import com.dalvinex.ver_id.R;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.services.IResultEvaluationService;
import com.dalvinex.ver_id.services.VerIDRegistrationEvaluationService;
import com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionSettings;

/**
 * Activity for registering face data
 */
public class VerIDRegistrationActivity extends VerIDActivity {

    @Override
    protected Fragment createFragment() {
        // Always returns the registration fragment, never the camera2 fragment, so onCreate takes
        // the branch that starts the session at once.
        return createRegistrationFragment();
    }

    @Override
    protected VerIDSessionSettings createSessionSettings() {
        return createRegistrationSettings();
    }

    @Override
    protected String getSuccessText() {
        return getString(R.string.registration_result);
    }

    @Override
    protected String getFailureText() {
        return getString(R.string.registration_failed);
    }

    protected VerIDRegistrationSessionSettings createRegistrationSettings() {
        // Default settings that createSessionSettings uses when the intent has no settings extra.
        return new VerIDRegistrationSessionSettings(VerID.LivenessDetection.REGULAR);
    }

    protected VerIDFragment<VerIDRegistrationSessionSettings> createRegistrationFragment() {
        // Casts the settings field, which onCreate sets before it creates the fragment; settings
        // of another type throw ClassCastException.
        return VerIDRegistrationFragment.newInstance((VerIDRegistrationSessionSettings) settings, theme);
    }

    public IResultEvaluationService makeResultEvaluationService(VerIDRegistrationSessionSettings settings) {
        return new VerIDRegistrationEvaluationService(settings);
    }

    @Override
    public IResultEvaluationService makeResultEvaluationService(VerIDSessionSettings settings) {
        // Casts to registration settings, so any other settings type throws ClassCastException.
        return makeResultEvaluationService((VerIDRegistrationSessionSettings) settings);
    }
}
