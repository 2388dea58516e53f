package com.landelix.core.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class TestScriptParserTest {
    @Test
    public void fileNamesFromTheFileCalls() {
        String script = "var rows = browserMob.getCSV('users.csv');\n"
                + "var f = browserMob.getFile( \"photo 1.jpg\" );\n"
                + "var p = browserMob.filePath('data_v2-final.txt');\n"
                + "browserMob.getCSV(name);\nbrowserMob.getCSV('../etc/passwd');\nother.getFile('x.txt');";
        assertEquals(new HashSet<String>(Arrays.asList("users.csv", "photo 1.jpg", "data_v2-final.txt")),
                TestScriptParser.parseFileNames(script));
        assertTrue(TestScriptParser.parseFileNames(null).isEmpty());
    }

    @Test
    public void fullTypeScriptsOpenABrowser() {
        assertTrue(TestScriptParser.isFullType("var s = browserMob.openBrowser();"));
        assertTrue(TestScriptParser.isFullType("var d = browserMob.openBrowserWebDriver();"));
        assertFalse(TestScriptParser.isFullType("var c = browserMob.openHttpClient();"));
    }
}
