package com.dalvinex.ver_id.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dalvinex.ver_id.VerID;

/**
 * Wraps either the data or the exception from loadData in a VerIDLoaderResponse, so a loadData
 * failure never escapes loadInBackground.
 */
public abstract class VerIDLoader<T> extends AsyncTaskLoader<VerIDLoaderResponse<T>> {

    public String apiSecret;

    public VerIDLoader(Context context) {
        super(context);
    }

    protected abstract T loadData() throws Exception;

    /**
     * Load Ver-ID and execute the {@link #loadData} method.
     * @return {@link VerIDLoaderResponse} object with the loaded data or an error
     */
    @Override
    public final VerIDLoaderResponse<T> loadInBackground() {
        VerIDLoaderResponse<T> response;
        // Ver-ID is loaded before loadData so subclasses can use VerID.shared. Set apiSecret
        // before loading starts.
        VerID.shared.load(getContext(), apiSecret);
        try {
            response = new VerIDLoaderResponse<>(loadData());
        } catch (Exception e) {
            response = new VerIDLoaderResponse<>(e);
        }
        return response;
    }
}
