/*
 * Looks up the profile picture URI stored for one user ID through the shared Ver-ID instance, and
 * delivers it as loader data after VerIDLoader loads Ver-ID.
 */
package com.dalvinex.ver_id.loaders;

import android.content.Context;
import android.net.Uri;

import com.dalvinex.ver_id.VerID;

public class VerIDUserPictureUriLoader extends VerIDLoader {

    private String userId;

    public VerIDUserPictureUriLoader(Context context, String userId) {
        super(context);
        this.userId = userId;
    }

    protected Uri getPictureUri() {
        return VerID.shared.getUserProfilePictureUri(userId);
    }

    @Override
    protected Object loadData() throws Exception {
        return getPictureUri();
    }
}
