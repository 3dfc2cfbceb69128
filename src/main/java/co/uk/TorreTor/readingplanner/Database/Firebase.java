/*
 * Mirrors the user's books to the Firebase Realtime Database, storing the user object under Users
 * by its firebase identifier and each book instance under BookInstances by its instance
 * identifier. Every method first checks that FirebaseAuth has a signed-in user and returns false
 * without writing when none is present. addBook and deleteBook change the in-memory list of
 * instance ids on the user before writing the whole user object, so the stored list follows that
 * change. A true result means the writes were handed to the asynchronous Firebase client, not that
 * the server has confirmed them.
 */
package co.uk.TorreTor.readingplanner.Database;

import android.util.Log;

import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.User;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class Firebase {

    public boolean addBook(User currentUser, BookInstance newBook){
        // This runs before the sign-in check. When the method returns false, the instance is taken
        // off the in-memory user again.
        currentUser.addBookInstance(newBook.getInstanceIdentifier());
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            try {
                DatabaseReference database = FirebaseDatabase.getInstance().getReference();

                // The whole user is stored, so its list of instance ids now includes the new book.
                database.child("Users").child(currentUser.getFirebaseIdentifier()).setValue(currentUser);
                database.child("BookInstances").child(newBook.getInstanceIdentifier()).setValue(newBook);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // Undoes the addition made at the top so the in-memory user matches what was
                // stored.
                currentUser.removeBookInstance(newBook.getInstanceIdentifier());
                return false;
            }
        } else {
            Log.d("Firebase", "User is null");
            currentUser.removeBookInstance(newBook.getInstanceIdentifier());
            return false;
        }
    }

    /**
     * Overwrites both nodes with the given objects and leaves the user's list of instance ids
     * unchanged.
     */
    public boolean updateBook(User currentUser, BookInstance newBook){
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            try {
                DatabaseReference database = FirebaseDatabase.getInstance().getReference();
                database.child("Users").child(currentUser.getFirebaseIdentifier()).setValue(currentUser);
                database.child("BookInstances").child(newBook.getInstanceIdentifier()).setValue(newBook);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            Log.d("Firebase", "User is null");
            return false;
        }
    }

    public boolean deleteBook(User currentUser, BookInstance deleteThis) {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                try {
                    // Like addBook, this leaves the local user as it was when no one is signed in.
                    currentUser.removeBookInstance(deleteThis.getInstanceIdentifier());
                    DatabaseReference database = FirebaseDatabase.getInstance().getReference();
                    database.child("Users").child(currentUser.getFirebaseIdentifier()).setValue(currentUser);
                    // Deletes the instance node after the user has been stored without its id.
                    database.child("BookInstances").child(deleteThis.getInstanceIdentifier()).removeValue();
                    return true;
                } catch (Exception e) {
                    // The removal from the in-memory user made above is not undone on this path.
                    e.printStackTrace();
                    return false;
                }
            } else {
                Log.d("Firebase", "Delete book");
                return false;
            }
    }
}
