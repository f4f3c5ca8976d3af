package com.dalvinex.ver_id.services;

import com.dalvinex.ver_id.VerIDImage;

/**
 * Provides the session's camera images
 */
public interface IImageProviderService {

    /**
     * @return The latest image not yet handed out, or null if there is none
     */
    VerIDImage dequeueSampleBuffer();
}
