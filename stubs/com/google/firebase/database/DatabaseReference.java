// Stand-in for Firebase Realtime Database (not served): one location of the tree, read and written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    static String normalize(String path) {
        return path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public DatabaseReference child(String path) {
        // No path check here; Firebase throws for keys holding '.', '#', '$', '[' or ']'.
        return new DatabaseReference(mDatabase, normalize(mPath + "/" + path));
    }

    /**
     * A child under a new key; keys made later sort after earlier ones.
     */
    public DatabaseReference push() {
        return child(mDatabase.nextPushKey());
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    /**
     * Returns void here, not Firebase's Task<Void>.
     */
    public void setValue(Object value) {
        mDatabase.write(Collections.singletonMap(mPath, value));
    }

    /**
     * Writes every path of the map (relative to this location) at once.
     */
    public void updateChildren(Map<String, Object> update) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(child(entry.getKey()).mPath, entry.getValue());
        }
        mDatabase.write(writes);
    }

    public void removeValue() {
        setValue(null);
    }
}
