package com.dalvinex.ver_id;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalvinex.ver_id.session.VerIDLivenessDetectionSessionSettings;

/**
 * Intent for a session to detect physical presence of a live person in the camera field of view
 */
public class VerIDLivenessDetectionIntent extends VerIDSessionIntent<VerIDLivenessDetectionSessionSettings> {

    /**
     * Creates an intent to start a liveness detection session with default settings
     * @param context Context
     */
    public VerIDLivenessDetectionIntent(@NonNull Context context) {
        // Uses the default liveness detection settings.
        this(context, new VerIDLivenessDetectionSessionSettings());
    }

    /**
     * Creates an intent to start a liveness detection session with given settings
     * @param context Context
     * @param settings Session settings
     */
    public VerIDLivenessDetectionIntent(@NonNull Context context, @NonNull VerIDLivenessDetectionSessionSettings settings) {
        // The settings type is fixed to liveness detection by the generic parameter of
        // VerIDSessionIntent.
        super(context, settings);
    }
}
