// Stand-in for Firebase Authentication (not served): a signed-in user, anonymous here.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String mUid;

    FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }

    public String getDisplayName() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
