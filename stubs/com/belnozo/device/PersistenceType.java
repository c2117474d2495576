// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device;

/**
 * Which restarts a device setting survives.
 */
public enum PersistenceType {
    ENTERPRISE_RESET_PERSISTENT
}
