package com.atlassian.sal.api.message;

/** Stand-in for SAL's Message, the element type of an upgrade task's messages. */
public interface Message {
}
