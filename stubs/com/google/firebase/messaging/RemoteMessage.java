// Stand-in for Firebase's RemoteMessage (outside SDK, not available here): a push message read from an intent's extras ("from" and the string data pairs).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<String, String>();

    public RemoteMessage(Bundle extras) {
        from = extras == null ? null : extras.getString("from");
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!"from".equals(key) && value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
