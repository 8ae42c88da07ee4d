package com.atlassian.sal.api.net;

/** Stand-in for SAL's ResponseStatusException: the server answered with a status outside 2xx. */
public class ResponseStatusException extends ResponseException {

    private final Response response;

    public ResponseStatusException(String message, Response response) {
        super(message, null);
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
