/*
 * Builds one email through setters and sends it by one of three paths chosen in send(). It prints
 * the message to standard output in mock mode unless forced, sends it through Amazon SES when
 * usingAmazon is true (the default), and uses SMTP otherwise. Every path reads the same fields:
 * subject, sender, recipient list and a plain text and/or HTML body. Failures from the real paths
 * are wrapped in EmailException. AWS credentials, the SES endpoint and the SMTP settings are
 * injected by Guice at construction.
 */
package com.landelix.core.email;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient;
import com.amazonaws.services.simpleemail.model.Body;
import com.amazonaws.services.simpleemail.model.Content;
import com.amazonaws.services.simpleemail.model.Destination;
import com.amazonaws.services.simpleemail.model.MessageRejectedException;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;
import com.landelix.config.AwsAccessKey;
import com.landelix.config.AwsSecretKey;
import com.landelix.config.SmtpPassword;
import com.landelix.config.SmtpPort;
import com.landelix.config.SmtpServer;
import com.landelix.config.SmtpUsername;
import com.landelix.core.util.Log;
import com.landelix.core.util.TextUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

@SuppressWarnings({"FieldCanBeLocal"})
public class Email
{
    private static final Log LOG = new Log();

    private String subject;
    private Emailable from;
    // Package-visible recipient list, created empty in the constructor; setTo replaces its
    // contents and addTo appends to it.
    List<Emailable> to;
    private String message;
    private String htmlMessage;
    private String access;
    private String secret;
    // When true, send() prints the message instead of delivering it, unless force is set.
    private boolean mock = false;
    private String endpoint;
    private String smtpServer;
    private String smtpUsername;
    private String smtpPassword;
    private int smtpPort;
    // Selects SES over SMTP for real sends.
    private boolean usingAmazon = true;
    // Lets a mock-configured instance still deliver for real.
    private boolean force = false;

    public void setForce(boolean force) {
        this.force = force;
    }

    static {
        // Cuts the AWS SDK's per-request logging to warnings and above, once per class load.
        Logger.getLogger("com.amazonaws.request").setLevel(Level.WARNING);
    }

    @Inject public Email(@AwsAccessKey String awsAccessKey,
                         @AwsSecretKey String awsSecretKey,
                         @Named("ees.endpoint") String endpoint,
                         @Named("mail.mock") boolean mock,
                         @SmtpServer String smtpServer,
                         @SmtpUsername String smtpUsername,
                         @SmtpPassword String smtpPassword,
                         @SmtpPort int smtpPort)
    {
        this.access = awsAccessKey;
        this.secret = awsSecretKey;
        this.mock = mock;
        this.endpoint = endpoint;
        this.smtpServer = smtpServer;
        this.smtpUsername = smtpUsername;
        this.smtpPassword = smtpPassword;
        this.smtpPort = smtpPort;
        to = new LinkedList<Emailable>();
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setFrom(Emailable from)
    {
        this.from = from;
    }

    // Replaces every existing recipient with the single given one.
    public void setTo(Emailable to)
    {
        this.to.clear();
        addTo(to);
    }

    // Copies the elements into the internal list, so later changes to the caller's list don't
    // reach this email.
    public void setTo(List<? extends Emailable> to)
    {
        this.to.clear();
        this.to.addAll(to);
    }

    public void addTo(Emailable email)
    {
        this.to.add(email);
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setHtmlMessage(String htmlMessage)
    {
        this.htmlMessage = htmlMessage;
    }

    public String getMessage()
    {
        return message;
    }

    public String getHtmlMessage()
    {
        return htmlMessage;
    }

    // Mock mode is checked first, so with mail.mock on and force off no network call is made
    // whatever usingAmazon says. The catches go from subclass to superclass (rejection, then
    // service, then client exception), an order Java requires so that each gets its own message.
    public void send() throws EmailException {
        if (mock && !force) {
            sendMock();
        } else if (usingAmazon) {
            try {
                sendAmazon();
            } catch (MessageRejectedException e) {
                throw new EmailException("Message rejected from Amazon", e);
            } catch (AmazonServiceException e) {
                throw new EmailException("Service exception from Amazon", e);
            } catch (AmazonClientException e) {
                throw new EmailException("General Amazon client exception", e);
            }
        } else {
            try {
                sendSmtp();
            }
            catch (MessagingException e)
            {
                throw new EmailException("Problem sending SMTP email", e);
            }
        }
    }

    // Builds a MIME message on a fresh session and hands it to Transport.send, which blocks until
    // the server accepts or rejects it. A missing sender falls back to a fixed support address
    // with a display name, or to the bare address if the name can't be encoded.
    private void sendSmtp() throws MessagingException    {
        Session session = getMailSession();
        MimeMessage message = new MimeMessage(session);
        InternetAddress from;
        if (this.from != null) {
            from = makeAddress(this.from);
        } else {
            try {
                from = new InternetAddress("support@acme.example", "Acme Support");
            } catch (UnsupportedEncodingException e) {
                from = new InternetAddress("support@acme.example");
            }
        }
        message.setFrom(from);

        InternetAddress[] to;
        if (this.to != null) {
            // Recipients that fail to parse are dropped by makeAddresses, so the TO list can be
            // shorter than the recipient list.
            to = makeAddresses(this.to);
        } else {
            try {
                to = new InternetAddress[] { new InternetAddress("support@acme.example", "Acme Support") };
            } catch (UnsupportedEncodingException e) {
                to = new InternetAddress[] { new InternetAddress("support@acme.example") };
            }
        }
        message.setRecipients(Message.RecipientType.TO, to);
        message.setSubject(subject);

        // A text-only body goes out as text/plain and an HTML-only body as text/html. Neither
        // throws before any connection is made. Both builds the multipart below.
        if ((this.message != null) && (htmlMessage == null)) {
            message.setContent(this.message, "text/plain");
        } else if ((htmlMessage != null) && (this.message == null)) {
            message.setContent(htmlMessage, "text/html");
        } else if (htmlMessage == null) {
            throw new RuntimeException("Won't send blank message");
        } else {
            // fancy-pants with both HTML and alternative text format
            Multipart mp = new MimeMultipart("alternative");
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(htmlMessage, "text/html");
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(this.message);
            // Text goes in before HTML because in multipart/alternative the last part is the one a
            // mail client prefers when it can show it.
            mp.addBodyPart(textPart);
            mp.addBodyPart(htmlPart);
            message.setContent(mp);
        }

        Transport.send(message);
    }

    // Converts each recipient to an InternetAddress, with its display name when one is set and the
    // bare address if the name can't be encoded. A bare address that fails to parse is logged and
    // skipped instead of thrown, so the result may be empty.
    private InternetAddress[] makeAddresses(List<? extends Emailable> emails)
    {
        List<InternetAddress> addrs = new ArrayList<InternetAddress>();
        for (Emailable email : emails) {
            InternetAddress addr = null;
            if (email.getDisplayName() != null) {
                try {
                    addr = new InternetAddress(email.getEmail(), email.getDisplayName());
                } catch (UnsupportedEncodingException e) {
                    try {
                        addr = new InternetAddress(email.getEmail());
                    } catch (AddressException e1) {
                        LOG.info("Ignoring email %s", email.getEmail());
                    }
                }
            } else {
                try {
                    addr = new InternetAddress(email.getEmail());
                } catch (AddressException e) {
                    LOG.info("Ignoring email %s", email.getEmail());
                }
            }

            if (addr != null) {
                addrs.add(addr);
            }
        }

        return addrs.toArray(new InternetAddress[addrs.size()]);
    }

    // Unlike makeAddresses, a parse failure here propagates as AddressException; that is a
    // MessagingException, so send() reports it as an SMTP EmailException.
    private InternetAddress makeAddress(Emailable user) throws AddressException
    {
        try {
            if (user.getDisplayName() != null) {
                return new InternetAddress(user.getEmail(), user.getDisplayName());
            } else {
                return new InternetAddress(user.getEmail());
            }
        } catch (UnsupportedEncodingException e) {
            return new InternetAddress(user.getEmail());
        }
    }

    // Creates a new session for each send. With a username set, it turns on authentication and
    // STARTTLS, applies the configured port and gets credentials from the authenticator below.
    // Without one, only the host is set, so the port is left at JavaMail's default.
    private Session getMailSession() {
        Properties props = new Properties();
        props.put("mail.smtp.host", smtpServer);

        Session session;

        if (TextUtils.stringSet(smtpUsername)) {
            props.put("mail.smtp.user", smtpUsername);
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.port", String.valueOf(smtpPort));
            props.put("mail.smtp.starttls.enable", "true");
            session = Session.getInstance(props,
                                          new UsernamePasswordAuthenticator(smtpUsername,
                                                                            smtpPassword));
        } else {
            session = Session.getInstance(props);
        }

        session.setDebug(false);

        return session;
    }

    // Hands JavaMail the same fixed username and password each time the session asks for
    // credentials.
    static class UsernamePasswordAuthenticator extends Authenticator
    {
        private PasswordAuthentication auth = null;

        public UsernamePasswordAuthenticator(String user, String password) {
            auth = new PasswordAuthentication(user, password);
        }

        public PasswordAuthentication getPasswordAuthentication() {
            return auth;
        }
    }

    // Service errors during the send are logged and rethrown, so send() fails for a failed Amazon
    // send. Recipients go out without display names.
    private void sendAmazon()
    {
        SendEmailRequest ser = new SendEmailRequest();

        if (from != null) {
            // A sender without a display name goes out as the bare address.
            ser.setSource(from.getDisplayName() == null ? from.getEmail() : from.getDisplayName() + " <" + from.getEmail() + ">");
        } else {
            LOG.warn("email with subject [%s] did not specify a from address, using default", subject);
            // Default sender when none was set, always with its display name.
            ser.setSource(Emails.INFO.getDisplayName() + " <" + Emails.INFO.getEmail() + ">");
        }
        List<String> toAddresses = new ArrayList<String>();
        for (Emailable em : to) {
            toAddresses.add(em.getEmail());
        }
        Destination dest = new Destination();
        dest.setToAddresses(toAddresses);
        ser.setDestination(dest);
        ser.setMessage(compose());

        // A new client is built for each send with the injected key pair and endpoint, and the
        // finally block shuts it down whether or not the send succeeds.
        AmazonSimpleEmailServiceClient aesc = new AmazonSimpleEmailServiceClient(new BasicAWSCredentials(access, secret));
        aesc.setEndpoint(endpoint);
        try {
            aesc.sendEmail(ser);
        } catch (AmazonServiceException e) {
            LOG.warn("Failed to send email through Amazon SES.\nFrom: %s\nTo: %s\nSubject: %s", e, ser.getSource(), ser.getDestination(), ser.getMessage().getSubject());
            throw e;
        } finally {
            aesc.shutdown();
        }
    }

    // Prints the message instead of sending it; a null display name prints as the text null, and
    // when both bodies are set the HTML one is printed first.
    private void sendMock()
    {
        if (from != null) {
            System.out.println("From: " + from.getDisplayName() + " <" + from.getEmail() + ">");
        } else {
            LOG.warn("email with subject [%s] did not specify a from address, using default", subject);
            System.out.println("From: " + Emails.INFO.getDisplayName() + " <" + Emails.INFO.getEmail() + ">");
        }
        for (Emailable emailable : to) {
            if (to != null) {
                System.out.println("To: " + emailable.getDisplayName() + " <" + emailable.getEmail() + ">");
            } else {
                System.out.println("To: Acme Support <support@acme.example>");
            }
        }
        System.out.println("Subject: " + subject);
        if (htmlMessage != null) {
            System.out.println("HTML Message:");
            System.out.println(htmlMessage);
        }

        if (message != null) {
            System.out.println("Message:");
            System.out.println(message);
        }
    }

    // Builds the SES message from the subject and whichever bodies are set; both can be set at
    // once, and with neither set the Body carries no parts.
    private com.amazonaws.services.simpleemail.model.Message compose()
    {
        com.amazonaws.services.simpleemail.model.Message msg = new com.amazonaws.services.simpleemail.model.Message();
        Content subject = new Content();
        subject.setData(this.subject);
        msg.setSubject(subject);

        Body body = new Body();
        if (message != null) {
            Content c = new Content();
            c.setData(message);
            body.setText(c);
        }

        if (htmlMessage != null) {
            Content c = new Content();
            c.setData(htmlMessage);
            body.setHtml(c);
        }
        msg.setBody(body);

        return msg;
    }

    public boolean isUsingAmazon() {
        return usingAmazon;
    }

    // Takes effect on the next send(), but mock mode still wins over it.
    public void setUsingAmazon(boolean usingAmazon) {
        this.usingAmazon = usingAmazon;
    }
}
