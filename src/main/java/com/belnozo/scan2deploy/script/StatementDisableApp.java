/*
 * Hides or unhides one package as the device owner, using the DevicePolicyManager
 * hidden-application calls. The constructor's disable flag sets both the statement type
 * (DISABLE_APP or ENABLE_APP) and the hidden state to apply. parse stores the package name, and
 * execute then compares the package's current state with that target. It calls
 * setApplicationHidden only when the two differ. Hiding an active device admin is not attempted: a
 * notice with the settings path is published instead. A SecurityException is logged and gives
 * false.
 */
package com.belnozo.scan2deploy.script;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.DeviceOwnerReceiver;
import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.system.ApplicationManager;

import java.util.Map;

public class StatementDisableApp extends Statement {
    private boolean _hidden;
    private String _packageName;

    private final ApplicationManager _applicationManager;

    public StatementDisableApp(Context context, boolean disable, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher) {
        super(disable?StatementTypes.DISABLE_APP:StatementTypes.ENABLE_APP, context, 1, ignoreOutcome, defaults, publisher);
        // True means the package should end up hidden. False means it should end up visible.
        _hidden = disable;
        _applicationManager = new ApplicationManager(context);
    }

    @Override
    public boolean execute(StatementObserver observer) {
        boolean ret = false;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null)
                Log.e("Scan2Deploy", "couldn't load dpm");
            else {
                final ComponentName componentName = DeviceOwnerReceiver.getComponentName(getContext());
                // If the package is already in the target state, no change is made and the
                // statement succeeds. For example, DISABLE_APP on a package that is already hidden
                // returns true.
                if (dpm.isApplicationHidden(componentName, _packageName) == _hidden) {
                    Log.i("Scan2Deploy", "package " + _packageName + " is already " + (_hidden ? "disabled" : "enabled"));
                    ret = true;
                }
                else if (_hidden && _applicationManager.isActiveAdmin(_packageName)) {
                    _publisher.publish(getContext().getString(R.string.hiding_skipped), _packageName, "Settings -> Apps & notifications -> Advanced ->  Special app access -> Device admin apps");
                    ret = true;
                }
                else
                    ret = dpm.setApplicationHidden(componentName, _packageName, _hidden);
            }
        }
        catch (SecurityException e) {
            Log.w("Scan2Deploy","interrupted exception", e);
        }
        return ret;
    }

    @Override
    public boolean parse(String[] args) {
        // Only the first argument is read, and it is taken as the package name.
        _packageName = args[0];
        return true;
    }

    @Override
    public String toString() {
        return getType().name() + " " + _packageName;
    }
}
