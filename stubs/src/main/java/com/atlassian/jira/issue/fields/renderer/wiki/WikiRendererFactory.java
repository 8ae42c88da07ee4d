package com.atlassian.jira.issue.fields.renderer.wiki;

import com.atlassian.renderer.v2.Renderer;

/**
 * Stand-in for Jira's WikiRendererFactory: gives the wiki markup renderer.
 */
public class WikiRendererFactory {

	public Renderer getWikiRenderer() {
		return new Renderer();
	}
}
