package com.atlassian.jira.mail;

/** Stand-in for Jira's Email: an atlassian-mail Email to the given comma-separated addresses. */
public class Email extends com.atlassian.mail.Email {

    public Email(String to) {
        super(to);
    }
}
