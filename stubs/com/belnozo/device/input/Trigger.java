// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.input;

/**
 * A scan trigger of the device; id 2 is a pistol grip.
 */
public interface Trigger {
    int getId();
}
