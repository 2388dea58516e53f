/*
 * Tests the e-mail classes from template to delivery. Template mails go to the local SES service
 * on port 8005 and to a local request recorder. An SES refusal must come back as EmailException.
 * SMTP delivery is checked against GreenMail with and without login, and mock mode must print the
 * rendered mail instead of sending it. Each test gets its Email or TemplateEmail from a Guice
 * injector over MailConfig, whose arguments choose mock mode, the SMTP user and the SES endpoint.
 */
package com.landelix.core.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Guice;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class EmailTest {
    @Test
    public void templateMailGoesThroughSes() throws Exception {
        // nanoTime makes the subject unique, so the lookup below finds this run's mail among
        // everything the store has kept.
        String subject = "Welcome " + System.nanoTime();
        send(new MailConfig(false, ""), subject);
        InputStream in = new URL("http://localhost:8005/store").openStream();
        JsonNode sent = null;
        // The loop keeps the last match; if none matches, sent stays null and the next assertion
        // fails with a NullPointerException.
        for (JsonNode mail : new ObjectMapper().readTree(in).get("emails")) {
            if (subject.equals(mail.get("subject").getTextValue())) {
                sent = mail;
            }
        }
        in.close();
        assertEquals("Acme Support <support@acme.example>", sent.get("from").getTextValue());
        // aws-ses-v2-local keeps only the first recipient of a SES v1 SendEmail
        assertEquals("ann@example.com", sent.get("destination").get("to").get(0).getTextValue());
        assertEquals("Hello Ann,\nyour code is 42.\n", sent.get("body").get("text").getTextValue());
        assertEquals("<p>Hello <b>Ann</b>, your code is 42.</p>\n", sent.get("body").get("html").getTextValue());

        // what goes on the wire names every recipient
        final StringBuilder request = new StringBuilder();
        // Port 0 lets the system pick a free port, so the recorder never clashes with the SES
        // service on 8005.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            // The \A delimiter makes the Scanner return the whole form body as one token, which is
            // then URL-decoded so the check below can read the parameter names plainly.
            request.append(URLDecoder.decode(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), "UTF-8"));
            byte[] ok = "<SendEmailResponse><SendEmailResult><MessageId>1</MessageId></SendEmailResult></SendEmailResponse>".getBytes();
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        recorder.start();
        // The third MailConfig argument sends SES requests to the recorder instead of port 8005.
        send(new MailConfig(false, "", "http://localhost:" + recorder.getAddress().getPort()), subject);
        recorder.stop(0);
        // Both recipients must appear as numbered ToAddresses members, Ann as member 1 and Bob as
        // member 2, in the order the list was passed.
        assertTrue(request.toString(), request.toString().contains("Destination.ToAddresses.member.1=ann@example.com&Destination.ToAddresses.member.2=bob@example.com"));
    }

    @Test
    public void sesRefusalFailsTheSend() throws Exception {
        // No subject is set, so the SES service refuses the mail, and the refusal must surface as
        // an EmailException carrying the service's message.
        Email email = Guice.createInjector(new MailConfig(false, "")).getInstance(Email.class);
        email.setTo(Emails.make("Ann", "ann@example.com"));
        email.setMessage("a mail without a subject");
        try {
            email.send();
            fail("a mail that SES refused must not pass as sent");
        } catch (EmailException e) {
            assertEquals("Service exception from Amazon", e.getMessage());
        }
    }

    /**
     * Sends the welcome templates from the support address to Ann and Bob. The code is put on the
     * mail itself while the name comes in the model map, and both reach the rendered text and
     * HTML, e.g. "Hello Ann, your code is 42."
     */
    private static void send(MailConfig config, String subject) {
        TemplateEmail email = Guice.createInjector(config).getInstance(TemplateEmail.class);
        email.put("code", 42);
        email.safelySendEmail(Emails.SUPPORT, Arrays.asList(Emails.make("Ann", "ann@example.com"), Emails.make("Bob", "bob@example.com")),
                subject, "emails/welcome.txt.vm", "emails/welcome.html.vm", Collections.<String, Object>singletonMap("name", "Ann"));
    }

    @Test
    public void smtpSendsTextHtmlAndBoth() throws Exception {
        // GreenMail listens on port 25 here; with an empty SMTP user the mail goes there and not
        // to the bound port 3025, which SmtpPort keeps for logins.
        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        smtp.start();
        Email email = Guice.createInjector(new MailConfig(false, "")).getInstance(Email.class);
        // Switches this Email from SES to SMTP; the same instance is then reused for three sends,
        // changing only subject and bodies.
        email.setUsingAmazon(false);
        email.setFrom(Emails.SALES);
        email.setTo(Emails.make("Ann", "ann@example.com"));
        email.setSubject("text");
        email.setMessage("plain body");
        email.send();
        email.setSubject("html");
        // Clearing the text leaves only the HTML body, so the second mail is text/html.
        email.setMessage(null);
        email.setHtmlMessage("<b>html body</b>");
        email.send();
        email.setSubject("both");
        // The text is set again while the HTML from before is kept, so the third mail carries both
        // bodies.
        email.setMessage("plain body");
        email.send();

        MimeMessage[] got = smtp.getReceivedMessages();
        assertEquals(3, got.length);
        for (MimeMessage m : got) {
            assertEquals("Acme Sales <sales@acme.example>", m.getFrom()[0].toString());
            assertEquals("Ann <ann@example.com>", m.getAllRecipients()[0].toString());
        }
        assertEquals("text", got[0].getSubject());
        assertTrue(got[0].getContentType().startsWith("text/plain"));
        assertEquals("plain body", got[0].getContent().toString().trim());
        assertEquals("html", got[1].getSubject());
        assertTrue(got[1].getContentType().startsWith("text/html"));
        // A mail with both bodies arrives as multipart/alternative, with the text part first and
        // the HTML part second.
        MimeMultipart both = (MimeMultipart) got[2].getContent();
        assertTrue(both.getContentType().startsWith("multipart/alternative"));
        assertEquals("plain body", both.getBodyPart(0).getContent().toString().trim());
        assertEquals("<b>html body</b>", both.getBodyPart(1).getContent().toString().trim());
        smtp.stop();
    }

    @Test
    public void smtpLogsInOnTheConfiguredPortAndRefusesBlankMail() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        smtp.start();
        // The GreenMail login "mailer" and password match the SmtpUsername passed to MailConfig
        // and the SmtpPassword it binds.
        smtp.setUser("mailer@acme.example", "mailer", "smtp-secret");
        Email email = Guice.createInjector(new MailConfig(false, "mailer")).getInstance(Email.class);
        email.setUsingAmazon(false);
        email.setTo(Emails.make("Bob", "bob@example.com"));
        email.setSubject("with login");
        email.setMessage("body");
        email.send();
        assertEquals(1, smtp.getReceivedMessages().length);
        // No sender was set, so the mail comes from the support address.
        assertEquals("Acme Support <support@acme.example>", smtp.getReceivedMessages()[0].getFrom()[0].toString());

        // With the text cleared and no HTML ever set, the mail has no body. The refusal is a
        // RuntimeException, and the count check after it shows nothing reached the server.
        email.setMessage(null);
        try {
            email.send();
            fail("a mail with no body must be refused");
        } catch (RuntimeException e) {
            assertEquals("Won't send blank message", e.getMessage());
        }
        assertEquals(1, smtp.getReceivedMessages().length);
        smtp.stop();
    }

    @Test
    public void mockModePrintsTheRenderedMailAndSendsNothing() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        smtp.start();
        // System.out is swapped for a buffer to capture what mock mode prints, and is restored in
        // finally so later tests keep the console.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            TemplateEmail email = Guice.createInjector(new MailConfig(true, "")).getInstance(TemplateEmail.class);
            email.setUsingAmazon(false);
            email.put("code", 7);
            email.safelySendEmail(Emails.BILLING, Emails.make("Ann", "ann@example.com"), "Mocked",
                    "emails/welcome.txt.vm", "emails/welcome.html.vm", Collections.<String, Object>singletonMap("name", "Cy"));
        } finally {
            System.setOut(console);
            smtp.stop();
        }
        // Mock mode reaches no SMTP server, even with usingAmazon false.
        assertEquals(0, smtp.getReceivedMessages().length);
        // Line separators are normalized to \n so the comparison holds on any platform; the HTML
        // message is printed before the text message.
        assertEquals("From: Acme Billing <billing@acme.example>\nTo: Ann <ann@example.com>\nSubject: Mocked\n"
                + "HTML Message:\n<p>Hello <b>Cy</b>, your code is 7.</p>\n\nMessage:\nHello Cy,\nyour code is 7.\n\n",
                printed.toString("UTF-8").replace(System.lineSeparator(), "\n"));
    }
}
