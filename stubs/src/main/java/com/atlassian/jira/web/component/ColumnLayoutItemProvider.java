package com.atlassian.jira.web.component;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Jira's ColumnLayoutItemProvider: users keep no column layouts here, so every search shows the navigator's default columns. */
public class ColumnLayoutItemProvider {

    private static final String[] DEFAULT_COLUMNS = {
        "issuetype", "issuekey", "summary", "assignee", "reporter", "priority", "status", "resolution", "created", "updated", "duedate"
    };

    /**
     * Both arguments are ignored; Jira would use the filter's or the user's saved column layout
     * when one exists.
     */
    public List<ColumnLayoutItem> getColumns(ApplicationUser user, SearchRequest searchRequest) {
        List<ColumnLayoutItem> columns = new ArrayList<>();
        for (String id : DEFAULT_COLUMNS) {
            Field field = ComponentAccessor.getFieldManager().getField(id);
            if (field instanceof NavigableField) {
                columns.add(() -> (NavigableField) field);
            }
        }
        return columns;
    }
}
