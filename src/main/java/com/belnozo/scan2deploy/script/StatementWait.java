/*
 * Pauses script execution for the number of milliseconds given as the statement's single argument.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.fsm.Publisher;

import java.util.Map;

public class StatementWait extends Statement {

    private long _timeout;

    public StatementWait(Context context, boolean local, Map<String, String> defaults, Publisher publisher) {
        super(StatementTypes.WAIT, context, 1, local, defaults, publisher);
    }

    /**
     * An interrupt ends the wait early but is only logged, and the statement still reports
     * success.
     */
    @Override
    public boolean execute(StatementObserver observer) {
        try {
            Thread.sleep(_timeout);
        } catch (InterruptedException e) {
            Log.w("Scan2Deploy", "interrupted exception", e);
        }
        return true;
    }

    @Override
    public boolean parse(String[] args) {

        // set timeout

        _timeout = Long.parseLong(args[0]);

        return true;

    }

    @Override
    public String toString() {

        return getType().name() + " " + _timeout;

    }

}
