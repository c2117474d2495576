package com.belnozo.util.threading;

/**
 * The work of a LoopingThread: enter() once, loop() while it returns true, then leave().
 */
public interface Loopable {
    void enter();

    /**
     * @return false to end the loop.
     */
    boolean loop();

    void leave();
}
