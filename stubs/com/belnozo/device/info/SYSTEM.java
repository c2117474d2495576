// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.info;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes the device: a 2D-scanner handheld whose SDK is 1.32, that is (1 << 16) | 32. The
 * fields are not final, so a host can describe another device.
 */
public class SYSTEM {
    public static int DEVICE_SDK_VERSION_INT = (1 << 16) | 32;
    public static BarcodeScannerType BARCODE_SCANNER_TYPE = BarcodeScannerType.TWO_DIMENSIONAL_READER;

    public static Map<String, String> getVersions() {
        Map<String, String> versions = new HashMap<>();
        versions.put("Firmware", Build.DISPLAY);
        return versions;
    }
}
