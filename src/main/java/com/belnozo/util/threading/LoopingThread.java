package com.belnozo.util.threading;

/**
 * Runs a Loopable on its own thread: enter() once, loop() while it returns true and quit() was
 * not called, then leave(). quit(), interrupt() and join() may be called from that thread itself,
 * where join() returns at once instead of waiting for itself.
 */
public class LoopingThread {
    private final Thread _thread;
    private volatile boolean _quit = false;

    public LoopingThread(final Loopable loopable) {
        _thread = new Thread(() -> {
            loopable.enter();
            while (!_quit && loopable.loop()) {
                // loop() does the work
            }
            loopable.leave();
        });
    }

    public void start() {
        _thread.start();
    }

    public void quit() {
        _quit = true;
    }

    public void interrupt() {
        _thread.interrupt();
    }

    public void join() throws InterruptedException {
        if (Thread.currentThread() != _thread)
            _thread.join();
    }
}
