// Stand-in for the handheld maker's scanner SDK (not served by any registry): see README.md.
package com.belnozo.decode;

/**
 * Barcode symbologies the reader may decode.
 */
public enum Symbology {
    QRCODE
}
