// Stand-in for Firebase Realtime Database (not served): listening to one location of the tree.
package com.google.firebase.database;

/**
 * Unlike Firebase's Query, this stub lacks ordering, filtering and limit methods such as
 * orderByChild.
 */
public class Query {
    final FirebaseDatabase mDatabase;
    final String mPath;

    Query(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.listen(mPath, listener, false, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.listen(mPath, listener, false, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.listen(mPath, listener, true, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.unlisten(mPath, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.unlisten(mPath, listener, true);
    }
}
