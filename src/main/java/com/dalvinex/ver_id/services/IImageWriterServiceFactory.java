package com.dalvinex.ver_id.services;

/**
 * Makes the image writer service of a session
 */
public interface IImageWriterServiceFactory {

    IImageWriterService makeImageWriterService();
}
