/*
 * Turns a script UPDATE statement into an OTA install request. parse stores the file path and the
 * reset and force tokens, taking script defaults for any that are missing. execute then maps those
 * tokens through the two lookup tables to UpdateManager constants and passes them to apply, whose
 * result becomes the statement's result.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;
import android.util.ArrayMap;

import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.system.UpdateManager;

import java.io.File;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("SameParameterValue")
public class StatementUpdate extends Statement {

    /**
     * Each table accepts both numeric and word aliases, and the keys are lower-case to match the
     * lower-casing done in parse.
     */
    private static final Map<String, Integer> RESET_TYPES = new ArrayMap<>();
    private static final Map<String, Integer> FORCE_UPDATES = new ArrayMap<>();

    static {

        RESET_TYPES.put("0", UpdateManager.RESET_TYPE_NONE);
        RESET_TYPES.put("1", UpdateManager.RESET_TYPE_FACTORY);
        RESET_TYPES.put("2", UpdateManager.RESET_TYPE_ENTERPRISE);

        RESET_TYPES.put("none", UpdateManager.RESET_TYPE_NONE);
        RESET_TYPES.put("factory", UpdateManager.RESET_TYPE_FACTORY);
        RESET_TYPES.put("enterprise", UpdateManager.RESET_TYPE_ENTERPRISE);

        FORCE_UPDATES.put("0", UpdateManager.FORCE_UPDATE_NONE);
        FORCE_UPDATES.put("1", UpdateManager.FORCE_UPDATE_TRUE);

        FORCE_UPDATES.put("none", UpdateManager.FORCE_UPDATE_NONE);
        FORCE_UPDATES.put("true", UpdateManager.FORCE_UPDATE_TRUE);
        // "false" maps to the same value as "none", so only "1" and "true" ask for a forced update
        // by name.
        FORCE_UPDATES.put("false", UpdateManager.FORCE_UPDATE_NONE);

    }

    private File _ota;
    private String _resetType;
    private String _forceUpdate;
    private final UpdateManager _updateManager;

    public StatementUpdate(Context context, boolean local, Map<String, String> defaults, Publisher publisher) {

        super(StatementTypes.UPDATE, context, 1, 3, local, defaults, publisher);

        _updateManager = new UpdateManager(context);

    }

    /**
     * Tokens missing from the tables fall back differently: an unknown reset type becomes no
     * reset, but an unknown force value becomes a forced update.
     */
    @Override
    public boolean execute(StatementObserver observer) {

        // get reset type

        int reset = RESET_TYPES.containsKey(_resetType) ? RESET_TYPES.get(_resetType) : UpdateManager.RESET_TYPE_NONE;

        // get force update

        int force = FORCE_UPDATES.containsKey(_forceUpdate) ? FORCE_UPDATES.get(_forceUpdate) : UpdateManager.FORCE_UPDATE_TRUE;

        // apply update

        return _updateManager.apply(_ota, UpdateManager.ACTION_INSTALL_UPDATE_QUERY, reset, force);

    }

    /**
     * Needs at least one argument, the OTA path. Values taken from the defaults are stored as
     * given, not lower-cased, so a default "Factory" matches no key and execute treats it as no
     * reset.
     */
    @Override
    public boolean parse(String[] args) {

        // set update file

        _ota = new File(args[0]);

        // set reset type

        _resetType = (args.length > 1) ? args[1].toLowerCase(Locale.ROOT) : getDefault(ScriptDefaults.Keys.STATEMENT_UPDATE_RESET_TYPE);

        // set force update

        _forceUpdate = (args.length > 2) ? args[2].toLowerCase(Locale.ROOT) : getDefault(ScriptDefaults.Keys.STATEMENT_UPDATE_FORCE_UPDATE);

        return true;

    }

    @Override
    public String toString() {

        return getType().name() + " " + _ota.getAbsolutePath() + " " + _resetType + " " + _forceUpdate;

    }

}
