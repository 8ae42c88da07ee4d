package com.atlassian.jira.bc.issue.link;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

/**
 * Stand-in for Jira's remote issue link service.
 */
public interface RemoteIssueLinkService {

	RemoteIssueLinkListResult getRemoteIssueLinksForIssue(ApplicationUser user, Issue issue);

	/** The remote links of one issue. */
	class RemoteIssueLinkListResult {

		private final List<RemoteIssueLink> remoteIssueLinks;

		/**
		 * Only the list is kept, unlike Jira's result, which also carries an error collection.
		 */
		public RemoteIssueLinkListResult(List<RemoteIssueLink> remoteIssueLinks) {
			this.remoteIssueLinks = remoteIssueLinks;
		}

		public List<RemoteIssueLink> getRemoteIssueLinks() {
			return remoteIssueLinks;
		}
	}
}
