package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's ValueEventListener: told the data at a reference's
 * path, on the main thread. This stand-in never cancels a read, so onCancelled is not called.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
