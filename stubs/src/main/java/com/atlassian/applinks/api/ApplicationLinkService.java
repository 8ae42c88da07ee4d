package com.atlassian.applinks.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Stand-in for applinks' ApplicationLinkService: the application links the host has added. */
public class ApplicationLinkService {

    /**
     * Applinks' ApplicationLinkService is an interface; this stub keeps only links added through
     * addApplicationLink.
     */
    private final List<ApplicationLink> links = new CopyOnWriteArrayList<>();

    /** Stand-in only: the host adds a link. */
    public void addApplicationLink(ApplicationLink link) {
        links.add(link);
    }

    /** The link with that id, or null when there is none. */
    public ApplicationLink getApplicationLink(ApplicationId id) {
        return links.stream().filter(link -> link.getId().equals(id)).findFirst().orElse(null);
    }

    public Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type) {
        return links.stream().filter(link -> type.isAssignableFrom(link.getType())).collect(Collectors.toList());
    }
}
