/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging). Not the
 * real library: a data push with its sender, built with the public constructor.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final String from;

    /**
     * The library's public constructor takes a Bundle; this map-and-sender form exists only here.
     */
    public RemoteMessage(Map<String, String> data, String from) {
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    /** Never null. */
    public Map<String, String> getData() {
        return data;
    }
}
