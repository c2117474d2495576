/*
 * Constant defaults for deployment settings, grouped in nested holder classes: file-system paths,
 * downgrade flags, a retry count, the network certificate encoding, script statement defaults and
 * self-update values.
 */
package com.belnozo.scan2deploy.common;

import android.util.ArrayMap;

import com.belnozo.scan2deploy.script.ScriptDefaults;

import java.util.Map;

public final class Defaults {
    public static final class BasicNetwork {
        public static final String EAP_USER_CERTIFICATE_TYPE = "base64";
    }

    public static final class Deployment {
        public static final int RETRIES = 120;
    }

    public static final class Global {
        public static final String INSTALL_PATH = "/sdcard/Download";
        public static final String TARGET_PATH = "/sdcard/Download";
        public static final String UPDATE_PATH = "/sdcard/Download";

        public static final boolean DOWNGRADE_PERMITTED = true;
        public static final boolean DOWNGRADE_PREINSTALLED = false;

        public static final Object SCRIPT = null;
        /**
         * Filled once by the static block when Global is first loaded. The map is mutable and
         * shared, so a put by any caller changes the defaults that every other reader sees.
         */
        public static final Map<String, String> SCRIPT_DEFAULTS = new ArrayMap<>();

        static {
            SCRIPT_DEFAULTS.put(ScriptDefaults.Keys.STATEMENT_COPY_OVERWRITE, "true");
            // The pattern ^.+$ matches any non-empty name, so by default a delete statement
            // matches every entry.
            SCRIPT_DEFAULTS.put(ScriptDefaults.Keys.STATEMENT_DELETE_FILTER, "^.+$");
            SCRIPT_DEFAULTS.put(ScriptDefaults.Keys.STATEMENT_DELETE_INCLUDE, "true");
            SCRIPT_DEFAULTS.put(ScriptDefaults.Keys.STATEMENT_INSTALL_FLAGS, "PERMITTED");
        }
    }

    public static final class UpdateScan2Deploy {
        public static final int UPDATE_VERSION = 0;
        public static final String UPDATE_PATH = null;

        public static final int SELF_UPDATE_SUPPORTED_VERSION = 1876;
    }
}
