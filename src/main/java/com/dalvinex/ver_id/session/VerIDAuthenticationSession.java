package com.dalvinex.ver_id.session;

import android.app.Activity;
import android.content.Intent;

import com.dalvinex.ver_id.ui.VerIDActivity;
import com.dalvinex.ver_id.ui.VerIDAuthenticationActivity;

/**
 * Authenticate a user against a given set of users.
 *
 */

public class VerIDAuthenticationSession extends VerIDSession {

    private String[] _userIds;

    /**
     * Constructor.
     * @param context Activity to start the {@link VerIDAuthenticationActivity} activity.
     * @param userIds Users to authenticate against.
     * @param settings Session settings.
     */
    public VerIDAuthenticationSession(Activity context, String[] userIds, VerIDAuthenticationSessionSettings settings) {
        super(context, settings);
        // The array reference is kept as passed, so getUserIds returns the caller's own array.
        _userIds = userIds;
    }

    @Override
    protected Intent createIntent() {
        // Each call builds a new intent for VerIDAuthenticationActivity, with the user IDs under
        // "userIds" and the settings, which name the user to authenticate, under the key the
        // activity reads.
        Intent intent = new Intent(getActivity(), VerIDAuthenticationActivity.class);
        intent.putExtra("userIds", _userIds);
        intent.putExtra(VerIDActivity.EXTRA_SETTINGS, getSettings());
        return intent;
    }

    /**
     * Get the user IDs to authenticate against.
     * @return User IDs
     */
    public String[] getUserIds() {
        return _userIds;
    }
}
