/*
 * Passes the component named by the single script argument to ApplicationManager.disown and
 * returns that result as the statement outcome. The component string is passed on unchanged, and
 * toString echoes it after the type name.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;

import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.system.ApplicationManager;

import java.util.Map;

public class StatementDisown extends Statement {
    private String _component;

    private final ApplicationManager _applicationManager;

    public StatementDisown(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher) {
        super(StatementTypes.DISOWN, context, 1, ignoreOutcome, defaults, publisher);
        _applicationManager = new ApplicationManager(context);
    }

    @Override
    public boolean execute(StatementObserver observer) {
        return _applicationManager.disown(_component);
    }

    @Override
    public boolean parse(String[] args) {
        // The first argument is stored as given. Any parsing or checking of the component is left
        // to ApplicationManager.
        _component = args[0];
        return true;
    }

    @Override
    public String toString() {
        return getType().name() + " " + _component;
    }
}
