package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

/**
 * Stand-in for FirebaseUI's AuthUI: the sign-in intent it builds opens the sign-in stand-in,
 * StandInSignInActivity (Google sign-in with a local account), which answers RESULT_OK once an
 * account is signed in and RESULT_CANCELED when backed out of. The intent names the activity by
 * its action, StandInSignInActivity.ACTION, which the app's manifest declares.
 */
public class AuthUI {

    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** A sign-in provider; Google is the only one here. */
    public static class IdpConfig {

        private IdpConfig() {
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {

        private SignInIntentBuilder() {
        }

        /** The sign-in stand-in offers Google only, whatever providers are given. */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public Intent build() {
            return new Intent(StandInSignInActivity.ACTION);
        }
    }
}
