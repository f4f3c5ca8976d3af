package com.dalvinex.ver_id.services;

/**
 * Makes the face detection event logging service of a session
 */
public interface IFaceDetectionEventLoggingServiceFactory {

    /**
     * @return Logging service, or null not to log
     */
    IFaceDetectionEventLoggingService makeFaceDetectionLoggingService();
}
