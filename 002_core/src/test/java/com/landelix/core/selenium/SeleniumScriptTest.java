package com.landelix.core.selenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class SeleniumScriptTest {
    private static String table(String rows) {
        return "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
                + "<link rel=\"selenium.base\" href=\"http://shop.example.com/\" /><title>t</title></head>"
                + "<body><table><thead><tr><td>t</td></tr></thead><tbody>" + rows + "</tbody></table></body></html>";
    }

    private static String row(String command, String target, String value) {
        return "<tr><td>" + command + "</td><td>" + target + "</td><td>" + value + "</td></tr>";
    }

    @Test
    public void tableWithoutCommentsGetsNumberedSteps() throws Exception {
        SeleniumScript script = SeleniumScript.parseHtml(table(row("open", "/login", "")
                + row("type", "id=name", "say \"hi\"") + row("clickAndWait", "id=go", "")
                + row("setTimeout", "60000", "") + row("pause", "500", "")
                + row("waitForPageToLoad", "", "") + row("verifyText", "css=h1", "Hi<br/>there")));
        assertEquals("http://shop.example.com/", script.getBaseUrl());
        assertEquals("type", script.getNonCommentStatement(2).getCommand());
        assertEquals("var selenium = browserMob.openBrowser();\n"
                + "\n"
                + "var timeout = 30000;\n"
                + "selenium.setTimeout(timeout);\n"
                + "\n"
                + "var tx = browserMob.beginTransaction();\n"
                + "\n"
                + "var step = browserMob.beginStep(\"Step 1\");\n"
                + "selenium.open(\"http://shop.example.com/login\");\n"
                + "selenium.type(\"id=name\", \"say \\\"hi\\\"\");\n"
                + "browserMob.endStep();\n"
                + "\n"
                + "browserMob.beginStep(\"Step 2\");\n"
                + "selenium.click(\"id=go\");\n"
                + "selenium.waitForPageToLoad(timeout);\n"
                + "timeout = 60000;\n"
                + "selenium.setTimeout(60000);\n"
                + "browserMob.pause(500);\n"
                + "browserMob.endStep();\n"
                + "\n"
                + "browserMob.beginStep(\"Step 3\");\n"
                + "selenium.waitForPageToLoad(timeout);\n"
                + "selenium.verifyText(\"css=h1\", \"Hi\\nthere\");\n"
                + "browserMob.endStep();\n"
                + "\n"
                + "browserMob.endTransaction();\n", script.convertToJsScript());
    }

    @Test
    public void commentsNameStepsAndCarryCode() throws Exception {
        String js = SeleniumScript.parseHtml(table("<!--Home page-->" + row("open", "http://other.example.com/", "")
                + "<!--code: var n = 1;-->" + "<!--Search \"red shoes\" in C:\\shop-->" + row("clickAndWait", "id=search", ""))).convertToJsScript(true);
        assertTrue(js, js.contains("var step = browserMob.beginStep(\"Home page\");\nselenium.open(\"http://other.example.com/\");\n"
                + "var n = 1;\nbrowserMob.endStep();\n\nbrowserMob.beginStep(\"Search \\\"red shoes\\\" in C:\\\\shop\");\nselenium.click(\"id=search\");\n"));
        assertFalse(js, js.contains("Step 1"));
        assertTrue(js, js.startsWith("var selenium = browserMob.openBrowser();\nvar c = browserMob.getActiveHttpClient();\n"));
        assertTrue(js, js.contains("c.blacklistRequests(\"http(s)?://www\\\\.google-analytics\\\\.com/.*\", 200);\n"));
    }

    @Test
    public void lineBreakInTargetCellKeepsTheRowsValue() throws Exception {
        Statement statement = SeleniumScript.parseHtml(table(row("storeEval", "var a = 2;<br/>a * 21", "answer")))
                .getNonCommentStatement(1);
        assertEquals("var a = 2;\\na * 21", statement.getTarget());
        assertEquals("answer", statement.getValue());
    }

    @Test
    public void waitForPageToLoadChecksItsValueAgainstTheCurrentTimeout() throws Exception {
        String js = SeleniumScript.parseHtml(table(row("waitForPageToLoad", "", "30000")
                + row("waitForPageToLoad", "30000", "5000"))).convertToJsScript();
        assertTrue(js, js.contains("\nselenium.waitForPageToLoad(timeout);\n"));
        assertTrue(js, js.contains("\nselenium.waitForPageToLoad(5000);\n"));
    }

    @Test
    public void parsesFromSeveralThreadsAtOnce() throws Exception {
        final String html = table(row("open", "/login", "") + row("type", "id=name", "Ann"));
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> parsed = new ArrayList<Future<String>>();
        for (int i = 0; i < 400; i++) {
            parsed.add(pool.submit(() -> SeleniumScript.parseHtml(html).getNonCommentStatement(2).getValue()));
        }
        for (Future<String> value : parsed) {
            assertEquals("Ann", value.get());
        }
        pool.shutdown();
    }
}
