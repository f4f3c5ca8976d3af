package com.dalvinex.ver_id;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalvinex.ver_id.session.VerIDAuthenticationSessionSettings;

/**
 * An intent that starts an authentication session from the given session settings.
 */
public class VerIDAuthenticationIntent extends VerIDSessionIntent<VerIDAuthenticationSessionSettings> {

    /**
     * Create an intent to authenticate Ver-ID users using the specified session settings
     * @param context Context in which this session will be performed, e.g. Android activity
     * @param sessionSettings Session settings specifying the user to authenticate, the liveness
     *                        detection level, and other session settings
     */
    public VerIDAuthenticationIntent(@NonNull Context context, VerIDAuthenticationSessionSettings sessionSettings) {
        super(context, sessionSettings);
    }

    @Deprecated
    public VerIDAuthenticationIntent(@NonNull Context context, @NonNull String[] userIds) {
        // Only the first user ID is used, with regular liveness detection. An empty array throws
        // ArrayIndexOutOfBoundsException.
        this(context, userIds, new VerIDAuthenticationSessionSettings(userIds[0], VerID.LivenessDetection.REGULAR));
    }

    /**
     * userIds is ignored, and the session settings alone decide which user is authenticated.
     */
    @Deprecated
    public VerIDAuthenticationIntent(@NonNull Context context, @NonNull String[] userIds, @NonNull VerIDAuthenticationSessionSettings sessionSettings) {
        // Just call the new constructor
        this(context, sessionSettings);
    }
}
