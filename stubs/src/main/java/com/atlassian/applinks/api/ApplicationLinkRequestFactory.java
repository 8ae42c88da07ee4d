package com.atlassian.applinks.api;

import java.net.URI;

import com.atlassian.sal.api.net.Request;

/** Stand-in for applinks' ApplicationLinkRequestFactory: makes requests to paths under a link's base URL. */
public class ApplicationLinkRequestFactory {

    private final URI baseUrl;

    ApplicationLinkRequestFactory(URI baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * This never throws CredentialsRequiredException, while applinks throws it when the user must
     * first authorise the link.
     */
    public ApplicationLinkRequest createRequest(Request.MethodType method, String path) throws CredentialsRequiredException {
        return new ApplicationLinkRequest(method, baseUrl.toString().replaceAll("/$", "") + path);
    }

    /** Where a user authorises the link: the linked application itself. */
    public URI getAuthorisationURI() {
        return baseUrl;
    }
}
