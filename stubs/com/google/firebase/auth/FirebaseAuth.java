// Stand-in for Firebase Authentication (not served): a plain local sign-in, no server.
package com.google.firebase.auth;

import java.util.UUID;

/**
 * One user at a time for this process: anonymous sign-in makes a user with a new uid and no name
 * or photo, who stays signed in until signOut().
 */
public class FirebaseAuth {
    private static FirebaseAuth sInstance;

    private FirebaseUser mCurrentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Returns the user at once, with no network; Firebase returns a Task<AuthResult> that
     * completes later.
     */
    public FirebaseUser signInAnonymously() {
        mCurrentUser = new FirebaseUser(UUID.randomUUID().toString());
        return mCurrentUser;
    }

    public void signOut() {
        mCurrentUser = null;
    }
}
