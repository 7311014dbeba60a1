// Stand-in for Firebase Realtime Database (not served): the server-timestamp placeholder.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/**
 * TIMESTAMP written as a value is replaced by the write's time in ms.
 */
public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
