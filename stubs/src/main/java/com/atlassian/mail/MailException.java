package com.atlassian.mail;

/** Stand-in for atlassian-mail's MailException: a mail could not be sent. */
public class MailException extends Exception {

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
