package com.dalvinex.ver_id.services;

/**
 * Makes the image provider service of a session
 */
public interface IImageProviderServiceFactory {

    IImageProviderService makeImageProviderService();
}
