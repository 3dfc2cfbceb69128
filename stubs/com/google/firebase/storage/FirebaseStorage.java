package com.google.firebase.storage;

import java.io.File;
import java.util.UUID;

/**
 * Stand-in for Firebase Storage's FirebaseStorage: the bucket is a folder of this process under
 * the temporary directory (on Android, the app's cache directory), and each stored object is a
 * file at its path there.
 */
public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File bucket = new File(System.getProperty("java.io.tmpdir"), "firebase-storage-" + UUID.randomUUID());

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
            // Removed when the process ends, after the files in it (see UploadTask).
            instance.bucket.deleteOnExit();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }
}
