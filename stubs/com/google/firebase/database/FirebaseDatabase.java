package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for Firebase Realtime Database's FirebaseDatabase, and for the server behind it: the
 * whole database is one tree held in memory for the life of the process. A node is a Map of
 * child names to nodes (a stored list is a Map keyed "0", "1", ... in order) and a leaf is a
 * String, Long, Double or Boolean; nothing is kept for null or empty values. Writes replace the
 * nodes along their path with new ones, so a node once read never changes.
 * Listeners are answered on the main thread, later, as the real client answers them; a value
 * listener is answered when added and again whenever the data at its path has changed after a
 * write at, above or below that path, until it is removed.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /**
     * For tests only: empties the database and drops every listener, so that one test's data
     * and screens do not reach the next.
     */
    public static void resetForTests() {
        synchronized (instance) {
            instance.root = null;
            for (Registration registration : instance.registrations) {
                registration.active = false;
            }
            instance.registrations.clear();
        }
    }

    synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, value);
        for (Registration registration : registrations) {
            if (related(registration.path, path)) {
                post(registration);
            }
        }
    }

    void listen(List<String> path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener, once);
        synchronized (this) {
            if (!once) {
                registrations.add(registration);
            }
        }
        post(registration);
    }

    synchronized void unlisten(List<String> path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.path.equals(path) && registration.listener == listener) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    private void post(final Registration registration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answer(registration);
            }
        });
    }

    private void answer(Registration registration) {
        Object value;
        synchronized (this) {
            if (!registration.active) {
                return;
            }
            value = read(registration.path);
            // A value listener hears of a write only when it changed the data at its own path.
            if (registration.answered && Objects.equals(value, registration.last)) {
                return;
            }
            registration.answered = true;
            registration.last = value;
            registration.active = !registration.once;
        }
        registration.listener.onDataChange(new DataSnapshot(value));
    }

    private Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        String key = path.get(index);
        Object child = put(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** True when one path is the other or lies under it. */
    private static boolean related(List<String> a, List<String> b) {
        int length = Math.min(a.size(), b.size());
        return a.subList(0, length).equals(b.subList(0, length));
    }

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean once;
        boolean active = true;
        boolean answered;
        Object last;

        Registration(List<String> path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }
}
