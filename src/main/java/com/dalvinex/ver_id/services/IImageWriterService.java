package com.dalvinex.ver_id.services;

import android.net.Uri;

import com.dalvinex.ver_id.VerIDImage;

/**
 * Writes session images
 */
public interface IImageWriterService {

    /**
     * @param image Image to write
     * @return URI of the written image
     * @throws Exception If the image cannot be written
     */
    Uri writeImage(VerIDImage image) throws Exception;
}
