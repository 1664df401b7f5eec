package se.pelrabex.extensions.messaging;

import java.util.Map;

/**
 * A push message: string values by key (id, type, status, progress).
 */
public class Message {

    private final String topic;
    private final Map<String, String> values;

    public Message(String topic, Map<String, String> values) {
        this.topic = topic;
        this.values = values;
    }

    public String getTopic() {
        return topic;
    }

    public String getValue(String key) {
        return values.get(key);
    }
}
