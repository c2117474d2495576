package com.belnozo.scan2deploy.common;

import com.belnozo.util.io.FileSystem;

import java.io.File;

/**
 * Fixed paths of the app, and the header and trailer that may wrap a profile's data (as in
 * "header, base64 lines, trailer"), which StringUtils.sanitize removes.
 */
public final class Constants {
    private static final String DATA_HEADER = "-----BEGIN SCAN2DEPLOY DATA-----";
    private static final String DATA_TRAILER = "-----END SCAN2DEPLOY DATA-----";

    public static final class Files {
        /** the backup archive kept in the enterprise folder, which survives an enterprise reset **/
        public static final File ENTERPRISE_ARCHIVE = new File(FileSystem.ENTERPRISE, "scan2deploy.archive");
        /** where a local profile archive is inflated before its profile is read **/
        public static final File LOCAL_TARGET_PATH = new File(Defaults.Global.TARGET_PATH, "scan2deploy");
    }

    public static String getDataHeader() {
        return DATA_HEADER;
    }

    public static String getDataTrailer() {
        return DATA_TRAILER;
    }
}
