/*
 * Guice module for the e-mail tests. It binds fixed AWS keys, SMTP host localhost on port 3025 and
 * a fixed SMTP password, and takes mock mode, the SMTP user and the SES endpoint from its
 * constructor.
 */
package com.landelix.core.email;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.landelix.config.AwsAccessKey;
import com.landelix.config.AwsSecretKey;
import com.landelix.config.SmtpPassword;
import com.landelix.config.SmtpPort;
import com.landelix.config.SmtpServer;
import com.landelix.config.SmtpUsername;

/**
 * The settings the e-mail classes are injected with; SES goes to the stand-in that services.sh
 * starts on port 8005.
 */
class MailConfig extends AbstractModule {
    private final boolean mock;
    private final String smtpUser;
    private final String sesEndpoint;

    /**
     * Two-argument form for the tests that use the SES service on port 8005; the three-argument
     * form lets a test point SES at its own server.
     */
    MailConfig(boolean mock, String smtpUser) {
        this(mock, smtpUser, "http://localhost:8005");
    }

    MailConfig(boolean mock, String smtpUser, String sesEndpoint) {
        this.mock = mock;
        this.smtpUser = smtpUser;
        this.sesEndpoint = sesEndpoint;
    }

    @Override
    protected void configure() {
        bindConstant().annotatedWith(AwsAccessKey.class).to("AKIDMAIL");
        bindConstant().annotatedWith(AwsSecretKey.class).to("mail-secret");
        bindConstant().annotatedWith(Names.named("ees.endpoint")).to(sesEndpoint);
        // When true, the mail classes print the rendered mail instead of sending it, as the mock
        // test in EmailTest checks.
        bindConstant().annotatedWith(Names.named("mail.mock")).to(mock);
        bindConstant().annotatedWith(SmtpServer.class).to("localhost");
        // An empty user selects a server that takes mail without login, per SmtpUsername.
        bindConstant().annotatedWith(SmtpUsername.class).to(smtpUser);
        bindConstant().annotatedWith(SmtpPassword.class).to("smtp-secret");
        bindConstant().annotatedWith(SmtpPort.class).to(3025);
    }
}
