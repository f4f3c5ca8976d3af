package com.dalvinex.ver_id.services;

import com.dalvinex.ver_id.session.VerIDSessionSettings;

/**
 * Makes the result evaluation service of a session
 * @param <T> Session settings type
 */
public interface IResultEvaluationServiceFactory<T extends VerIDSessionSettings> {

    IResultEvaluationService makeResultEvaluationService(T settings);
}
