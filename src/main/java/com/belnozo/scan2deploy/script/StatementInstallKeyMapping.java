/*
 * Installs a key-mapping file through the AdvancedKeyboard obtained from KeyboardManager. parse
 * stores the file path and the persistence-type name and fetches the keyboard object. Any
 * exception during parse makes it return false. execute turns the name into an
 * AdvancedKeyboard.PersistenceType, checks that the file exists, and then calls installKeyboard.
 * Each failure publishes a statement-failed line built from toString and returns false.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;
import android.util.Log;

import com.belnozo.device.input.AdvancedKeyboard;
import com.belnozo.device.input.KeyboardManager;
import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.io.FileSystem;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class StatementInstallKeyMapping extends Statement {
    private AdvancedKeyboard _advancedKeyboard;
    private String _persistenceType;
    private String _filepath;

    public StatementInstallKeyMapping(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher) {
        super(StatementTypes.INSTALL_KEY_MAPPING, context, 1, 2, ignoreOutcome, defaults, publisher);
    }

    @Override
    public boolean parse(String[] args) {
        try {
            _filepath = args[0];
            // The type name is trimmed and upper-cased with the root locale, so "
            // reboot_persistent " becomes "REBOOT_PERSISTENT" whatever the device language. A
            // missing second argument gives REBOOT_PERSISTENT.
            _persistenceType = args.length>1?args[1].trim().toUpperCase(Locale.ROOT):"REBOOT_PERSISTENT";
            KeyboardManager manager = new KeyboardManager();
            _advancedKeyboard = manager.getAdvancedKeyboard();
        } catch (Exception e) {
            Log.e("Scan2Deploy", e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean execute(StatementObserver observer) {
        AdvancedKeyboard.PersistenceType pType;

        try {
            // The name is checked only here, so an unknown type fails when the statement runs, not
            // when it is parsed. That failure publishes the invalid-persistence-type text.
            pType = Enum.valueOf(AdvancedKeyboard.PersistenceType.class, _persistenceType);
        }
        catch (Exception e)
        {
            Log.d("Scan2Deploy", e.getMessage());
            _publisher.publish("\r> " + String.format(getContext().getString(R.string.statement_failed), toString()) + ". " + getContext().getString(R.string.invalid_persistence_type));
            return false;
        }

        try {
            // A missing file is reported with its path and skips the keyboard call.
            if(!FileSystem.exists(new File(_filepath))) {
                _publisher.publish("\r> " + String.format(getContext().getString(R.string.statement_failed), toString()) + ". " + String.format(getContext().getString(R.string.file_not_found), _filepath));
                return false;
            }

            // A false result is turned into an exception so that it takes the same failure path as
            // errors the call throws.
            if (!_advancedKeyboard.installKeyboard(_filepath, pType))
                throw new Exception("call to sdk returned false");

        } catch(Exception e) {
            Log.d("Scan2Deploy", e.getMessage()+"\n"+e.getStackTrace());
            _publisher.publish("\r> " + String.format(getContext().getString(R.string.statement_failed), toString()));
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getType().name() + " " + _filepath + " " + _persistenceType;
    }
}
