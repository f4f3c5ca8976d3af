/*
 * Fetches all registered Ver-ID users. Unlike the raw-typed loaders beside it, it binds the loader
 * type to VerIDUser[], so the response carries a typed array.
 */
package com.dalvinex.ver_id.loaders;

import android.content.Context;

import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.VerIDUser;

public class VerIDUsersLoader extends VerIDLoader<VerIDUser[]> {

    public VerIDUsersLoader(Context context) {
        super(context);
    }

    protected VerIDUser[] getUsers() throws Exception {
        return VerID.shared.getRegisteredVerIDUsers();
    }

    @Override
    protected VerIDUser[] loadData() throws Exception {
        return getUsers();
    }
}
