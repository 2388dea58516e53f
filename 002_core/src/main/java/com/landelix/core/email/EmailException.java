package com.landelix.core.email;

/**
 * A mail could not be handed to Amazon SES or the SMTP server; the cause says why.
 */
public class EmailException extends Exception {
    /**
     * The only constructor, so every instance is built with both a message and a cause.
     */
    public EmailException(String message, Throwable cause) {
        super(message, cause);
    }
}
