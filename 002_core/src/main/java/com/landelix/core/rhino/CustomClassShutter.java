/*
 * Decides which Java classes Rhino scripts may reach. A name is refused if it equals a hidden
 * entry or sits under it as a member or nested class; otherwise it is allowed when it starts with
 * any visible prefix, seeded from the defaults. Callers can widen access by adding prefixes to the
 * list that visibleClasses returns.
 */
package com.landelix.core.rhino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.ClassShutter;

public class CustomClassShutter implements ClassShutter {
    private List<String> visible = Collections.synchronizedList(new ArrayList<String>());
    String[] defaultClasses = new String[] {
        "java.util",
        "java.lang",
        "java.net.URI",
        "org.apache.http",
        "com.landelix.internal.api",
        "com.landelix.api",
        "com.landelix.agent.api",
    };
    // Process control and reflection in java.lang stay hidden, with their nested classes.
    String[] hiddenClasses = new String[] {
        "java.lang.Runtime",
        "java.lang.Process",
        "java.lang.ProcessBuilder",
        "java.lang.ProcessHandle",
        "java.lang.System",
        "java.lang.Class",
        "java.lang.ClassLoader",
        "java.lang.reflect",
        "java.lang.invoke",
    };

    public CustomClassShutter() {
        visible.addAll(Arrays.asList(defaultClasses));
    }

    public boolean visibleToScripts(String fullClassName) {
        // Hidden entries are checked first because java.lang is itself a visible prefix; with the
        // loops reversed, java.lang.Runtime would pass.
        for (String hidden : hiddenClasses) {
            if (fullClassName.equals(hidden) || fullClassName.startsWith(hidden + ".") || fullClassName.startsWith(hidden + "$")) {
                return false;
            }
        }
        for (String prefix : visible) {
            if (fullClassName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public List<String> visibleClasses() {
        return visible;
    }
}
