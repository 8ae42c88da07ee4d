/*
 * Matches a break setting to an option by its label or its constant name, ignoring case, so both
 * "Issue Types" and "IssueTypes" give IssueTypes.
 */
package com.soldara.jiraxporter.commons.document.builder.api.format;

/**
 * Where a multi-issue document starts a new page: never, by default, or whenever the issue,
 * component, issue type or project changes. The value is the stored setting, in upper case.
 */
public enum BulkExportBreakPagesOptions {

    Default("Default"), Never("Never"), Issues("Issues"), Components("Components"), IssueTypes("Issue Types"),
    Projects("Projects");

    private final String label;

    BulkExportBreakPagesOptions(String label) {
        this.label = label;
    }

    public String getValue() {
        // The stored value keeps the label's space, so IssueTypes stores "ISSUE TYPES". get still
        // matches that text through the label, ignoring case.
        return label.toUpperCase();
    }

    /**
     * @param breakType a request's break type, such as "Issues" or "Issue Types", in any case
     * @return the matching option, or Default when none matches
     */
    public static BulkExportBreakPagesOptions get(String breakType) {
        for (BulkExportBreakPagesOptions option : values()) {
            if (option.label.equalsIgnoreCase(breakType) || option.name().equalsIgnoreCase(breakType)) {
                return option;
            }
        }
        // Null or unknown text falls back to Default. equalsIgnoreCase returns false for null, so
        // a null break type does not throw here.
        return Default;
    }
}
