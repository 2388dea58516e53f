package com.landelix.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging front on java.util.logging: one logger named after the class that made the Log, with
 * printf-style arguments.
 */
public class Log {
    private final Logger logger;

    public Log() {
        // The caller is the class whose static or instance initializer made this Log.
        logger = Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
    }

    /**
     * Sends every record logged in this JVM to a Loggly input as well.
     */
    public static void useLoggly(String inputUrl) {
        // The handler goes on the root logger, so each call adds one more and every record is then
        // sent once per call.
        Logger.getLogger("").addHandler(new LogglyHandler(inputUrl));
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String msg, Object... args) {
        log(Level.FINE, msg, null, args);
    }

    /**
     * A Throwable passed after the message binds here as the cause, not as a format argument.
     */
    public void debug(String msg, Throwable t, Object... args) {
        log(Level.FINE, msg, t, args);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, null, args);
    }

    public void info(String msg, Throwable t, Object... args) {
        log(Level.INFO, msg, t, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, null, args);
    }

    public void warn(String msg, Throwable t, Object... args) {
        log(Level.WARNING, msg, t, args);
    }

    public void severe(String msg, Object... args) {
        log(Level.SEVERE, msg, null, args);
    }

    public void severe(String msg, Throwable t, Object... args) {
        log(Level.SEVERE, msg, t, args);
    }

    /**
     * Logs at severe and returns an unchecked exception carrying the message, for the caller to
     * throw.
     */
    public RuntimeException severeAndRethrow(String msg, Throwable t) {
        // No format arguments are passed, so the message is logged as given.
        severe(msg, t);
        return new RuntimeException(msg, t);
    }

    private void log(Level level, String msg, Throwable t, Object... args) {
        // Formatting only after the level check spares disabled levels the String.format cost.
        if (logger.isLoggable(level)) {
            // Messages without arguments are logged as given, so a '%' in them needs no escaping.
            String text = (args != null && args.length > 0) ? String.format(msg, args) : msg;
            // logp with the logger name as source class stops java.util.logging from inferring the
            // caller, which would be this Log class.
            logger.logp(level, logger.getName(), null, text, t);
        }
    }
}
