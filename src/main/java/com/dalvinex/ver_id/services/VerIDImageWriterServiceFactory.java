package com.dalvinex.ver_id.services;

import android.content.Context;

/**
 * Image writer service factory
 */
public class VerIDImageWriterServiceFactory implements IImageWriterServiceFactory {

    private Context context;

    /**
     * Initialize an image writer service factory
     * @param context Context
     */
    public VerIDImageWriterServiceFactory(Context context) {
        this.context = context;
    }

    @Override
    public IImageWriterService makeImageWriterService() {
        // Each call returns a new writer. It stores only this context's app cache directory.
        return new VerIDImageWriterService(context);
    }
}
