package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

/** Stand-in for atlassian-mail's MailFactory: where the mail server manager is found. */
public final class MailFactory {

    private static final MailServerManager SERVER_MANAGER = new MailServerManager();

    private MailFactory() {
    }

    public static MailServerManager getServerManager() {
        return SERVER_MANAGER;
    }
}
