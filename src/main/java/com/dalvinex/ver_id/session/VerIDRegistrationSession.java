package com.dalvinex.ver_id.session;

import android.app.Activity;
import android.content.Intent;

import com.dalvinex.ver_id.ui.VerIDActivity;
import com.dalvinex.ver_id.ui.VerIDRegistrationActivity;

import java.util.UUID;

/**
 * Register a new user in Ver-ID.
 *
 */

public class VerIDRegistrationSession extends VerIDSession {

    private String userId;

    /**
     * Constructor.
     * @param context Activity to start the {@link VerIDRegistrationActivity} activity.
     * @param userId ID of the user to register. Specify null to let Ver-ID auto generate the user ID.
     * @param settings Session settings.
     */
    public VerIDRegistrationSession(Activity context, String userId, VerIDRegistrationSessionSettings settings) {
        super(context, settings);
        // A null userId gets a random UUID string, so getUserId and the intent never carry null.
        this.userId = userId == null ? UUID.randomUUID().toString() : userId;
    }


    @Override
    protected Intent createIntent() {
        // The user ID travels in the settings, under the key the activity reads.
        Intent intent = new Intent(getActivity(), VerIDRegistrationActivity.class);
        ((VerIDRegistrationSessionSettings) getSettings()).userId = userId;
        intent.putExtra(VerIDActivity.EXTRA_SETTINGS, getSettings());
        return intent;
    }

    /**
     * Get the user ID to register.
     * @return The user ID
     */
    public String getUserId() {
        return userId;
    }
}
