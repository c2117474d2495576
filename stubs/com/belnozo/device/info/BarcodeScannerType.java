// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.info;

/**
 * The kind of barcode engine the device carries.
 */
public enum BarcodeScannerType {
    ONE_DIMENSIONAL_READER,
    TWO_DIMENSIONAL_READER
}
