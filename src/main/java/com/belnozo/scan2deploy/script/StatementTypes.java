/*
 * Statement kinds. Each subclass passes one to its superclass constructor, and toString prints its
 * name first.
 */
package com.belnozo.scan2deploy.script;

public enum StatementTypes {
    BECOME,
    BROADCAST,
    CLEAR,
    COPY,
    DELETE,
    DISOWN,
    GRANT,
    INFLATE,
    INSTALL,
    LAUNCH,
    OWN,
    SET_SETTING,
    BATTERY_OPTIMIZATION,
    SHELL,
    START,
    UNINSTALL,
    UPDATE,
    WAIT,
    ENABLE_APP,
    DISABLE_APP,
    INSTALL_KEY_MAPPING
}
