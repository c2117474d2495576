// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device;

/**
 * How the device restarts: a plain reboot, or a reset that wipes all data or all but the
 * enterprise partition.
 */
public enum BootType {
    RESET,
    FACTORY_RESET,
    ENTERPRISE_RESET
}
