// Stand-in for the handheld maker's scanner SDK (not served by any registry): see README.md.
package com.belnozo.decode;

/**
 * One decoded barcode.
 */
public interface DecodeResult {
    String getText();
}
