package com.landelix.core.selenium;

/**
 * One row of a Selenium script: a command with its target and value, or a comment.
 */
public class Statement {
    private String command;
    private String target;
    private String value;
    private String comment;

    /**
     * Command rows leave comment null, and that null is what isComment checks.
     */
    public Statement(String command, String target, String value) {
        this.command = command;
        this.target = target;
        this.value = value;
    }

    public Statement(String comment) {
        this.comment = comment;
    }

    public String getCommand() {
        return command;
    }

    public String getTarget() {
        return target;
    }

    public String getValue() {
        return value;
    }

    public String getComment() {
        return comment;
    }

    /**
     * A row made with the one-argument constructor is a comment, unless the comment given was
     * null.
     */
    public boolean isComment() {
        return comment != null;
    }
}
