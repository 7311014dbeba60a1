/*
 * Holds one chat message. The four-argument constructor fills only text, name, photoUrl and key,
 * so realCreationDate, fromDB and notify stay null on an object built that way and are only read
 * through their getters. toMap turns the four filled fields into the map that a new post is
 * written as.
 */
package com.google.firebase.codelab.friendlychat;

import java.util.HashMap;
import java.util.Map;

/**
 * One post or reply as stored in the database; the field names are the stored keys.
 */
public class FriendlyMessage {

    private String text;
    private String name;
    private String photoUrl;
    private String key;
    private Long realCreationDate;
    private Boolean fromDB;
    private Long notify;

    public FriendlyMessage() {
        // Needed to read messages back from the database.
    }

    public FriendlyMessage(String text, String name, String photoUrl, String key) {
        this.text = text;
        this.name = name;
        this.photoUrl = photoUrl;
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getKey() {
        return key;
    }

    public Long getRealCreationDateLong() {
        return realCreationDate;
    }

    public Boolean getFromDB() {
        return fromDB;
    }

    public Long getNotify() {
        return notify;
    }

    /**
     * The fields of a new post; fromDB marks it as written by this app.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("text", text);
        result.put("name", name);
        result.put("photoUrl", photoUrl);
        result.put("key", key);
        // Always true, whatever the field holds. realCreationDate and notify are left out, so a
        // caller adds them to the map, as the tests' addMessage does.
        result.put("fromDB", true);
        return result;
    }
}
