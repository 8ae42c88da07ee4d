package com.atlassian.jira.web.action.admin.translation;

import java.util.Locale;

import com.atlassian.jira.issue.fields.CustomField;

/** Stand-in for Jira's TranslationManager: custom field names are not translated here, so every locale has the field's own name. */
public class TranslationManager {

    public String getCustomFieldNameTranslation(CustomField customField, Locale locale) {
        return customField.getUntranslatedName();
    }
}
