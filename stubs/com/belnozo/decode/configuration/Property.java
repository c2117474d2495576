// Stand-in for the handheld maker's scanner SDK (not served by any registry): see README.md.
package com.belnozo.decode.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * One reader setting. It starts from the value the device's scanner configuration holds (held in
 * memory here), and store() writes it back there.
 */
public class Property<T> {
    private static final Map<String, Object> STORED = new HashMap<>();

    private final String _key;
    private T _value;

    @SuppressWarnings("unchecked")
    Property(String key, T defaultValue) {
        _key = key;
        synchronized (STORED) {
            _value = STORED.containsKey(key) ? (T) STORED.get(key) : defaultValue;
        }
    }

    public T get() {
        return _value;
    }

    public void set(T value) {
        _value = value;
    }

    void store() {
        synchronized (STORED) {
            STORED.put(_key, _value);
        }
    }
}
