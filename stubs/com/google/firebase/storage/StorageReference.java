package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.InputStream;

/**
 * Stand-in for Firebase Storage's StorageReference: a path in the bucket folder of
 * FirebaseStorage. putStream stores the stream's bytes in the file at that path; getDownloadUrl
 * succeeds with that file's file:// Uri when something is stored there and fails otherwise.
 */
public class StorageReference {

    private final File bucket;
    private final String path;

    StorageReference(File bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String childPath = path.isEmpty() ? pathString : path + "/" + pathString;
        return new StorageReference(bucket, childPath.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    public UploadTask putStream(InputStream stream) {
        return new UploadTask(new File(bucket, path), stream);
    }

    public Task<Uri> getDownloadUrl() {
        File file = new File(bucket, path);
        if (file.isFile()) {
            return Tasks.forResult(Uri.fromFile(file));
        }
        return Tasks.forException(new Exception("Object does not exist at location " + path));
    }
}
