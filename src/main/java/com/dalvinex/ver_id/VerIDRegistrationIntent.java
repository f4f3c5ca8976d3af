package com.dalvinex.ver_id;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings;

/**
 * Intent of a session to register a user with Ver-ID
 */
public class VerIDRegistrationIntent extends VerIDSessionIntent<VerIDRegistrationSessionSettings> {

    /**
     * Creates an intent to start a registration session with the given settings
     * @param context Context
     * @param settings Registration settings
     */
    public VerIDRegistrationIntent(@NonNull Context context, @NonNull VerIDRegistrationSessionSettings settings) {
        super(context, settings);
    }

    /**
     * @param context Context
     * @param userId User id
     * @deprecated Use VerIDRegistrationIntent(@NonNull Context context, @NonNull VerIDRegistrationSessionSettings settings)
     */
    @Deprecated
    public VerIDRegistrationIntent(@NonNull Context context, @NonNull String userId) {
        // Uses registration settings with REGULAR liveness detection.
        this(context, userId, new VerIDRegistrationSessionSettings(VerID.LivenessDetection.REGULAR));
    }

    /**
     * @param context Context
     * @param userId User id
     * @param settings Registration settings
     * @deprecated Use VerIDRegistrationIntent(@NonNull Context context, @NonNull VerIDRegistrationSessionSettings settings)
     */
    @Deprecated
    public VerIDRegistrationIntent(@NonNull Context context, @NonNull String userId, @NonNull VerIDRegistrationSessionSettings settings) {
        // The settings are passed on to VerIDSessionIntent and register the given user ID.
        this(context, settings);
        settings.userId = userId;
    }
}
