// Stand-in for the handheld maker's scanner SDK (not served by any registry): see README.md.
package com.belnozo.decode.configuration;

import com.belnozo.decode.BarcodeManager;

/**
 * Whether the reader types what it reads into the focused field.
 */
public class KeyboardWedge {
    public final Property<Boolean> enable = new Property<>("WEDGE_ENABLE", true);

    public KeyboardWedge(BarcodeManager manager) {
    }

    public void store(BarcodeManager manager, boolean persistent) {
        enable.store();
    }
}
