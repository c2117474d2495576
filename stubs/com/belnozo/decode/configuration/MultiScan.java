// Stand-in for the handheld maker's scanner SDK (not served by any registry): see README.md.
package com.belnozo.decode.configuration;

import com.belnozo.decode.BarcodeManager;

/**
 * Whether one trigger pull collects several barcodes.
 */
public class MultiScan {
    public final Property<Boolean> enable = new Property<>("MULTISCAN_ENABLE", false);

    public MultiScan(BarcodeManager manager) {
    }

    public void store(BarcodeManager manager, boolean persistent) {
        enable.store();
    }
}
