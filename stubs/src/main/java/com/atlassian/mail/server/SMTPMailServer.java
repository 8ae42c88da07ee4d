package com.atlassian.mail.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

/** Stand-in for atlassian-mail's SMTPMailServer: sending writes the mail as a MIME message (.eml file) into an outbox folder. */
public class SMTPMailServer {

    private final String defaultFrom;
    private final File outbox;

    public SMTPMailServer(String defaultFrom, File outbox) {
        this.defaultFrom = defaultFrom;
        this.outbox = outbox;
    }

    public String getDefaultFrom() {
        return defaultFrom;
    }

    public void send(Email email) throws MailException {
        try {
            outbox.mkdirs();
            // createTempFile gives each mail a new, unique name in the outbox, so earlier mails
            // are never overwritten.
            try (OutputStream out = new FileOutputStream(File.createTempFile("mail-", ".eml", outbox))) {
                email.toMimeMessage(defaultFrom).writeTo(out);
            }
        } catch (IOException | MessagingException e) {
            throw new MailException("The mail could not be written to " + outbox, e);
        }
    }
}
