// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.configuration;

/**
 * A device property, known by its id.
 */
public class Property {
    private final int _id;

    Property(int id) {
        _id = id;
    }

    public int getId() {
        return _id;
    }
}
