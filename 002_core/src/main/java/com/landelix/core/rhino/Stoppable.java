/*
 * Declares a single hook, stopIfNeeded, for work that can be halted.
 */
package com.landelix.core.rhino;

public interface Stoppable {
    void stopIfNeeded();
}
