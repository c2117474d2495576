// Stand-in for the handheld maker's scanner SDK (not served by any registry): see README.md.
package com.belnozo.decode;

/**
 * Told when the user pulls the scan trigger.
 */
public interface StartListener {
    void onScanStarted();
}
