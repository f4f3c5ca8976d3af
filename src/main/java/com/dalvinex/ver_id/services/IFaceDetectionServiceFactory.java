package com.dalvinex.ver_id.services;

import com.dalvinex.ver_id.session.VerIDSessionSettings;

/**
 * Makes the face detection service of a session
 */
public interface IFaceDetectionServiceFactory {

    IFaceDetectionService makeFaceDetectionService(VerIDSessionSettings settings);
}
