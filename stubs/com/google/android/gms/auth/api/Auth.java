// Stand-in for Google Play services sign-in (not served, a sign-in service): nobody is signed in
// with Google here, so signing out does nothing.
package com.google.android.gms.auth.api;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        /**
         * Does nothing and returns nothing; the real call returns a PendingResult.
         */
        public void signOut(GoogleApiClient client) {
        }
    }
}
