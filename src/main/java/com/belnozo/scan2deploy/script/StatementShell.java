/*
 * Runs a shell command built from the script arguments. Commands beginning "am broadcast" or "am
 * start" with more than two arguments are handed instead to a StatementBroadcast or
 * StatementStart. That delegate is built with this statement's context, outcome flag, defaults and
 * publisher, and it parses the full argument array. execute runs the delegate when one exists and
 * otherwise calls ApplicationManager.shell.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;

import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.StringUtils;
import com.belnozo.util.system.ApplicationManager;

import java.util.Map;

public class StatementShell extends Statement {

    private String[] _arguments;

    private Statement _intentStatement = null;

    public StatementShell(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher) {
        super(StatementTypes.SHELL, context, 1, Integer.MAX_VALUE, ignoreOutcome, defaults, publisher);
    }

    @Override
    public boolean execute(StatementObserver observer) throws ScriptRunException {
        if (_intentStatement != null)
            return _intentStatement.execute(observer);
        else
            return ApplicationManager.shell(_arguments);
    }

    @Override
    public boolean parse(String[] args) throws ScriptParseException {
        _arguments = args;

        // The length check sends a bare "am start" (two arguments) to the shell rather than to a
        // delegate. Any other "am" subcommand also goes to the shell.
        if (args.length > 2 && args[0].equals("am")) {
            if (args[1].equals("broadcast")) {
                _intentStatement = new StatementBroadcast(getContext(), ignoreOutcome(), _defaults, _publisher);
                _intentStatement.parse(args);
            } else if (args[1].equals("start")) {
                _intentStatement = new StatementStart(getContext(), ignoreOutcome(), _defaults, _publisher);
                _intentStatement.parse(args);
            }
        }

        // parse returns true whichever path is taken.
        return true;
    }

    @Override
    public String toString() {
        // The raw arguments are echoed even when a delegate will run.
        return getType().name() + " " + StringUtils.toString(_arguments);
    }
}
