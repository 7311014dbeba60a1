// Stand-in for Firebase Cloud Messaging (not served): topics are only kept, nothing is received.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    private final Set<String> mTopics = new TreeSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    /**
     * Only records the name; Firebase subscribes through its server and returns a Task.
     */
    public void subscribeToTopic(String topic) {
        mTopics.add(topic);
    }

    public Set<String> getSubscribedTopics() {
        return mTopics;
    }
}
