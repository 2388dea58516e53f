/*
 * Scans script text for the data files it names and tells whether it drives a browser.
 */
package com.landelix.core.script;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestScriptParser {
    /**
     * Captures the quoted name passed to browserMob.getCSV, getFile or filePath; for example
     * browserMob.getCSV('users.csv') yields users.csv.
     */
    private static final Pattern SELENIUM_FILE_PATTERN = Pattern.compile("browserMob\\.(?:getCSV|getFile|filePath)\\(\\s*['\"]([ A-Za-z_0-9.-]+)['\"]\\s*\\)");

    public static Set<String> parseFileNames(String scriptContent) {
        if (scriptContent == null) {
            return Collections.emptySet();
        }

        Set<String> names = new HashSet<String>();
        Matcher matcher = SELENIUM_FILE_PATTERN.matcher(scriptContent);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }

        return names;
    }

    public static boolean isFullType(String script) {
        // True when the script opens a browser through either openBrowser call.
        return script.contains("browserMob.openBrowser(") || script.contains("browserMob.openBrowserWebDriver(");
    }

}
