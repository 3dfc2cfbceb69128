package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for Firebase Auth's FirebaseAuth: holds the local account that the sign-in stand-in
 * (com.firebase.ui.auth.StandInSignInActivity) signed in, for the rest of the process. An account
 * is known by its e-mail address: the same address always gets the same uid, so signing it in
 * again finds the records stored under that uid.
 */
public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** The signed-in account, or null when none is. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in the local account of this e-mail address; called by the sign-in stand-in. */
    public void signInLocalAccount(String email) {
        byte[] name = email.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        currentUser = new FirebaseUser(UUID.nameUUIDFromBytes(name).toString().replace("-", ""));
    }

    /** Signs the account out, so that getCurrentUser is null again (used by tests). */
    public void signOut() {
        currentUser = null;
    }
}
