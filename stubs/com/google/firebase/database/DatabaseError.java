package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's DatabaseError, the argument of
 * ValueEventListener.onCancelled. The in-memory database of this stand-in never refuses a read,
 * so none is ever made; it exists for the listeners' signatures.
 */
public class DatabaseError {

    private DatabaseError() {
    }

    public Exception toException() {
        return new RuntimeException("Database error");
    }
}
