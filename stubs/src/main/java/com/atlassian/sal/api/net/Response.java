package com.atlassian.sal.api.net;

/** Stand-in for SAL's Response: what a server answered. */
public interface Response {

    String getResponseBodyAsString() throws ResponseException;
}
