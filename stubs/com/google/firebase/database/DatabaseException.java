// Stand-in for Firebase Realtime Database (not served): a failed read or conversion.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
