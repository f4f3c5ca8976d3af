package com.dalvinex.ver_id.services;

import com.dalvinex.ver_id.session.VerIDSessionSettings;

/**
 * Factory class for the default face detection service
 * @see VerIDFaceDetectionService
 */
public class VerIDFaceDetectionServiceFactory implements IFaceDetectionServiceFactory {

    /**
     * Make a face detection service
     * @param settings Session settings for the face detection service
     * @return Ver-ID face detection service
     */
    @Override
    public IFaceDetectionService makeFaceDetectionService(VerIDSessionSettings settings) {
        // Returns a new service on every call. Nothing is cached or shared between sessions.
        return new VerIDFaceDetectionService(settings);
    }
}
