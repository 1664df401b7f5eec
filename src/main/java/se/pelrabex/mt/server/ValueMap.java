package se.pelrabex.mt.server;

import java.util.HashMap;

/**
 * String-keyed values returned by server services.
 */
public class ValueMap extends HashMap<String, Object> {

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
