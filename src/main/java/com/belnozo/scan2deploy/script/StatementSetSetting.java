/*
 * Writes one Android setting in the GLOBAL, SECURE or SYSTEM table. The statement takes exactly
 * three arguments: the table name, the setting key and the value. execute reads the current value,
 * writes the new one and reads it back. When the write reports success, it publishes the change as
 * "old -> new". Any exception during these calls is logged and gives false, and toString echoes
 * the three parsed fields.
 */
package com.belnozo.scan2deploy.script;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.belnozo.scan2deploy.DeviceOwnerReceiver;
import com.belnozo.scan2deploy.fsm.Publisher;

import java.util.Map;

public class StatementSetSetting extends Statement {

    /**
     * parse matches table names exactly, so "global" is rejected while "GLOBAL" is accepted.
     */
    private enum Namespace {
        GLOBAL, SECURE, SYSTEM
    }

    private final DevicePolicyManager _devicePolicyManager;
    private final ComponentName _componentName;

    private Namespace _namespace;
    private String _setting;
    private String _value;

    public StatementSetSetting(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher) {
        super(StatementTypes.SET_SETTING, context, 3, 3, ignoreOutcome, defaults, publisher);
        _devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        _componentName = DeviceOwnerReceiver.getComponentName(context);
    }

    @Override
    public boolean parse(String[] arguments) throws ScriptParseException {
        try {
            // An unknown table name makes parse return false before the key and value are stored.
            _namespace = Enum.valueOf(Namespace.class, arguments[0]);
        } catch (Exception e) {
            return false;
        }
        _setting = arguments[1];
        _value = arguments[2];
        return true;
    }

    @Override
    public boolean execute(StatementObserver observer) throws ScriptRunException {
        boolean ret;
        // Both values start empty and are replaced by the provider reads in the chosen branch.
        String currentValue = "", newValue = "";
        try {
            switch (_namespace) {
                case SYSTEM -> {
                    currentValue = Settings.System.getString(getContext().getContentResolver(), _setting);
                    ret = Settings.System.putString(getContext().getContentResolver(), _setting, _value);
                    // The value is read back after the write, so the published line shows what the
                    // table actually holds.
                    newValue = Settings.System.getString(getContext().getContentResolver(), _setting);
                }
                case GLOBAL -> {
                    currentValue = Settings.Global.getString(getContext().getContentResolver(), _setting);
                    ret = Settings.Global.putString(getContext().getContentResolver(), _setting, _value);
                    newValue = Settings.Global.getString(getContext().getContentResolver(), _setting);
                }
                case SECURE -> {
                    currentValue = Settings.Secure.getString(getContext().getContentResolver(), _setting);
                    ret = Settings.Secure.putString(getContext().getContentResolver(), _setting, _value);
                    newValue = Settings.Secure.getString(getContext().getContentResolver(), _setting);
                }
                default -> ret = false;
            }
        } catch (Exception e) {
            Log.e("Scan2Deploy", "script exception " + e);
            return false;
        }

        if (ret) {
            // The two %s placeholders take the old and new values. For example,
            // "screen_off_timeout" changed from 30000 to 60000 yields "... screen_off_timeout
            // 30000 -> 60000".
            _publisher.publish("\r> " + getType().name() + " " + _namespace + " " + _setting + " %s -> %s", currentValue, newValue);
        }

        return ret;
    }

    @Override
    public String toString() {
        return getType().name() + " " + _namespace + " " + _setting + " " + _value;
    }
}
