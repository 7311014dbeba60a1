// Stand-in for Firebase Realtime Database (not served): a working in-memory tree in this process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One tree of nodes (sorted Maps) and leaves (String, Long, Double, Boolean) held in memory. A
 * write replaces the nodes on its path with new ones, so a snapshot never changes, and then tells
 * every listener whose location changed, on the main thread: value listeners get the whole
 * location, child listeners each removed, added or changed child with the key before it.
 * ".info/connected" starts true and ".info/serverTimeOffset" 0; both are ordinary values.
 */
public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final int VALUE = 0;
    private static final int ADDED = 1;
    private static final int CHANGED = 2;
    private static final int REMOVED = 3;
    private static FirebaseDatabase sInstance;

    private final List<Registration> mRegistrations = new ArrayList<>();
    private Object mRoot;
    private long mPushCount;

    private FirebaseDatabase() {
        Map<String, Object> info = new HashMap<>();
        info.put("connected", true);
        info.put("serverTimeOffset", 0);
        mRoot = toTree(Collections.singletonMap(".info", info));
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /**
     * The URL's path names the location; its host is taken to be this database.
     */
    public DatabaseReference getReferenceFromUrl(String url) {
        // Any host is accepted; Firebase throws when the URL names a different database.
        return getReference(URI.create(url).getPath());
    }

    String nextPushKey() {
        // The last 12 characters are a plain counter here; Firebase fills them with random
        // characters and bumps that part by one within the same millisecond.
        return encode(System.currentTimeMillis(), 8) + encode(++mPushCount, 12);
    }

    private static String encode(long number, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (number % 64));
            number /= 64;
        }
        return new String(chars);
    }

    static Object valueAt(Object node, String path) {
        if (!path.isEmpty()) {
            for (String key : path.split("/")) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
        }
        return node;
    }

    /**
     * Paths under .info are written like any other; Firebase rejects writes there.
     */
    void write(Map<String, Object> writes) {
        Object old = mRoot;
        for (Map.Entry<String, Object> write : writes.entrySet()) {
            String[] keys = write.getKey().isEmpty() ? new String[0] : write.getKey().split("/");
            mRoot = put(mRoot, keys, 0, toTree(write.getValue()));
        }
        for (Registration registration : new ArrayList<>(mRegistrations)) {
            registration.notify(valueAt(old, registration.mPath), valueAt(mRoot, registration.mPath), false);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int index, Object value) {
        if (index == keys.length) {
            return value;
        }
        // TreeMap orders keys as plain strings, so "10" sorts before "9"; Firebase sorts integer
        // keys numerically ahead of the others, which changes child order and previousChildName.
        Map<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        putChild(map, keys[index], put(map.get(keys[index]), keys, index + 1, value));
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    /**
     * A written value as tree: maps and objects (by their fields) become nodes, numbers Long or
     * Double, ServerValue.TIMESTAMP the time now; nulls and empty nodes are left out.
     */
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (ServerValue.TIMESTAMP.equals(value)) {
            return System.currentTimeMillis();
        }
        Map<String, Object> map = new TreeMap<>();
        // Only a Map is taken apart entry by entry; Firebase stores a List as children keyed "0",
        // "1" and so on.
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putChild(map, String.valueOf(entry.getKey()), toTree(entry.getValue()));
            }
        } else {
            // Every declared instance field of the class itself is written, private ones too, and
            // getters are not called; Firebase writes public fields and getters and skips @Exclude
            // members.
            for (Field field : value.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                        || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    putChild(map, field.getName(), toTree(field.get(value)));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Can't write " + field + ": " + e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    void listen(String path, Object listener, boolean child, boolean single) {
        Registration registration = new Registration(path, listener, child, single);
        if (!single) {
            mRegistrations.add(registration);
        }
        registration.notify(null, valueAt(mRoot, path), true);
    }

    void unlisten(String path, Object listener, boolean child) {
        for (Iterator<Registration> i = mRegistrations.iterator(); i.hasNext(); ) {
            Registration registration = i.next();
            if (registration.mListener == listener && registration.mPath.equals(path) && registration.mChild == child) {
                i.remove();
            }
        }
    }

    private class Registration {
        final String mPath;
        final Object mListener;
        final boolean mChild;
        final boolean mSingle;

        Registration(String path, Object listener, boolean child, boolean single) {
            mPath = path;
            mListener = listener;
            mChild = child;
            mSingle = single;
        }

        @SuppressWarnings("unchecked")
        void notify(Object before, Object after, boolean initial) {
            if (!initial && (before == null ? after == null : before.equals(after))) {
                return;
            }
            DatabaseReference ref = new DatabaseReference(FirebaseDatabase.this, mPath);
            if (!mChild) {
                post(VALUE, new DataSnapshot(ref, after), null);
                return;
            }
            Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : new TreeMap<String, Object>();
            Map<String, Object> now = after instanceof Map ? (Map<String, Object>) after : new TreeMap<String, Object>();
            for (Map.Entry<String, Object> child : old.entrySet()) {
                if (!now.containsKey(child.getKey())) {
                    post(REMOVED, new DataSnapshot(ref.child(child.getKey()), child.getValue()), null);
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> child : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(ref.child(child.getKey()), child.getValue());
                if (!old.containsKey(child.getKey())) {
                    post(ADDED, snapshot, previous);
                } else if (!old.get(child.getKey()).equals(child.getValue())) {
                    post(CHANGED, snapshot, previous);
                }
                previous = child.getKey();
            }
        }

        private void post(final int kind, final DataSnapshot snapshot, final String previous) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!mSingle && !mRegistrations.contains(Registration.this)) {
                        return;
                    }
                    if (kind == VALUE) {
                        ((ValueEventListener) mListener).onDataChange(snapshot);
                    } else if (kind == ADDED) {
                        ((ChildEventListener) mListener).onChildAdded(snapshot, previous);
                    } else if (kind == CHANGED) {
                        ((ChildEventListener) mListener).onChildChanged(snapshot, previous);
                    } else {
                        ((ChildEventListener) mListener).onChildRemoved(snapshot);
                    }
                }
            });
        }
    }
}
