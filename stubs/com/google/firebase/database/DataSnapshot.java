// Stand-in for Firebase Realtime Database (not served): an unchanging copy of one location's value.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference mRef;
    private final Object mValue;

    DataSnapshot(DatabaseReference ref, Object value) {
        mRef = ref;
        mValue = value;
    }

    public String getKey() {
        return mRef.getKey();
    }

    public DatabaseReference getRef() {
        return mRef;
    }

    /**
     * The value as stored: a Map of children, a String, Long, Double or Boolean, or null.
     */
    public Object getValue() {
        // A node always comes back as a Map here; Firebase returns a List for a node whose keys
        // are array indexes.
        return mValue;
    }

    /**
     * The value converted to the type: numbers to the asked number type, a node to an object whose
     * fields take the children of the same name (other children are ignored).
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(mValue, type);
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.valueAt(mValue, DatabaseReference.normalize(path)) != null;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) mValue).entrySet()) {
                children.add(new DataSnapshot(mRef.child(child.getKey()), child.getValue()));
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value) || type == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Long.class || type == long.class) {
                return number.longValue();
            } else if (type == Integer.class || type == int.class) {
                // intValue() silently truncates a Long out of int range; Firebase throws for
                // values beyond 32 bits.
                return number.intValue();
            } else if (type == Double.class || type == double.class) {
                return number.doubleValue();
            } else if (type == Float.class || type == float.class) {
                return number.floatValue();
            }
        }
        if (!(value instanceof Map)) {
            throw new DatabaseException("Can't convert " + value.getClass().getSimpleName() + " to " + type.getName());
        }
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
                Field field;
                try {
                    // Any declared field is filled, private ones too, and setters are never used;
                    // Firebase maps only public fields and setters.
                    field = type.getDeclaredField(child.getKey());
                } catch (NoSuchFieldException e) {
                    continue;
                }
                field.setAccessible(true);
                field.set(object, convert(child.getValue(), field.getType()));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't convert to " + type.getName() + ": " + e);
        }
    }
}
