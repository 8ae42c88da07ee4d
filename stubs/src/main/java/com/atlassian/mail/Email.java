package com.atlassian.mail;

import java.util.Properties;

import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Stand-in for atlassian-mail's Email: the addresses, subject and content of a mail to send. */
public class Email {

    private final String to;
    private String cc;
    private String bcc;
    private String from;
    private String subject;
    private String mimeType = "text/plain";
    private Multipart multipart;

    public Email(String to) {
        this.to = to;
    }

    public Email setCc(String cc) {
        this.cc = cc;
        return this;
    }

    public Email setBcc(String bcc) {
        this.bcc = bcc;
        return this;
    }

    public Email setFrom(String from) {
        this.from = from;
        return this;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public Email setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public Email setMultipart(Multipart multipart) {
        this.multipart = multipart;
        return this;
    }

    /** Stand-in only: this mail as a MIME message (comma-separated address lists; an empty body of the mime type when there is no multipart). */
    public MimeMessage toMimeMessage(String defaultFrom) throws MessagingException {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from == null ? defaultFrom : from));
        message.setRecipients(RecipientType.TO, InternetAddress.parse(to == null ? "" : to));
        message.setRecipients(RecipientType.CC, InternetAddress.parse(cc == null ? "" : cc));
        message.setRecipients(RecipientType.BCC, InternetAddress.parse(bcc == null ? "" : bcc));
        message.setSubject(subject, "UTF-8");
        if (multipart == null) {
            message.setContent("", mimeType);
        } else {
            message.setContent(multipart);
        }
        message.saveChanges();
        return message;
    }
}
