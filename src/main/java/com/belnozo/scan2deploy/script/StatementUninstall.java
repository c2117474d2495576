/*
 * Uninstalls one package through ApplicationManager, unless the package is pre-installed. In that
 * case the skip is logged and still counts as success, so the script continues. Otherwise the
 * uninstall call's boolean is the statement outcome.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.system.ApplicationManager;

import java.util.Map;

public class StatementUninstall extends Statement {
    private String _packageName;

    private final ApplicationManager _applicationManager;

    public StatementUninstall(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher) {
        super(StatementTypes.UNINSTALL, context, 1, 1, ignoreOutcome, defaults, publisher);
        _applicationManager = new ApplicationManager(context);
    }

    @Override
    public boolean execute(StatementObserver observer) {
        // The pre-installed check comes first, so no uninstall is attempted for such packages.
        if (_applicationManager.isPreinstalled(_packageName)) {
            Log.w("Scan2Deploy", "uninstalling  skipped, application is pre-installed" + _packageName);
            return true;
        }

        return _applicationManager.uninstall(getContext(), _packageName, 2);
    }

    @Override
    public boolean parse(String[] args) {
        _packageName = args[0];
        return true;
    }

    @Override
    public String toString() {
        return getType().name() + " " + _packageName;
    }
}
