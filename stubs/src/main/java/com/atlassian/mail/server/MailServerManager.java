package com.atlassian.mail.server;

/** Stand-in for atlassian-mail's MailServerManager: the default SMTP server, once the host has defined one. */
public class MailServerManager {

    private volatile SMTPMailServer defaultSmtpServer;

    /** Stand-in only: the host defines (or with null removes) the default SMTP server. */
    public void setDefaultSMTPMailServer(SMTPMailServer server) {
        defaultSmtpServer = server;
    }

    public boolean isDefaultSMTPMailServerDefined() {
        return defaultSmtpServer != null;
    }

    public SMTPMailServer getDefaultSMTPMailServer() {
        return defaultSmtpServer;
    }
}
