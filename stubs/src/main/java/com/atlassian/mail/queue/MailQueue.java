package com.atlassian.mail.queue;

import org.apache.log4j.Logger;

import com.atlassian.mail.MailException;

/** Stand-in for atlassian-mail's MailQueue: each item added is sent on a thread of its own; a failure is logged. */
public class MailQueue {

    private static final Logger LOGGER = Logger.getLogger(MailQueue.class);

    public void addItem(MailQueueItem item) {
        new Thread(() -> {
            try {
                item.send();
            } catch (MailException e) {
                LOGGER.error("Queued mail could not be sent", e);
            }
        }, "mail-queue").start();
    }
}
