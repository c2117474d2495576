/*
 * Starts an activity from the script arguments. parse builds an Intent once with
 * BundleUtils.parseIntentCommand, and execute starts it in a new task. Only
 * ActivityNotFoundException is caught, and it yields false.
 */
package com.belnozo.scan2deploy.script;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.BundleUtils;
import com.belnozo.util.StringUtils;

import java.util.Map;

public class StatementStart extends Statement {

    private String[] _arguments;
    private Intent _intent;

    public StatementStart(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher) {
        super(StatementTypes.START, context, 1, Integer.MAX_VALUE, ignoreOutcome, defaults, publisher);
    }

    @Override
    public boolean parse(String[] args) {
        _arguments = args;
        _intent = BundleUtils.parseIntentCommand(_arguments);
        return true;
    }

    @Override
    public boolean execute(StatementObserver observer) {
        boolean ret = true;

        try {
            // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a context that
            // is not an Activity. Adding it to the stored intent again on a later run changes
            // nothing.
            getContext().startActivity(_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    @Override
    public String toString() {
        return getType().name() + " " + StringUtils.toString(_arguments);
    }
}
