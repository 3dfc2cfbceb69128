package com.firebase.ui.auth;

import android.content.Intent;

/**
 * Stand-in for FirebaseUI's IdpResponse: the answer of the sign-in stand-in, read from the
 * result intent of StandInSignInActivity (null when there is none, as after backing out).
 */
public class IdpResponse {

    private final String email;

    private IdpResponse(String email) {
        this.email = email;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(StandInSignInActivity.EXTRA_EMAIL)) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra(StandInSignInActivity.EXTRA_EMAIL));
    }
}
