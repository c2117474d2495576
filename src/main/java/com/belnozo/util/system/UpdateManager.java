/*
 * Asks a separate system-update service to process an update file by sending it an explicit
 * intent. The intent carries the file's absolute path, an action code, a reset type and a force
 * flag as extras, and the integer constants are the values those extras can take.
 */
package com.belnozo.util.system;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class UpdateManager {

    public static final int FORCE_UPDATE_NONE = 0;
    public static final int FORCE_UPDATE_TRUE = 1;
    public static final int RESET_TYPE_NONE = 0;
    public static final int RESET_TYPE_FACTORY = 1;
    public static final int RESET_TYPE_ENTERPRISE = 2;
    public static final int ACTION_VERIFY_SIGN = 1;
    public static final int ACTION_INSTALL_UPDATE_QUERY = 2;

    private static final String PACKAGE_NAME = "com.belnozo.systemupdate";
    private static final String CLASS_NAME = "com.belnozo.systemupdate.SystemUpgradeService";

    private final Context _context;

    public UpdateManager (Context context) {
        _context = context;
    }

    public boolean apply (File update, int action, int resetType, int forceUpdate) {
        boolean ret = false;
        Intent intent = new Intent();
        // The explicit component addresses one named service class in one package, so only that
        // package can receive the intent.
        intent.setComponent(new ComponentName(PACKAGE_NAME, CLASS_NAME));
        intent.putExtra("action",      action);
        intent.putExtra("path",        update.getAbsolutePath());
        intent.putExtra("reset",       resetType);
        intent.putExtra("force_update", forceUpdate);
        try {
            // startService returns null when the target service can't be found and throws
            // SecurityException when this app may not start it. Both cases give false, and true
            // means only that the service was started, not that the update succeeded.
            if (_context.startService(intent) != null) ret = true;
        } catch (SecurityException exception) {
            Log.e("Scan2Deploy", "security exception", exception);
        }
        return ret;
    }
}
