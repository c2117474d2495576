/*
 * Installs an APK file while guarding against downgrades. parse expands the archive path and reads
 * the install flags from the second argument or the script defaults. execute takes the package
 * name from the archive and kills that package's background processes. When comparePackageVersion
 * is negative (a downgrade), two checks apply. The PERMITTED flag must be set, and for a
 * pre-installed package PRE_INSTALLED must be set too. If both pass, the installed package is
 * removed before installing. A downgrade skipped by either check returns true.
 */
package com.belnozo.scan2deploy.script;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.io.FileSystem;
import com.belnozo.util.system.ApplicationManager;

import java.io.File;
import java.util.EnumSet;
import java.util.Map;

public class StatementInstall extends Statement {

    private enum InstallFlags {
        PERMITTED,
        PRE_INSTALLED;

        /**
         * Splits the input on '|' and adds each non-empty piece as a flag. For example,
         * "PERMITTED||foo" yields {PERMITTED}: the empty piece is skipped, and "foo" is logged and
         * dropped. Names are matched exactly and case-sensitively. An empty input gives an empty
         * set.
         */
        public static EnumSet<InstallFlags> parse(String input) {
            EnumSet<InstallFlags> ret = EnumSet.noneOf(InstallFlags.class);

            for (String str : input.split("\\|")) {
                if (!str.isEmpty()) {
                    try {
                        ret.add(Enum.valueOf(InstallFlags.class, str));
                    } catch (Exception e) {
                        Log.e("Scan2Deploy", "exception", e);
                    }
                }
            }

            return ret;
        }
    }

    private File _archive;
    private EnumSet<InstallFlags> _flags;

    private final ActivityManager _activityManager;
    private final ApplicationManager _applicationManager;

    public StatementInstall(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher) {
        super(StatementTypes.INSTALL, context, 1, 2, ignoreOutcome, defaults, publisher);
        _activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        _applicationManager = new ApplicationManager(context);
    }

    @Override
    public boolean execute(StatementObserver observer) {
        String packageName = _applicationManager.getPackageName(_archive);

        // An archive whose package name cannot be read fails before any process is killed.
        if (packageName == null)
            return false;

        _activityManager.killBackgroundProcesses(packageName);

        if (_applicationManager.comparePackageVersion(_archive) < 0) {
            if (!_flags.contains(InstallFlags.PERMITTED)) {
                Log.w("Scan2Deploy", "downgrading is not permitted " + packageName);
                // A refused downgrade counts as success, so the script carries on.
                return true;
            }

            if (!_flags.contains(InstallFlags.PRE_INSTALLED) && _applicationManager.isPreinstalled(packageName)) {
                Log.w("Scan2Deploy", "downgrading skipped, application is pre-installed " + packageName);
                return true;
            }

            // If the uninstall fails, no install is attempted and the statement fails.
            if (!_applicationManager.uninstall(getContext(), packageName, 2))
                return false;
       }

        return _applicationManager.install(getContext(), packageName, _archive, 82);
    }

    @Override
    public boolean parse(String[] args) {
        _archive = FileSystem.expand(new File(args[0]));
        // An explicit second argument takes precedence over the STATEMENT_INSTALL_FLAGS default.
        _flags = InstallFlags.parse((args.length > 1) ? args[1] : getDefault(ScriptDefaults.Keys.STATEMENT_INSTALL_FLAGS));
        return true;
    }

    @Override
    public String toString() {
        return getType().name() + " " + _archive.getAbsolutePath() + " " + _flags.toString();
    }
}
