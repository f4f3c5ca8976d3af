package com.dalvinex.ver_id;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvinex.ver_id.session.VerIDAuthenticationSessionSettings;
import com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionSettings;
import com.dalvinex.ver_id.ui.VerIDAuthenticationActivity;
import com.dalvinex.ver_id.ui.VerIDLivenessDetectionActivity;
import com.dalvinex.ver_id.ui.VerIDRegistrationActivity;
import com.dalvinex.ver_id.ui.VerIDTheme;

/**
 * Session intent
 * @see com.dalvinex.ver_id.session.VerIDAuthenticationSessionSettings
 * @see VerIDAuthenticationActivity
 * @see com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings
 * @see VerIDRegistrationActivity
 * @see VerIDLivenessDetectionActivity
 * @see VerIDTheme
 */
public class VerIDSessionIntent<T extends VerIDSessionSettings> extends Intent {

	/**
	 * Create a session intent with session settings
	 * @param context Context
	 * @param settings Session settings
	 */
	public VerIDSessionIntent(@NonNull Context context, @NonNull T settings) {
		// Delegates with no theme, so the theme extra is left out.
		this(context, settings, null);
	}

	/**
	 * Create a session intent with session settings and a theme
	 * @param context Context
	 * @param settings Session settings
	 * @param theme Session theme
	 */
	public VerIDSessionIntent(@NonNull Context context, @NonNull T settings, @Nullable VerIDTheme theme) {
        // The settings type picks the activity. Authentication settings open the authentication
        // activity and registration settings open the registration activity. Any other settings
        // open liveness detection. Authentication is tested first, so settings that are both kinds
        // go to authentication.
        super(context, settings instanceof VerIDAuthenticationSessionSettings ? VerIDAuthenticationActivity.class : (settings instanceof VerIDRegistrationSessionSettings ? VerIDRegistrationActivity.class : VerIDLivenessDetectionActivity.class));
        putExtra("com.dalvinex.ver_id.EXTRA_SETTINGS", settings);
        // The theme extra is added only when a theme is given; otherwise the key is absent from
        // the intent.
        if (theme != null) {
            putExtra("com.dalvinex.ver_id.EXTRA_THEME", theme);
        }
    }
}
