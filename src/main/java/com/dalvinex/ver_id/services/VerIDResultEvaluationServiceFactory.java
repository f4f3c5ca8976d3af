/*
 * Chooses the evaluation service for a session from the runtime type of its settings.
 * Registration, authentication and liveness detection settings each get their own subclass, and
 * any other settings get the base service.
 */
package com.dalvinex.ver_id.services;

import com.dalvinex.ver_id.session.VerIDAuthenticationSessionSettings;
import com.dalvinex.ver_id.session.VerIDLivenessDetectionSessionSettings;
import com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionSettings;

/**
 * Factory class for the default result evaluation service
 * @see VerIDResultEvaluationService
 */
public class VerIDResultEvaluationServiceFactory<T extends VerIDSessionSettings> implements IResultEvaluationServiceFactory<T> {

    /**
     * Make a result evaluation service
     *
     * @param settings Session settings
     * @return Ver-ID result evaluation service
     */
    @Override
    public IResultEvaluationService makeResultEvaluationService(T settings) {
        // The checks run in this order, so settings that match more than one type get the service
        // for the first match.
        if (settings instanceof VerIDRegistrationSessionSettings) {
            return new VerIDRegistrationEvaluationService((VerIDRegistrationSessionSettings) settings);
        } else if (settings instanceof VerIDAuthenticationSessionSettings) {
            return new VerIDAuthenticationEvaluationService((VerIDAuthenticationSessionSettings) settings);
        } else if (settings instanceof VerIDLivenessDetectionSessionSettings) {
            return new VerIDLivenessDetectionEvaluationService((VerIDLivenessDetectionSessionSettings) settings);
        }
        // The fallback only collects up to numberOfResultsToCollect faces and polls their
        // templates; it neither registers nor authenticates anyone.
        return new VerIDResultEvaluationService<>(settings);
    }
}
