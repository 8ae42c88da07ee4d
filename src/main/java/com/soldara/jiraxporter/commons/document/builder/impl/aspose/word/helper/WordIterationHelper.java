/*
 * Supplies a fixed mapping from iterable collection names, as lower- or camel-case keys, to the
 * names of their count keys, each ending in "Count". A fresh map is built on every call, so a
 * caller that edits the result does not affect others.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper;

import java.util.HashMap;
import java.util.Map;

public final class WordIterationHelper {
    /**
     * Only these three values have named constants; the rest are written inline.
     */
    private static final String COMMENTS_COUNT = "CommentsCount";
    private static final String LINKS_COUNT    = "LinksCount";
    private static final String SUBTASKS_COUNT = "SubtasksCount";

    private WordIterationHelper() {
    }

    /**
     * Lookups are case-sensitive, so "testPlans" matches but "testplans" does not, while
     * "teststeps" is all lower case.
     */
    public static Map<String, Object> iterationDefinition() {
        Map<String, Object> map = new HashMap<>();
        map.put("subtasks",   SUBTASKS_COUNT);
        map.put("links",      LINKS_COUNT);
        map.put("comments",   COMMENTS_COUNT);
        map.put("worklogs",   "WorklogsCount");
        map.put("jqlissues",  "JQLIssuesCount");

        //test related items
        map.put("teststeps", "TestStepsCount");
        map.put("preconditions", "PreConditionsCount");
        map.put("testPlans", "TestPlansCount");
        map.put("testExecutions", "TestExecutionsCount");
        map.put("tests", "TestsCount");
        map.put("components", "ComponentsCount");
        map.put("images",     "ImagesCount");
        map.put("statusTransitions", "StatusTransitionsCount");
        map.put("testruns", "TestRunsCount");
        map.put("attachments", "AttachmentsCount");
        // Support scrum
        map.put("sprints", "SprintsCount");
        map.put("activityEntries", "ActivityEntriesCount");
        map.put("labels", "LabelsCount");
        map.put("projectVersions", "ProjectVersionsCount");
        // git
        map.put("commits", "CommitsCount");
        map.put("pullRequests", "PullRequestsCount");
        map.put("branches", "BranchesCount");

        map.put("builds", "BuildsCount");
        map.put("reviews", "ReviewsCount");

        // child issues
        map.put("children", "ChildrenCount");

        return map;
    }
}
