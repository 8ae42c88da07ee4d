package com.atlassian.applinks.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFilePart;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseStatusException;

/** Stand-in for applinks' ApplicationLinkRequest: one HTTP request over a link, sent with Apache HttpClient. */
public class ApplicationLinkRequest implements Request<ApplicationLinkRequest, Response> {

    private final RequestBuilder request;

    ApplicationLinkRequest(Request.MethodType method, String url) {
        request = RequestBuilder.create(method.name()).setUri(url);
    }

    @Override
    public ApplicationLinkRequest addHeader(String name, String value) {
        request.addHeader(name, value);
        return this;
    }

    /** The files go as a multipart body, each under its part's parameter name. */
    @Override
    public ApplicationLinkRequest setFiles(List<RequestFilePart> files) {
        MultipartEntityBuilder body = MultipartEntityBuilder.create();
        for (RequestFilePart part : files) {
            body.addBinaryBody(part.getParameterName(), part.getFile(), ContentType.parse(part.getContentType()), part.getFileName());
        }
        request.setEntity(body.build());
        return this;
    }

    @Override
    public String execute() throws ResponseException {
        // Each call opens and closes its own default Apache client, so the request goes out with
        // no credentials of an application link, unlike applinks, whose requests authenticate
        // through the link's authentication provider.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request.build())) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status > 299) {
                throw new ResponseStatusException("Unexpected response received. Status code: " + status, () -> body);
            }
            return body;
        } catch (IOException e) {
            throw new ResponseException(e.getMessage(), e);
        }
    }
}
