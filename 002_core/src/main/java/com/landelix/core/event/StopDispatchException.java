package com.landelix.core.event;

/**
 * A special exception that when thrown from an {@link EventHandler}, causes
 * the dispatcher to stop processing handlers.
 */
public class StopDispatchException extends Exception {
    /**
     * The message should say why dispatch stopped, since the exception only serves as a control
     * signal.
     */
    public StopDispatchException(String message) {
        super(message);
    }
}
