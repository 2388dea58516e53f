/*
 * Package-private subclass whose two constructors only pass their arguments to the superclass.
 */
package com.landelix.core.util;

class LogglyHandler extends biz.teldeno.loggly.LogglyHandler {
    public LogglyHandler(String inputUrl) {
        super(inputUrl);
    }

    public LogglyHandler(String inputUrl, int maxThreads, int backlog) {
        super(inputUrl, maxThreads, backlog);
    }
}
