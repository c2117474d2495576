/*
 * Sets runtime-permission grant states for a package as the device owner. parse runs the arguments
 * through JCommander into an Args object. On a syntax error it publishes usage text and clears
 * _argsValid, so execute then returns false without changing anything. With -p, only that one
 * permission is set. Without it, grantAll walks every permission the package requests. The -s word
 * is mapped to a DevicePolicyManager constant by convertState(String).
 */
package com.belnozo.scan2deploy.script;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.belnozo.scan2deploy.DeviceOwnerReceiver;
import com.belnozo.scan2deploy.fsm.Publisher;

import java.util.List;
import java.util.Map;

public class StatementGrant extends Statement {
    private static final String TAG = "Scan2Deploy";

    /**
     * This is the JCommander binding target. The unnamed parameter collects the package name as a
     * one-element list, and execute reads only element 0. -p names a single permission, and -s
     * names the state, which defaults to "grant".
     */
    private class Args {
        @Parameter(arity = 1, description = "Package name", required = true)
        private List<String> packageName = null;

        @Parameter(names = "-p", description = "Single permission to grant. If not specified, all permissions in package will be granted")
        private String permission = null;

        @Parameter(names = "-s", description = "Desired grant state (grant | deny | default)")
        private String state = "grant";
    }

    private Args _args = new Args();
    /**
     * Holds the result of the last parse. While it is false, execute skips all work and returns
     * false.
     */
    private boolean _argsValid = true;
    /**
     * The raw arguments are kept so that toString reproduces the statement as written, flags
     * included.
     */
    private String[] _arguments;

    private final PackageManager _packageManager;
    private final DevicePolicyManager _devicePolicyManager;
    private final ComponentName _componentName;

    public StatementGrant(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher) {
        super(StatementTypes.GRANT, context, 1, 7, ignoreOutcome, defaults, publisher);
        _packageManager = context.getPackageManager();
        _devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        _componentName = DeviceOwnerReceiver.getComponentName(context);
    }

    @Override
    public boolean execute(StatementObserver observer) {
        boolean ret = false;

        if (_argsValid) {
            if (_args.permission != null) {
                // The single-permission path returns the manager's result directly as the
                // statement outcome.
                ret = _devicePolicyManager.setPermissionGrantState(
                        _componentName,
                        _args.packageName.get(0),
                        _args.permission,
                        convertState(_args.state));
            }
            else
                ret = grantAll(_args.packageName.get(0), convertState(_args.state));
        }

        return ret;
    }

    @Override
    public boolean parse(String[] args) {
        boolean ret = true;

        _arguments = args;

        try {
            JCommander.newBuilder().addObject(_args).build().parse(args);
        } catch (ParameterException pe) {
            StringBuilder strb = new StringBuilder();

            // The usage text is headed GRANT so that it reads like the script statement rather
            // than a program name.
            pe.getJCommander().setProgramName("GRANT");
            pe.getJCommander().getUsageFormatter().usage(strb);
            // The usage is published with a leading carriage return, like the "\r> " lines other
            // statements publish.
            _publisher.publish("\r" + strb.toString());
            ret = false;
        }

        // The assignment both records validity for execute and returns it to the caller.
        return (_argsValid = ret);
    }

    @Override
    public String toString() {
        final StringBuilder strb = new StringBuilder();

        strb.append(getType().name());

        for (String arg : _arguments) {
            strb.append(" ");
            strb.append(arg);
        }

        return strb.toString();
    }

    /**
     * The match ignores case. For example, "Deny" gives DENIED and "DEFAULT" gives DEFAULT. Any
     * other word, such as "revoke" or "", falls through to GRANTED.
     */
    public int convertState(String state) {
        if (state.equalsIgnoreCase("default"))
            return DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;

        if (state.equalsIgnoreCase("deny"))
            return DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;

         return DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
    }

    private boolean grantAll(String packageName, int state) {
        try {
            PackageInfo info = _packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            // A null flags array is replaced by an empty one, so the loop does nothing. The loop
            // bound is the flags length, and permissions[i] is read in parallel with flags[i].
            int[] flags = info.requestedPermissionsFlags != null ? info.requestedPermissionsFlags : new int [] {};

            for (int i = 0; i < flags.length; ++i) {
                try {
                    // Looking up the permission's info serves only as an existence check. An
                    // unknown permission publishes NOT FOUND, and the loop moves on to the next
                    // one.
                    _packageManager.getPermissionInfo(permissions[i], PackageManager.GET_META_DATA);

                    // A permission is skipped when the target is GRANTED and its flag already
                    // shows it granted. For any other combination the state is set. For example,
                    // with a DENIED target every requested permission is set.
                    if (!(state == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED && ((flags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == PackageInfo.REQUESTED_PERMISSION_GRANTED)))
                        if (!_devicePolicyManager.setPermissionGrantState(_componentName, packageName, permissions[i], state))
                            _publisher.publish("⚠️ NOT GRANTED: " + permissions[i]);
                }
                catch (PackageManager.NameNotFoundException e) {
                    _publisher.publish("⚠️ NOT FOUND: " + permissions[i]);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only a missing package makes grantAll fail. Per-permission failures above still end
            // in true.
            _publisher.publish("❌ NOT FOUND: " + packageName + " not found");
            return false;
        }

        return true;
    }

    /**
     * This overload maps the grant-state constants back to the -s words. DEFAULT gives "default",
     * DENIED gives "deny", and any other value gives "grant".
     */
    private String convertState(int state) {
        if (state == DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT)
            return "default";

        if (state == DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED)
            return "deny";

        return "grant";
    }
}
