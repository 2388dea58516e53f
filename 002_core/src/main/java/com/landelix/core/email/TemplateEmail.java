/*
 * Adds Velocity templates to Email. A plain text template and an optional HTML template are loaded
 * through the injected TemplateEngine, and variables go into one VelocityContext. send() then
 * merges each loaded template into the text or HTML body before handing off to the parent's
 * delivery. safelySendEmail wraps the whole set-up, load, bind and send sequence and logs any
 * failure instead of throwing it. The templates and the context live in fields, so they carry over
 * between sends on the same instance.
 */
package com.landelix.core.email;

import com.landelix.config.AwsAccessKey;
import com.landelix.config.AwsSecretKey;
import com.landelix.config.SmtpPassword;
import com.landelix.config.SmtpPort;
import com.landelix.config.SmtpServer;
import com.landelix.config.SmtpUsername;
import com.landelix.core.template.TemplateEngine;
import com.landelix.core.util.Log;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class TemplateEmail extends Email {
    private static final Log LOG = new Log();

    private TemplateEngine templateEngine;
    private Template template;
    private Template htmlTemplate;
    private VelocityContext velocityContext;

    @Inject
    public TemplateEmail(@AwsAccessKey String awsAccessKey,
                         @AwsSecretKey String awsSecretKey,
                         @Named("ees.endpoint") String endpoint,
                         @Named("mail.mock") boolean mock,
                         @SmtpServer String smtpServer,
                         @SmtpUsername String smtpUsername,
                         @SmtpPassword String smtpPassword,
                         @SmtpPort int smtpPort,
                         TemplateEngine templateEngine) {
        super(awsAccessKey, awsSecretKey, endpoint, mock, smtpServer, smtpUsername, smtpPassword, smtpPort);
        this.templateEngine = templateEngine;
        velocityContext = new VelocityContext();
    }

    /**
     * Must be called before send() for the text body to come from a template; failures from the
     * engine propagate to the caller.
     */
    public void template(String fileName) throws Exception {
        template = templateEngine.template(fileName);
    }

    public void htmlTemplate(String fileName) throws Exception {
        htmlTemplate = templateEngine.template(fileName);
    }

    /**
     * Values are looked up by name when the templates merge in send(), so puts must come before
     * send().
     */
    public void put(String name, Object value) {
        velocityContext.put(name, value);
    }

    /**
     * Sends the email and logs and swallows any errors
     */
    public void safelySendEmail(Emailable from, Emailable to, String subject, String template, String htmlTemplate, Map<String, Object> params) {
        // Wraps the single recipient in an immutable one-element list.
        safelySendEmail(from, Collections.singletonList(to), subject, template, htmlTemplate, params);
    }

    /**
     * Catches every Exception, including EmailException and merge failures, and only logs it, so
     * the caller can't tell whether the mail went out. The text template is always loaded, but the
     * HTML one only when its name is non-null; otherwise a template loaded by an earlier call on
     * this instance stays in place.
     */
    public void safelySendEmail(Emailable from, List<Emailable> to, String subject, String template, String htmlTemplate, Map<String, Object> params) {
        setSubject(subject);
        setFrom(from);
        setTo(to);

        try {
            template(template);
            if (htmlTemplate != null) {
                htmlTemplate(htmlTemplate);
            }
            if (params != null) {
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    put(param.getKey(), param.getValue());
                }
            }
            send();
        } catch (Exception e) {
            LOG.warn("Could not send template email to %s (subject was \"%s\")", e, to.toString(), subject);
        }
    }

    @Override
    public void send() throws EmailException {
        if (template != null) {
            StringWriter writer = new StringWriter();

            try {
                template.merge(velocityContext, writer);
            } catch (Exception e) {
                throw LOG.severeAndRethrow("Could not merge template", e);
            }
            setMessage(writer.toString());
        }

        if (htmlTemplate != null) {
            StringWriter writer = new StringWriter();

            try {
                htmlTemplate.merge(velocityContext, writer);
            } catch (Exception e) {
                throw LOG.severeAndRethrow("Could not merge template", e);
            }
            setHtmlMessage(writer.toString());
        }

        super.send();
    }
}
