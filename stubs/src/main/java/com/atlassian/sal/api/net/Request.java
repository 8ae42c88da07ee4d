package com.atlassian.sal.api.net;

import java.util.List;

/** Stand-in for SAL's Request: an outgoing HTTP request that gets headers and file parts and runs once. */
public interface Request<T extends Request<?, ?>, RESP extends Response> {

    /** The HTTP methods a request is made with. */
    enum MethodType { GET, POST }

    T addHeader(String name, String value);

    T setFiles(List<RequestFilePart> files);

    /** Sends the request and answers the response body; a status outside 2xx throws ResponseStatusException. */
    String execute() throws ResponseException;
}
