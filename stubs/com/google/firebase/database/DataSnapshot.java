/*
 * Turns a node of the in-memory tree back into plain values, Lists, Maps or new objects by
 * reflection, picking each conversion from the type asked for.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database's DataSnapshot: the data at one path of the in-memory
 * tree when a listener was answered. getValue builds a new object of the class asked for from
 * that data (null where nothing is stored): each stored property goes through the public
 * one-argument setter of its name, or else into the field of its name; Lists and Maps are filled
 * with elements of their declared element type. getChildren gives the children in order (a
 * stored list's elements).
 */
public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return (T) fromTree(value, valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object child : ((Map<?, ?>) value).values()) {
                children.add(new DataSnapshot(child));
            }
        }
        return children;
    }

    private static Object fromTree(Object tree, Type type) {
        if (tree == null) {
            return null;
        }
        Class<?> raw = rawClass(type);
        if (raw == Object.class) {
            // The node comes back exactly as stored, so a stored list stays a Map keyed "0", "1",
            // ... here, unlike Firebase, which can hand back a List for such keys.
            return tree;
        }
        if (raw == String.class) {
            // Any leaf, a number included, becomes its text here, unlike Firebase, which refuses
            // to convert a non-string value to String.
            return tree.toString();
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return (Boolean) tree;
        }
        if (raw == int.class || raw == Integer.class) {
            return ((Number) tree).intValue();
        }
        if (raw == long.class || raw == Long.class) {
            return ((Number) tree).longValue();
        }
        if (raw == double.class || raw == Double.class) {
            return ((Number) tree).doubleValue();
        }
        if (raw == float.class || raw == Float.class) {
            return ((Number) tree).floatValue();
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class<Enum>) raw, tree.toString());
        }
        Map<String, Object> node = (Map<String, Object>) tree;
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> list = new ArrayList<>();
            for (Object element : node.values()) {
                list.add(fromTree(element, typeArgument(type, 0)));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                map.put(entry.getKey(), fromTree(entry.getValue(), typeArgument(type, 1)));
            }
            return map;
        }
        try {
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                setProperty(object, entry.getKey(), entry.getValue());
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot build " + raw.getName(), e);
        }
    }

    private static void setProperty(Object object, String name, Object tree) throws ReflectiveOperationException {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                method.invoke(object, fromTree(tree, method.getGenericParameterTypes()[0]));
                return;
            }
        }
        for (Class<?> c = object.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getName().equalsIgnoreCase(name) && !Modifier.isStatic(modifiers)
                        && !Modifier.isTransient(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    field.set(object, fromTree(tree, field.getGenericType()));
                    return;
                }
            }
        }
        // Nothing to put it in: the value is left out.
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        }
        return Object.class;
    }
}
