/*
 * Initializes the shared Ver-ID instance on a loader thread. loadInBackground in VerIDLoader calls
 * VerID.shared.load first, then loadData runs initialize, which calls loadSync with this loader's
 * own secret and resources URL. Both are null when the one-argument constructor is used, and the
 * returned Boolean becomes the response data.
 */
package com.dalvinex.ver_id.loaders;

import android.content.Context;

import com.dalvinex.ver_id.VerID;

import java.net.URL;

public class VerIDInitLoader extends VerIDLoader implements VerID.LoadCallback {

    private String apiSecret;
    private URL resourcesURL;

    public VerIDInitLoader(Context context) {
        this(context, null, null);
    }

    public VerIDInitLoader(Context context, String apiSecret) {
        this(context, apiSecret, null);
    }

    public VerIDInitLoader(Context context, String apiSecret, URL resourcesURL) {
        super(context);
        this.apiSecret = apiSecret;
        this.resourcesURL = resourcesURL;
    }

    protected Boolean initialize() throws Exception {
        return VerID.shared.loadSync(getContext(), apiSecret, resourcesURL);
    }

    @Override
    protected Object loadData() throws Exception {
        return initialize();
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onError(Exception e) {

    }
}
