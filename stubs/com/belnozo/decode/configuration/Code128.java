// Stand-in for the handheld maker's scanner SDK (not served by any registry): see README.md.
package com.belnozo.decode.configuration;

import com.belnozo.decode.BarcodeManager;

/**
 * Code 128 settings of the reader.
 */
public class Code128 {
    public final Property<Boolean> enable = new Property<>("CODE128_ENABLE", true);
    public final Property<Integer> Length1 = new Property<>("CODE128_LENGTH1", 1);
    public final Property<Integer> Length2 = new Property<>("CODE128_LENGTH2", 80);

    public Code128(BarcodeManager manager) {
    }

    public void store(BarcodeManager manager, boolean persistent) {
        enable.store();
        Length1.store();
        Length2.store();
    }
}
