/*
 * Reads a Selenium test saved as an HTML table and turns it into BrowserMob JavaScript. parseHtml
 * takes the base URL from the link whose rel is selenium.base, makes each row of the first tbody a
 * command/target/value Statement and each HTML comment a comment Statement, then adds step
 * comments where needed. convertToJsScript walks that ordered list: plain comments open steps,
 * comments prefixed code: pass through as raw script, and commands become selenium calls, with
 * setTimeout, pause, open and waitForPageToLoad rewritten.
 */
package com.landelix.core.selenium;

import com.landelix.core.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class represents a selenium test script parsed from its HTML form.
 * <p/>
 * It can also convert itself to be valid BrowserMob script.
 */
public class SeleniumScript {
	/**
	 * Shared by all parses; a DocumentBuilder is not thread-safe, so parseHtml locks on it.
	 */
	private static final DocumentBuilder DB;

	static {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			// Skipping the external DTD keeps a DOCTYPE line from making the parser fetch it.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// external entities are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DB = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// A configuration failure surfaces as an error when the class is first loaded.
			throw new RuntimeException(e);
		}
	}

	public static SeleniumScript parseHtml(String html) throws IOException, SAXException {
		Document doc;
		// a DocumentBuilder parses one document at a time
		synchronized (DB) {
			// The markup must be well-formed XML, since an XML parser reads it.
			doc = DB.parse(new ByteArrayInputStream(html.getBytes("UTF-8")));
		}

		SeleniumScript script = new SeleniumScript();

		// Only the first link with rel selenium.base sets the base URL; without one it stays null.
		NodeList linkNodes = doc.getElementsByTagName("link");
		for (int i = 0; i < linkNodes.getLength(); i++) {
			Element e = (Element) linkNodes.item(i);
			if (!e.getNodeName().equals("link")) {
				continue;
			}

			if ("selenium.base".equals(e.getAttribute("rel"))) {
				script.setBaseUrl(e.getAttribute("href"));
				break;
			}
		}

		boolean hasComments = false;

		// Only the first tbody is read, and the document must have one.
		NodeList list = doc.getElementsByTagName("tbody").item(0).getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			// Whitespace text between rows is neither element nor comment and is skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;

				if (!e.getNodeName().equals("tr")) {
					continue;
				}

				// Cells are taken by position, so each row needs at least three td elements.
				NodeList cols = e.getElementsByTagName("td");
				String command = parse(cols.item(0));
				String target = parse(cols.item(1));
				String value = parse(cols.item(2));

				script.addStatement(new Statement(command, target, value));
			} else if (node.getNodeType() == Node.COMMENT_NODE) {
				Comment c = (Comment) node;
				script.addStatement(new Statement(c.getTextContent()));
				hasComments = true;
			}
		}

		// Without authored comments, a step label goes before each open, clickAndWait or
		// waitForPageToLoad. For open, type, clickAndWait the list becomes Step 1, open, type,
		// Step 2, clickAndWait. The insert pushes the command to i + 1 and the extra i++ steps
		// past it; without it the same command would be found again forever.
		int artificialStepCount = 1;
		if (!hasComments) {
			for (int i = 0; i < script.statements.size(); i++) {
				String command = script.statements.get(i).getCommand();
				if ("open".equals(command) || "clickAndWait".equals(command) || "waitForPageToLoad".equals(command)) {
					script.statements.add(i, new Statement("Step " + artificialStepCount));
					i++;
					artificialStepCount++;
				}
			}
		}

		// The list must not be empty. When it starts with a command, a Start comment is put first
		// so conversion opens a step before that command.
		if (!script.statements.get(0).isComment()) {
			script.statements.add(0, new Statement("Start"));
		}

		return script;
	}

	private static String parse(Node node) {
		StringBuilder sb = new StringBuilder();
		parse(node, sb);
		return sb.toString();
	}

	/**
	 * Text nodes are appended in document order and elements are walked recursively; other node
	 * types add nothing.
	 */
	private static void parse(Node node, StringBuilder sb) {
		if (node.getNodeType() == Node.TEXT_NODE) {
			sb.append(node.getTextContent());
		} else if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element e = (Element) node;
			if (e.getNodeName().equalsIgnoreCase("br")) {
				// Written as a backslash and n so the generated JS string literal holds a newline
				// escape.
				sb.append("\\n");
			} else {
				NodeList children = e.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					parse(children.item(i), sb);
				}
			}
		}
	}

    private String baseUrl;
    /**
     * Ordered as in the table; parseHtml inserts step comments into it directly.
     */
    private List<Statement> statements = new ArrayList<Statement>();

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void addStatement(Statement statement) {
        statements.add(statement);
    }

    public List<Statement> getStatements() {
        // Returns the live list, so changes made through it affect conversion.
        return statements;
    }

    /**
     * Counts only commands, from 1: i = 1 returns the first command; 0 or more than the number of
     * commands gives null.
     */
    public Statement getNonCommentStatement(int i) {
        int c = 0;
        for (Statement statement : statements) {
            if (!statement.isComment()) {
                if (++c == i) {
                    return statement;
                }
            }
        }

        return null;
    }

    /**
     * Converts the Selenium script to a valid BrowserMob script.
     *
     * @return valid BrowserMob script.
     */
    public String convertToJsScript() {
        return convertToJsScript(false);
    }

    /**
     * Converts the Selenium script to a valid BrowserMob script.
     *
     * @param excludeThirdParties whether to block requests by default from third parties (if true, requests from Google Analytics, QuantServe, etc are blocked).
     * @return valid BrowserMob script.
     */
    public String convertToJsScript(boolean excludeThirdParties) {
        StringBuilder sb = new StringBuilder();

        // The generated script opens a browser, sets a timeout and wraps all steps in one
        // transaction.
        sb.append("var selenium = browserMob.openBrowser();\n");

        if (excludeThirdParties) {
            // block third parties by default
            sb.append("var c = browserMob.getActiveHttpClient();\n");
            sb.append("\n");
            // Four backslashes here become two in the generated JS string and one in the regular
            // expression, so each dot matches only a dot.
            sb.append("c.blacklistRequests(\"http(s)?://www\\\\.google-analytics\\\\.com/.*\", 200);\n");
            sb.append("c.blacklistRequests(\"http://.*\\\\.quantserve.com/.*\", 200);\n");
            sb.append("c.blacklistRequests(\"http://www\\\\.quantcast.com/.*\", 200);\n");
            sb.append("c.blacklistRequests(\"http://c\\\\.compete\\\\.com/.*\", 200);\n");
            sb.append("c.blacklistRequests(\"http(s)?://s?b\\\\.scorecardresearch\\\\.com/.*\", 200);\n");
            sb.append("c.blacklistRequests(\"http://s\\\\.stats\\\\.wordpress\\\\.com/.*\", 200);\n");
            sb.append("c.blacklistRequests(\"http://partner\\\\.googleadservices\\\\.com/.*\", 200);\n");
            sb.append("c.blacklistRequests(\"http://ad\\\\.adtegrity\\\\.net/.*\", 200);\n");
            sb.append("c.blacklistRequests(\"http://ad\\\\.doubleclick\\\\.net/.*\", 200);\n");
            sb.append("c.blacklistRequests(\"http(s)?://connect\\\\.facebook\\\\.net/.*\", 200);\n");
            sb.append("c.blacklistRequests(\"http://platform\\\\.twitter\\\\.com/.*\", 200);\n");
            sb.append("c.blacklistRequests(\"http://.*\\\\.addthis\\\\.com/.*\", 200);\n");
            sb.append("c.blacklistRequests(\"http://widgets\\\\.digg\\\\.com/.*\", 200);\n");
            sb.append("c.blacklistRequests(\"http://www\\\\.google\\\\.com/buzz/.*\", 200);\n");
        }

        sb.append("\n");
        sb.append("var timeout = 30000;\n");
        sb.append("selenium.setTimeout(timeout);\n");
        sb.append("\n");
        sb.append("var tx = browserMob.beginTransaction();\n");

        // The first step is bound to var step and has no endStep before it; later steps close the
        // previous one first.
        boolean firstStep = true;

        // Tracks the timeout currently in force, starting at the 30000 written above.
        long lastTimeoutArg = 30000;

        for (Statement statement : statements) {
            if (statement.isComment()) {
                String comment = statement.getComment();
                // Text after code: is copied as raw script, so code: var x = 1; emits var x = 1;
                if (comment.startsWith("code:")) {
                    sb.append(comment.substring(5).trim()).append("\n");
                } else {
                    if (!firstStep) {
                        sb.append("browserMob.endStep();\n");
                    }
                    sb.append("\n");
                    if (firstStep) {
                        sb.append("var step = ");
                    }
                    // Backslashes are doubled before quotes are escaped, so the label becomes a
                    // valid JS string literal.
                    sb.append("browserMob.beginStep(").append("\"").append(escape(comment.replace("\\", "\\\\"))).append("\"").append(");\n");
                    firstStep = false;
                }
            } else {
                String command = statement.getCommand();
                String target = statement.getTarget();
                String value = statement.getValue();

                // The number is read from target, else value; if neither parses, the previous
                // timeout is written again. Values beyond int range fail to parse too.
                if ("setTimeout".equals(command)) {
                    try {
                        lastTimeoutArg = Integer.parseInt(target);
                    } catch (NumberFormatException nfe) {
                        try {
                            lastTimeoutArg = Integer.parseInt(value);
                        } catch (NumberFormatException nfe2) {
                            // swallow this one
                        }
                    }
                    sb.append("timeout = ").append(lastTimeoutArg).append(";\n");
                    sb.append("selenium.setTimeout(").append(lastTimeoutArg).append(");\n");

                    continue;
                }

                // Same parsing as setTimeout; a zero or unparseable pause emits nothing.
                if ("pause".equals(command)) {
                    long pauseTime = 0;
                    try {
                        pauseTime = Integer.parseInt(target);
                    } catch (NumberFormatException nfe) {
                        try {
                            pauseTime = Integer.parseInt(value);
                        } catch (NumberFormatException nfe2) {
                            //swallow
                        }
                    }

                    if (pauseTime > 0) {
                        sb.append("browserMob.pause(").append(pauseTime).append(");\n");
                    }

                    continue;
                }

                // A path starting with / replaces the base URL's path, giving an absolute address;
                // with no base URL or a bad one, new URL throws and the path is kept.
                if ("open".equals(command) && target.startsWith("/")) {
                    try {
                        target = new URL(new URL(getBaseUrl()), target).toString();
                    } catch (MalformedURLException whatever) {
                        // whatever, swallow it
                    }
                }

                // The argument is written unquoted. With timeout at 30000, an empty target or one
                // of 30000 gives waitForPageToLoad(timeout); a target of 60000 gives
                // waitForPageToLoad(60000).
                if ("waitForPageToLoad".equals(command)) {
                    String arg = "timeout";
                    if (TextUtils.stringSet(target)
                            && !target.equals(String.valueOf(lastTimeoutArg))) {
                        arg = target;
                    } else if (TextUtils.stringSet(value)
                            && !value.equals(String.valueOf(lastTimeoutArg))) {
                        arg = value;
                    }
                    sb.append("selenium.waitForPageToLoad(").append(arg).append(");\n");
                } else {
                    boolean addWaitFor = false;
                    // clickAndWait becomes selenium.click(...) followed by a wait on the current
                    // timeout.
                    if (command.endsWith("AndWait")) {
                        command = command.substring(0, command.indexOf("AndWait"));
                        addWaitFor = true;
                    }

                    sb.append("selenium.").append(command).append("(");
                    // Each non-empty argument is quoted and has its double quotes escaped.
                    if (TextUtils.stringSet(target)) {
                        sb.append("\"").append(escape(target)).append("\"");
                    }

                    if (TextUtils.stringSet(value)) {
                        sb.append(", \"").append(escape(value)).append("\"");
                    }

                    sb.append(");\n");

                    if (addWaitFor) {
                        sb.append("selenium.waitForPageToLoad(timeout);\n");
                    }
                }
            }
        }

        // Closes the last step, then the transaction opened at the top.
        sb.append("browserMob.endStep();\n");
        sb.append("\n");
        sb.append("browserMob.endTransaction();\n");

        return sb.toString();
    }

    /**
     * Puts a backslash before each double quote: say "hi" becomes say \"hi\".
     */
    private String escape(String s) {
        return s.replaceAll("\"", "\\\\\"");
    }
}
