// Stand-in for the handheld maker's scanner SDK (not served by any registry): see README.md.
package com.belnozo.decode;

/**
 * Receives each barcode the reader decodes.
 */
public interface ReadListener {
    void onRead(DecodeResult decodeResult);
}
