/*
 * Unchecked exception that StoppableContext throws to abort a running script.
 */
package com.landelix.core.rhino;

public class StoppedExecutionException extends RuntimeException {
    public StoppedExecutionException(String message) {
        super(message);
    }
}
