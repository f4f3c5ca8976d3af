/*
 * Registers a user's face from one of three inputs (a detected face, a bitmap or an image URI) and
 * returns the resulting VerIDUser. Each constructor sets only its own input together with the user
 * ID and the append flag, and registerUser tries face, then bitmap, then URI. The append flag is
 * passed unchanged to the shared registration call. As with the other loaders, VerIDLoader runs
 * loadData after loading Ver-ID and wraps the user or the exception in a response.
 */
package com.dalvinex.ver_id.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.VerIDUser;

public class VerIDRegistrationLoader extends VerIDLoader {

    private boolean append = false;
    private Bitmap bitmap;
    private Uri imageUri;
    private String userId;
    private FBFace face;

    public VerIDRegistrationLoader(@NonNull Context context, @NonNull String userId, @NonNull Bitmap bitmap, boolean append) {
        super(context);
        this.userId = userId;
        this.bitmap = bitmap;
        this.append = append;
    }

    public VerIDRegistrationLoader(@NonNull Context context, @NonNull String userId, @NonNull Uri imageUri, boolean append) {
        super(context);
        this.userId = userId;
        this.imageUri = imageUri;
        this.append = append;
    }

    public VerIDRegistrationLoader(@NonNull Context context, @NonNull String userId, @NonNull FBFace face, boolean append) {
        super(context);
        this.userId = userId;
        this.face = face;
        this.append = append;
    }

    protected VerIDUser registerUser() throws Exception {
        VerIDUser user;
        // The constructors accept a null ID despite the annotation, so it is checked here before
        // any registration call.
        if (userId == null) {
            throw new Exception("User ID not specified");
        }
        // Perform face registration
        if (face != null) {
            user = VerID.shared.registerUserWithFace(userId, face, append);
        } else if (bitmap != null) {
            user = VerID.shared.registerUserInImage(userId, bitmap, append);
        } else if (imageUri != null) {
            user = VerID.shared.registerUserInImage(userId, imageUri, append);
        } else {
            throw new Exception("Image or face not specified");
        }
        return user;
    }

    @Override
    protected Object loadData() throws Exception {
        return registerUser();
    }
}
