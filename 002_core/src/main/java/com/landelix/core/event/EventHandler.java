/*
 * Callback contract: a handler receives a source and a target and may throw any exception.
 */
package com.landelix.core.event;

public interface EventHandler {
    public void handle(Object source, Object target) throws Exception;
}
