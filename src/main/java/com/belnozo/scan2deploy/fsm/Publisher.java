package com.belnozo.scan2deploy.fsm;

/**
 * Interface for messaging various info to outside (e.g. to user or notifications)
 */
public interface Publisher {
    void show(String text);
    /**
     * publish takes a String.format pattern and its arguments.
     */
    void publish(String format, Object... args);
    void quit();
}
