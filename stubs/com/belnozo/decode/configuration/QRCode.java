// Stand-in for the handheld maker's scanner SDK (not served by any registry): see README.md.
package com.belnozo.decode.configuration;

import com.belnozo.decode.BarcodeManager;

/**
 * QR Code settings of the reader.
 */
public class QRCode {
    public final Property<Boolean> enable = new Property<>("QRCODE_ENABLE", true);
    public final Property<Integer> Length1 = new Property<>("QRCODE_LENGTH1", 1);
    public final Property<Integer> Length2 = new Property<>("QRCODE_LENGTH2", 7089);

    public QRCode(BarcodeManager manager) {
    }

    public void store(BarcodeManager manager, boolean persistent) {
        enable.store();
        Length1.store();
        Length2.store();
    }
}
