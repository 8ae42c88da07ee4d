package com.atlassian.applinks.api;

import java.net.URI;

import com.atlassian.applinks.api.auth.AuthenticationProvider;

/**
 * Stand-in for applinks' ApplicationLink: a link to another application at a base URL; its requests go to
 * that URL over real HTTP, with no credentials of their own (the caller adds any headers it needs).
 */
public class ApplicationLink {

    private final ApplicationId id;
    private final String name;
    private final URI displayUrl;
    private final Class<? extends ApplicationType> type;

    public ApplicationLink(ApplicationId id, String name, URI displayUrl, Class<? extends ApplicationType> type) {
        this.id = id;
        this.name = name;
        this.displayUrl = displayUrl;
        this.type = type;
    }

    public ApplicationId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public URI getDisplayUrl() {
        return displayUrl;
    }

    public Class<? extends ApplicationType> getType() {
        return type;
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return new ApplicationLinkRequestFactory(displayUrl);
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory(Class<? extends AuthenticationProvider> provider) {
        // The provider class is ignored here, while applinks authenticates requests with the given
        // provider.
        return createAuthenticatedRequestFactory();
    }
}
