package com.atlassian.sal.api.net;

/** Stand-in for SAL's ResponseException: a request failed. */
public class ResponseException extends Exception {

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
