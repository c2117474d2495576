/*
 * Keeps the current State and passes it incoming data through handle and periodic ticks through
 * update, switching to whichever state either call returns. Transitions run under the object lock.
 * switchTo calls leave on the old state and then enter on the new one, and does neither when the
 * same instance comes back. Neither the constructors nor reset call enter or leave.
 */
package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.util.Log;

/**
 * Scan2Deploy
 * Automata Class
 * This class is what keeps the app moving, through states by updating them
 * with what are received notifications
 **/
public class Automata {
    private final Context _context;
    private final Publisher _publisher;
    /**
     * volatile so that getState, which is not synchronized, still sees the latest state.
     */
    private volatile State _state;

    public Automata(Context context, Publisher publisher) {
        this(context, publisher, new BarcodeState(context, publisher));
    }

    public Automata(Context context, Publisher publisher, State initialState) {
        _context = context;
        _publisher = publisher;
        _state = initialState;
    }

    public synchronized void reset() {
        _state = new BarcodeState(_context, _publisher);
    }

    public synchronized void handle(DataTypes dataType, String data) {
        Log.d("Scan2Deploy", "handling data w/ type " + dataType.name() + " for state " + _state);
        State nextState = _state.handle(dataType, data);
        if (nextState != null) {
            Log.d("Scan2Deploy", "switching to state " + nextState);
            switchTo(nextState);
        }
    }

    public synchronized void update() {
        State nextState = _state.update();
        if (nextState != null) {
            Log.d("Scan2Deploy", "switching to state " + nextState);
            switchTo(nextState);
        }
    }

    private void switchTo(State nextState) {
        if (_state != nextState) {
            _state.leave();
            _state = nextState;
            _state.enter();
        }
    }

    public State getState() {
        return _state;
    }
}
