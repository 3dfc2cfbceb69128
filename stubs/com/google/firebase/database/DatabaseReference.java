package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree of
 * FirebaseDatabase. setValue stores a copy of the object's data at once: a String, number or
 * boolean as itself, a List as children "0", "1", ... in order, a Map by its keys, and any other
 * object by its public getters (getX, isX; not those marked @Exclude) and public fields. Null and
 * empty values store nothing, which removes what was there.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** A reference below this one; the path may hold several names split by '/'. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    public Task<Void> setValue(Object value) {
        database.write(path, toTree(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        database.write(path, null);
        return Tasks.forResult(null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        Map<String, Object> node = new LinkedHashMap<>();
        if (value instanceof List) {
            int index = 0;
            for (Object element : (List<?>) value) {
                putChild(node, "" + index++, toTree(element));
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putChild(node, "" + entry.getKey(), toTree(entry.getValue()));
            }
        } else {
            try {
                for (Method method : value.getClass().getMethods()) {
                    String name = propertyName(method);
                    if (name != null) {
                        putChild(node, name, toTree(method.invoke(value)));
                    }
                }
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class)) {
                        putChild(node, field.getName(), toTree(field.get(value)));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("Cannot store " + value.getClass().getName(), e);
            }
        }
        return node.isEmpty() ? null : node;
    }

    /** The property a public getter reads ("getBookTitle" reads "bookTitle"), or null. */
    private static String propertyName(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getReturnType() == void.class || method.getDeclaringClass() == Object.class
                || method.isAnnotationPresent(Exclude.class)) {
            return null;
        }
        String name = method.getName();
        String property;
        if (name.startsWith("get") && name.length() > 3) {
            property = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            property = name.substring(2);
        } else {
            return null;
        }
        return Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }

    private static void putChild(Map<String, Object> node, String key, Object child) {
        if (child != null) {
            node.put(key, child);
        }
    }
}
