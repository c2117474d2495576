package com.belnozo.scan2deploy.fsm;

import android.content.Context;

import com.belnozo.scan2deploy.R;

/**
 * Base class for the FSM states.
 *
 * It provides (implementation of) the <code>abort</code> and <code>close</code> commands -- which make the
 * <code>update</code> method return <code>ErrorState</code>.
 *
 */

public abstract class NullState extends State {
    protected final Context _context;
    protected Publisher _publisher;
    /**
     * Static, so one abort affects every state instance; volatile, so an abort set from input is
     * seen by the thread calling update(). It is only ever set to true here.
     */
    protected static volatile boolean _isAborted = false;

    /**
     * Constructor for a handling state
     * @param context of application
     * @param publisher to inform user about FSM progress
     */
    public NullState(Context context, Publisher publisher) {
        _context = context;
        _publisher = publisher;
    }

    @Override
    public void enter() {
    }

    @Override
    public void leave() {
    }

    /**
     * Method for handling data arriving on input.
     * The <code>abort</code> command kills the whole FSM -- it makes the <code>update</code> function return
     * <code>ErrorState</code> -- and no state will be able to proceed further.
     * The <code>close</code> command additionally makes the publisher quit.
     *
     * @param type Type of incoming data
     * @param data Data
     * @return State
     */
    @Override
    public State handle(DataTypes type, String data) {
        // Commands are matched ignoring case against the localized abort and close strings.
        if (type == DataTypes.INPUT && data.equalsIgnoreCase(getAbortText())) {
            _isAborted = true;
       } else if (type == DataTypes.INPUT && data.equalsIgnoreCase(getCloseText())) {
           _isAborted = true;
           _publisher.quit();
       }

        // handle never switches state itself. The abort takes effect on the next update(), which
        // returns ErrorState.
        return null;
    }

    /**
     * Basic update returns ErrorState once the FSM has been aborted, null otherwise
     * @return State
     */
    @Override
    public State update() {
        // The ErrorState built on abort carries a null json.
        if(_isAborted)
            return new ErrorState(_context, _publisher, null, _context.getString(R.string.aborted_strong));
        else
            return null;
    }

    protected Context getContext() {
        return _context;
    }
    String getCloseText() {
        return _context.getString(R.string.close);
    }
    String getAbortText() {
        return _context.getString(R.string.abort);
    }
    String getFailedText() {
        return _context.getString(R.string.failed_strong);
    }
}
