package com.atlassian.mail.queue;

import com.atlassian.mail.MailException;

/** Stand-in for atlassian-mail's MailQueueItem: something the mail queue sends. */
public interface MailQueueItem {

    void send() throws MailException;
}
