/*
 * Computes an authentication score for a user against one of three inputs: detected faces, a
 * bitmap or an image URI. Each constructor sets only its own input, and authenticate picks the
 * first non-null one in that order. loadData hands the score to VerIDLoader, which loads Ver-ID
 * first and wraps the result or any thrown exception in a response.
 */
package com.dalvinex.ver_id.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.VerIDUser;

public class VerIDAuthenticationLoader extends VerIDLoader {

    private VerIDUser user;
    private Bitmap bitmap;
    private Uri imageUri;
    private FBFace[] faces;

    public VerIDAuthenticationLoader(@NonNull Context context, @NonNull VerIDUser user, @NonNull Bitmap bitmap) {
        super(context);
        this.user = user;
        this.bitmap = bitmap;
    }

    public VerIDAuthenticationLoader(@NonNull Context context, @NonNull VerIDUser user, @NonNull Uri imageUri) {
        super(context);
        this.user = user;
        this.imageUri = imageUri;
    }

    public VerIDAuthenticationLoader(@NonNull Context context, @NonNull VerIDUser user, @NonNull @Size(min = 1) FBFace[] faces) {
        super(context);
        this.user = user;
        this.faces = faces;
    }

    protected Float authenticate() throws Exception {
        Float score;
        if (user == null) {
            throw new Exception("User not specified");
        }
        // An empty faces array is skipped; because the face constructor leaves bitmap and imageUri
        // null, that case ends in the final exception.
        if (faces != null && faces.length > 0) {
            score = VerID.shared.compareUserToFaces(user, faces);
        } else if (bitmap != null) {
            score = VerID.shared.authenticateUserInImage(user, bitmap);
        } else if (imageUri != null) {
            score = VerID.shared.authenticateUserInImage(user, imageUri);
        } else {
            throw new Exception("Face(s) or image not specified");
        }
        return score;
    }
    @Override
    protected Object loadData() throws Exception {
        return authenticate();
    }
}
