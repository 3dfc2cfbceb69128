/*
 * Makes an upload that copies the whole stream on the calling thread inside putStream, so the task
 * is already finished before any listener is added, unlike Firebase Storage, whose uploads run in
 * the background, report progress and can be paused or cancelled.
 */
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * Stand-in for Firebase Storage's UploadTask: copies the stream into the stored file when made
 * (closing the stream; the file lasts as long as the process), then is a finished Task of its
 * TaskSnapshot, failed if the copy failed. It hands every call to a Task of play-services-tasks,
 * so listeners are called on the main thread, later.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /** What the upload's listeners are given; it carries nothing here. */
    public static class TaskSnapshot {
        private TaskSnapshot() {
        }
    }

    private final Task<TaskSnapshot> task;

    UploadTask(File file, InputStream stream) {
        TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
        file.getParentFile().mkdirs();
        file.getParentFile().deleteOnExit();
        file.deleteOnExit();
        try (InputStream in = stream; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            source.setResult(new TaskSnapshot());
        } catch (IOException e) {
            file.delete();
            source.setException(e);
        }
        task = source.getTask();
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> continuation) {
        return task.continueWithTask(continuation);
    }
}
