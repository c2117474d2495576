package com.belnozo.scan2deploy.fsm;

/**
 * State abstract class
 *
 * It reacts to various input commands (parsing them prior to changing to a new state)
 * as well as input data objects.
 */

public abstract class State {
    /**
     * In NullState, a null from handle or update means staying in the current state; a returned
     * State is the next one.
     */
    public abstract void enter();
    public abstract State handle(DataTypes type, String data);
    public abstract State update();
    public abstract void leave();
}
