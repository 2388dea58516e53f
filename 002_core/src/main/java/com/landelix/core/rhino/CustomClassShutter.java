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

    public CustomClassShutter() {
        visible.addAll(Arrays.asList(defaultClasses));
    }

    public boolean visibleToScripts(String fullClassName) {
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
