package com.dalvinex.ver_id.session;

import android.app.Activity;
import android.content.Intent;

import com.dalvinex.ver_id.ui.VerIDFragment;

/**
 * Base class implemented by all Ver-ID sessions
 */
@Deprecated
public abstract class VerIDSession {

    public static final int REQUEST_CODE = 1;
    private VerIDSessionDelegate delegate;
    private VerIDSessionSettings settings;
    private long identifier;
    private static long lastId = 0;
    private Activity activity;
    private VerIDFragment verIDFragment;

    public VerIDSession(Activity activity, VerIDSessionSettings settings) {
        this.activity = activity;
        this.settings = settings;
        lastId++;
        this.identifier = lastId;
    }

    protected abstract Intent createIntent();

    /**
     * Cancels the current session by finishing the session activity
     */
    public void cancel() {
        activity.finishActivity(REQUEST_CODE);
    }

    /**
     * Session settings
     * @return Session settings
     */
    public VerIDSessionSettings getSettings() {
        return settings;
    }

    /**
     * Session delegate
     * @return Session delegate
     */
    public VerIDSessionDelegate getDelegate() {
        return delegate;
    }

    /**
     * Sets or changes the session delegate
     * @param delegate Session delegate
     */
    public void setDelegate(VerIDSessionDelegate delegate) {
        this.delegate = delegate;
    }

    public long getIdentifier() {
        return identifier;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Start the Ver-ID session
     */
    public void start() {

        Intent intent = createIntent();

        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
