// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device;

/**
 * Which restarts a device setting survives.
 */
public enum PersistenceType {
    REBOOT_PERSISTENT,
    ENTERPRISE_RESET_PERSISTENT,
    FACTORY_RESET_PERSISTENT
}
