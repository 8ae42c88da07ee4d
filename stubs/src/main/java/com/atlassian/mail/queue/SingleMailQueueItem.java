package com.atlassian.mail.queue;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;

/** Stand-in for atlassian-mail's SingleMailQueueItem: one mail, sent through the default SMTP server. */
public class SingleMailQueueItem implements MailQueueItem {

    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    @Override
    public void send() throws MailException {
        MailServerManager servers = MailFactory.getServerManager();
        // This throws when no default server is defined, whereas atlassian-mail's item logs a
        // warning and returns without sending.
        if (!servers.isDefaultSMTPMailServerDefined()) {
            throw new MailException("No default SMTP mail server is defined", null);
        }
        servers.getDefaultSMTPMailServer().send(email);
    }
}
