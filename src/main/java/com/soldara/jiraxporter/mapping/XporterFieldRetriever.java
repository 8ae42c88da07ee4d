/*
 * Builds a registry from template field names to Mapper lambdas, each of which reads one value
 * from a Jira issue, the exporting user or the request context and writes it into the shared
 * mappings map that the document builder fills. A caller looks up a lambda by the placeholder name
 * it found and invokes it with the issue, user, parameters, the list of mapped field names and the
 * registry itself. Collection entries write indexed keys plus First, Last and a Count value, and
 * some of them recurse through FieldMapper.getDefaultMappings with a key prefix to map related
 * issues. Most issue-based entries log a warning and write an empty or zero default when the issue
 * is null, and loops over issue data check params.isToContinue() so a long export can be aborted
 * with XporterInterruptException.
 */
package com.soldara.jiraxporter.mapping;

import static com.soldara.jiraxporter.mapping.XporterFieldRetrieverUtils.*;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItemImpl;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDTO;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.mapping.entities.StatusTransitionEntry;
import com.soldara.jiraxporter.mapping.integration.InsightCustomFieldProcessor;
import com.soldara.jiraxporter.mapping.integration.JSDCustomFieldProcessor;
import com.soldara.jiraxporter.mapping.integration.TempoTimesheetMapLoader;
import com.soldara.jiraxporter.mapping.integration.XrayCustomFieldProcessorV1;
import com.soldara.jiraxporter.mapping.integration.XrayCustomFieldProcessorV2;
import com.soldara.jiraxporter.mapping.integration.api.CustomFieldMappingLoader;
import com.soldara.jiraxporter.mapping.integration.api.XporterIssueMappingLoader;
import com.soldara.jiraxporter.utils.FieldMapper;
import com.soldara.jiraxporter.utils.FieldMapperCache;
import com.soldara.jiraxporter.utils.TranslationUtils;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterIntegrationUtils;
import com.soldara.jiraxporter.utils.XrayIssueMappingLoaderLookup;
import com.soldara.raven.service.RavenIssueTypeService;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.osgi.framework.InvalidSyntaxException;
import org.threeten.bp.ZonedDateTime;

/**
 * Holds only a static factory and a logger, so there is no per-instance state; every call to
 * getFieldRetriever builds an independent registry.
 */
public class XporterFieldRetriever {
	
	/**
	 * Receives the warning logged each time an issue-based lambda is handed a null issue, plus
	 * debug output from the sprint and status-transition lambdas.
	 */
	private static final Logger logger = Logger.getLogger(XporterFieldRetriever.class);
	
	/**
	 * Contract for one field extractor: it writes its results into mappings, which the caller owns
	 * and merges, instead of returning a value. The field argument is the name under which the
	 * lambda was looked up, which lets one lambda serve several names; mappedFields and
	 * fieldRetrievers are passed so that collection lambdas can recursively map related issues
	 * with the same registry. Implementations may throw XporterInterruptException when params
	 * reports that the export should stop.
	 */
	public interface Mapper {
		void retrieveField(String field, Map<String,Object> mappings, Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> mappedFields, FieldMapperCache cache, Map<String,Mapper> fieldRetrievers, Map<String,Object> properties) throws XporterInterruptException;
	}
	
	/**
	 * Creates a new mutable HashMap on every call, so callers may add or replace entries without
	 * affecting other exports. Keys are case-sensitive and include spaces and slashes, so a
	 * template placeholder must match a key exactly. Some entries call this method again to obtain
	 * a fresh registry for nested mapping of subtasks and the epic, which rebuilds the full map
	 * each time.
	 */
	public static Map<String,Mapper> getFieldRetriever() {
		Map<String,Mapper> result = new HashMap<String,Mapper>();
		
		// Simple issue accessors share one pattern: the value goes through formatField and is
		// stored under the literal key, while a null issue logs a warning and stores an empty
		// string so the template placeholder still resolves to something.
		result.put("Key", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("Key", formatField(issue.getKey()));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Key", "");
			}
		});
		
		result.put("Summary", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("Summary", formatField(issue.getSummary()));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Summary", "");
			}
		});
		
		result.put("Description", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("Description", formatField(issue.getDescription()));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Description", "");
			}
		});
		
		// Reads from the export parameters instead of the issue, so it needs no null-issue branch
		// but does require params to be non-null.
		result.put("DocumentId", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			mappings.put("DocumentId", formatField(params.getDocumentId()));
		});
		
		// The success path writes under field while the null path writes the literal "Id"; both
		// are the same key when the lambda is invoked under its registered name. The fallback is
		// the long 0 rather than an empty string, keeping the value numeric.
		result.put("Id", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put(field, formatField(issue.getId()));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Id", 0l);
			}
		});
		
		// Takes the canonical base URL from the platform's Velocity request context; it does not
		// depend on the issue, so there is no null check.
		result.put("BaseURL", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			mappings.put("BaseURL", formatField(ComponentAccessor.<VelocityRequestContextFactory>getComponentOfType(VelocityRequestContextFactory.class).getJiraVelocityRequestContext().getCanonicalBaseUrl()));
		});
		
		// The issue link is built by buildIssueUrl from the statically imported utility class
		// rather than by formatField.
		result.put("URL", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("URL", buildIssueUrl(issue));								
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("URL", "");
			}
		});
		
		result.put("Environment", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("Environment", formatField(issue.getEnvironment()));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Environment", "");
			}
		});
		
		// Stores the raw estimate exactly as the issue returns it, after formatField; a null issue
		// yields the long 0 so numeric templates still receive a number.
		result.put("OriginalEstimate", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("OriginalEstimate", formatField(issue.getOriginalEstimate()));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("OriginalEstimate", 0l);
			}
		});
		
		// Formatted variants pass the raw estimate and the user to formatTimeField to obtain a
		// display string, so the user is available for formatting; a null issue gives an empty
		// string instead of 0.
		result.put("OriginalEstimateFormatted", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("OriginalEstimateFormatted", formatTimeField(issue.getOriginalEstimate(), user));				
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("OriginalEstimateFormatted", "");
			}
		});
		
		result.put("RemainingEstimate", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("RemainingEstimate", formatField(issue.getEstimate()));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("RemainingEstimate", 0l);
			}
		});
		
		result.put("RemainingEstimateFormatted", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("RemainingEstimateFormatted", formatTimeField(issue.getEstimate(), user));				
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("RemainingEstimateFormatted", "");
			}
		});
		
		// Writes under field, so the same lambda serves the alias registered just below, but the
		// null-issue fallback always writes the literal "TimeSpent" key.
		result.put("TimeSpent", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put(field, formatField(issue.getTimeSpent()));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("TimeSpent", (long) 0);
			}			
		});
		
		// Registers the same lambda instance under a second name; because the success path writes
		// to field, invoking it as "Time Spent" stores the value under "Time Spent".
		result.put("Time Spent", result.get("TimeSpent"));		
		
		result.put("TimeSpentFormatted", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("TimeSpentFormatted", formatTimeField(issue.getTimeSpent(), user));				
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("TimeSpentFormatted", "");
			}
		});
		
		result.put("Votes", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("Votes", formatField(issue.getVotes()));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Votes", (long) 0);
			}
		});
		
		result.put("Watches", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("Watches", formatField(issue.getWatches()));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Watches", (long) 0);
			}
		});
		
		// The issue type is checked separately from the issue, so an issue without a type gives an
		// empty string instead of a NullPointerException.
		result.put("IssueTypeName", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getIssueType()) {
					mappings.put("IssueTypeName", formatField(issue.getIssueType().getName()));
				} else {
					mappings.put("IssueTypeName", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("IssueTypeName", "");
			}
		});
		
		// Translated variants ask TranslationUtils for the user's locale string and use the
		// locale-taking overload; when that string is null they fall back to the no-argument
		// overload. Results go under field, while the null-issue fallback uses the literal key.
		result.put("IssueTypeNameTranslated", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getIssueType()) {
					String userLocale = TranslationUtils.currentLocaleAsString(user);
					if (null != userLocale) {
						mappings.put(field, formatField(issue.getIssueType().getNameTranslation(userLocale)));
					} else {
						mappings.put(field, formatField(issue.getIssueType().getNameTranslation()));
					}
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("IssueTypeNameTranslated", "");
			}
		});
		
		result.put("IssueTypeDescription", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getIssueType()) {
					mappings.put("IssueTypeDescription", formatField(issue.getIssueType().getDescription()));
				} else {
					mappings.put("IssueTypeDescription", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("IssueTypeDescription", "");
			}
		});
		
		result.put("IssueTypeDescriptionTranslated", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getIssueType()) {
					String userLocale = TranslationUtils.currentLocaleAsString(user);
					if (null != userLocale) {
						mappings.put(field, formatField(issue.getIssueType().getDescTranslation(userLocale)));
					} else {
						mappings.put(field, formatField(issue.getIssueType().getDescTranslation()));
					}
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("IssueTypeDescriptionTranslated", "");
			}
		});
		
		// Status, priority and resolution entries below follow the same two-level guard as the
		// issue type: a null issue and a null constant each produce an empty string.
		result.put("Status", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getStatus()) {
					mappings.put("Status", formatField(issue.getStatus().getName()));										}
				else {
					mappings.put("Status", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Status", "");
			}
		});
		
		// Same locale selection as IssueTypeNameTranslated, applied to the status name.
		result.put("StatusTranslated", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getStatus()) {
					String userLocale = TranslationUtils.currentLocaleAsString(user);
					if (null != userLocale) {
						mappings.put(field, formatField(issue.getStatus().getNameTranslation(userLocale)));
					} else {
						mappings.put(field, formatField(issue.getStatus().getNameTranslation()));
					}					
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("StatusTranslated", "");
			}
		});
		
		result.put("StatusDescription", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getStatus()) {
					mappings.put("StatusDescription", formatField(issue.getStatus().getDescription()));					
				} else {
					mappings.put("StatusDescription", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("StatusDescription", "");
			}
		});
		
		// The description translation uses the same user-locale-or-default choice as the name
		// translation above it.
		result.put("StatusDescriptionTranslated", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getStatus()) {
					String userLocale = TranslationUtils.currentLocaleAsString(user);
					if (null != userLocale) {
						mappings.put(field, formatField(issue.getStatus().getDescTranslation(userLocale)));
					} else {
						mappings.put(field, formatField(issue.getStatus().getDescTranslation()));
					}
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("StatusDescriptionTranslated", "");
			}
		});
		
		result.put("Priority", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getPriority()) {
					mappings.put("Priority", formatField(issue.getPriority().getName()));					
				} else {
					mappings.put("Priority", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Priority", "");
			}
		});
		
		// Priority translations follow the identical user-locale-or-default branching; an issue
		// without a priority yields an empty string.
		result.put("PriorityTranslated", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getPriority()) {
					String userLocale = TranslationUtils.currentLocaleAsString(user);
					if (null != userLocale) {
						mappings.put(field, formatField(issue.getPriority().getNameTranslation(userLocale)));
					} else {
						mappings.put(field, formatField(issue.getPriority().getNameTranslation()));
					}
					
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("PriorityTranslated", "");
			}
		});
		
		result.put("PriorityDescription", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getPriority()) {
					mappings.put("PriorityDescription", formatField(issue.getPriority().getDescription()));					
				} else {
					mappings.put("PriorityDescription", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("PriorityDescription", "");
			}
		});
		
		result.put("PriorityDescriptionTranslated", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getPriority()) {
					String userLocale = TranslationUtils.currentLocaleAsString(user);
					if (null != userLocale) {
						mappings.put(field, formatField(issue.getPriority().getDescTranslation(userLocale)));
					} else {
						mappings.put(field, formatField(issue.getPriority().getDescTranslation()));
					}
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("PriorityDescriptionTranslated", "");
			}
		});
		
		// An unresolved issue is not left empty: the platform's i18n text for
		// "common.concepts.unresolved" is looked up in the application's default locale, not the
		// user's, and stored as the resolution name.
		result.put("Resolution", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getResolution()) {
					mappings.put("Resolution", formatField(issue.getResolution().getName()));				
				} else {
					String unresolvedKey = "common.concepts.unresolved";
					Locale defaultLocale = ComponentAccessor.getApplicationProperties().getDefaultLocale();
					String value = ComponentAccessor.getI18nHelperFactory().getInstance(defaultLocale).getText(unresolvedKey);
					mappings.put("Resolution", formatField(value));
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Resolution", "");
			}
		});
		
		// Unlike Resolution, the unresolved label here comes from an I18nHelper built for the
		// exporting user, so its language follows that user's settings.
		result.put("ResolutionTranslated", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getResolution()) {
					String userLocale = TranslationUtils.currentLocaleAsString(user);
					if (null != userLocale) {
						mappings.put(field, formatField(issue.getResolution().getNameTranslation(userLocale)));
					} else {
						mappings.put(field, formatField(issue.getResolution().getNameTranslation()));
					}
				} else {
					String unresolvedKey = "common.concepts.unresolved";
					String value = ComponentAccessor.getI18nHelperFactory().getInstance(user).getText(unresolvedKey);
					mappings.put(field, formatField(value));
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ResolutionTranslated", "");
			}
		});
		
		// For an unresolved issue the description slot receives the same localized unresolved
		// label as the name, looked up in the application default locale.
		result.put("ResolutionDescription", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getResolution()) {
					mappings.put("ResolutionDescription", formatField(issue.getResolution().getDescription()));
				} else {
					String unresolvedKey = "common.concepts.unresolved";
					Locale defaultLocale = ComponentAccessor.getApplicationProperties().getDefaultLocale();
					String value = ComponentAccessor.getI18nHelperFactory().getInstance(defaultLocale).getText(unresolvedKey);
					mappings.put("ResolutionDescription", formatField(value));
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ResolutionDescription", "");
			}
		});
		
		// Unresolved issues get the user-locale unresolved label, matching ResolutionTranslated
		// rather than ResolutionDescription.
		result.put("ResolutionDescriptionTranslated", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getResolution()) {
					String userLocale = TranslationUtils.currentLocaleAsString(user);
					if (null != userLocale) {
						mappings.put(field, formatField(issue.getResolution().getDescTranslation(userLocale)));
					} else {
						mappings.put(field, formatField(issue.getResolution().getDescTranslation()));
					}
				} else {
					String unresolvedKey = "common.concepts.unresolved";
					String value = ComponentAccessor.getI18nHelperFactory().getInstance(user).getText(unresolvedKey);
					mappings.put(field, formatField(value));
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ResolutionDescriptionTranslated", "");
			}
		});
		
		// The parent object is checked before reading getParentId, so issues that are not subtasks
		// produce an empty string.
		result.put("ParentIssueId", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getParentObject()) {
					mappings.put("ParentIssueId", formatField(issue.getParentId()));
				} else {
					mappings.put("ParentIssueId", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ParentIssueId", "");
			}
		});
		
		result.put("ParentIssueKey", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getParentObject()) {
					mappings.put("ParentIssueKey", formatField(issue.getParentObject().getKey()));					
				} else {
					mappings.put("ParentIssueKey", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ParentIssueKey", "");
			}
		});
		
		result.put("ParentIssueDescription", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getParentObject()) {
					mappings.put("ParentIssueDescription", formatField(issue.getParentObject().getDescription()));					
				} else {
					mappings.put("ParentIssueDescription", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ParentIssueDescription", "");
			}
		});
		
		result.put("ParentIssueSummary", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getParentObject()) {
					mappings.put("ParentIssueSummary", formatField(issue.getParentObject().getSummary()));					
				} else {
					mappings.put("ParentIssueSummary", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ParentIssueSummary", "");
			}
		});
		
		result.put("ProjectId", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getProjectObject()) {
					mappings.put("ProjectId", formatField(issue.getProjectObject().getId()));
				} else {
					mappings.put("ProjectId", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ProjectId", "");
			}
		});
		
		result.put("ProjectKey", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getProjectObject()) {
					mappings.put("ProjectKey", formatField(issue.getProjectObject().getKey()));					
				} else {
					mappings.put("ProjectKey", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ProjectKey", "");
			}
		});
		
		result.put("ProjectName", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getProjectObject()) {
					mappings.put("ProjectName", formatField(issue.getProjectObject().getName()));
				} else {
					mappings.put("ProjectName", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ProjectName", "");
			}
		});
		
		// The project URL is produced by buildProjectUrl from the project object, only when the
		// issue has a project.
		result.put("ProjectURL", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getProjectObject()) {
					mappings.put("ProjectURL", buildProjectUrl(issue.getProjectObject()));
				} else {
					mappings.put("ProjectURL", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ProjectURL", "");
			}
		});
		
		// Requires both a project and a project lead; either missing yields an empty string. The
		// username is stored here, while the user key is stored by the next entry.
		result.put("ProjectLead", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getProjectObject()) {
					if (null != issue.getProjectObject().getProjectLead()) {
						mappings.put("ProjectLead", formatField(issue.getProjectObject().getProjectLead().getUsername()));						
					} else {
						mappings.put("ProjectLead", "");
					}
				} else {
					mappings.put("ProjectLead", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ProjectLead", "");
			}
		});
		
		// The "#JIRAUSERKEY#" suffix is part of the mappings key because the lambda writes under
		// field; the value is the lead's user key instead of the username.
		result.put("ProjectLead#JIRAUSERKEY#", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getProjectObject()) {
					if (null != issue.getProjectObject().getProjectLead()) {
						mappings.put(field, formatField(issue.getProjectObject().getProjectLead().getKey()));						
					} else {
						mappings.put(field, "");
					}
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		// Stores the reporter id the issue returns directly, without loading the user, so it is
		// available even when only the id is set.
		result.put("ReporterId", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("ReporterId", formatField(issue.getReporterId()));					
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ReporterId", "");
			}
		});
		
		// Loads the reporter user and stores its key under the suffixed field name; a missing
		// reporter gives an empty string.
		result.put("ReporterId#JIRAUSERKEY#", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getReporterUser()) {
					mappings.put(field, formatField(issue.getReporterUser().getKey()));	
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		result.put("ReporterUserName", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getReporterUser()) {
					mappings.put("ReporterUserName", formatField(issue.getReporterUser().getName()));					
				} else {
					mappings.put("ReporterUserName", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ReporterUserName", "");
			}
		});
		
		result.put("ReporterUserDisplayName", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getReporterUser()) {
					mappings.put("ReporterUserDisplayName", formatField(issue.getReporterUser().getDisplayName()));					
				} else {
					mappings.put("ReporterUserDisplayName", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ReporterUserDisplayName", "");
			}
		});
		
		result.put("ReporterUserEmailAddress", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getReporterUser()) {
					mappings.put("ReporterUserEmailAddress", formatField(issue.getReporterUser().getEmailAddress()));					
				} else {
					mappings.put("ReporterUserEmailAddress", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ReporterUserEmailAddress", "");
			}
		});
		
		// The group names are copied into an ArrayList so formatArrayListField receives a list
		// type regardless of the collection the group manager returns.
		result.put("ReporterGroups", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getReporterUser()) {
					mappings.put("ReporterGroups", formatArrayListField(new ArrayList<String>(ComponentAccessor.getGroupManager().getGroupNamesForUser(issue.getReporterUser()))));					
				} else {
					mappings.put("ReporterGroups", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ReporterGroups", "");
			}
		});
		
		result.put("AssigneeId", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("AssigneeId", formatField(issue.getAssigneeId()));					
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("AssigneeId", "");
			}
		});
		
		result.put("AssigneeId#JIRAUSERKEY#", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getAssigneeUser()) {
					mappings.put(field, formatField(issue.getAssigneeUser().getKey()));	
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		result.put("AssigneeUserName", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getAssigneeUser()) {
					mappings.put("AssigneeUserName", formatField(issue.getAssigneeUser().getName()));					
				} else {
					mappings.put("AssigneeUserName", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("AssigneeUserName", "");
			}
		});
		
		result.put("AssigneeUserDisplayName", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getAssigneeUser()) {
					mappings.put("AssigneeUserDisplayName", formatField(issue.getAssigneeUser().getDisplayName()));					
				} else {
					mappings.put("AssigneeUserDisplayName", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("AssigneeUserDisplayName", "");
			}
		});
		
		result.put("AssigneeUserEmailAddress", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getAssigneeUser()) {
					mappings.put("AssigneeUserEmailAddress", formatField(issue.getAssigneeUser().getEmailAddress()));					
				} else {
					mappings.put("AssigneeUserEmailAddress", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("AssigneeUserEmailAddress", "");
			}
		});
		
		// Same as ReporterGroups but for the assignee, so an unassigned issue yields an empty
		// string.
		result.put("AssigneeGroups", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getAssigneeUser()) {
					mappings.put("AssigneeGroups", formatArrayListField(new ArrayList<String>(ComponentAccessor.getGroupManager().getGroupNamesForUser(issue.getAssigneeUser()))));					
				} else {
					mappings.put("AssigneeGroups", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("AssigneeGroups", "");
			}
		});
		
		// Version names are joined with a newline, the length test keeping a separator from
		// leading the result; versions 1.0 and 2.0 give "1.0\n2.0", while the List variant below
		// gives "1.0,2.0".
		result.put("AffectedVersions", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String affectedVersionsResult = "";

				for (Version version : issue.getAffectedVersions()) {
					affectedVersionsResult += (affectedVersionsResult.length() == 0) ? (version.getName()) : ("\n" + version.getName());
				}

				mappings.put("AffectedVersions", formatField(affectedVersionsResult));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("AffectedVersions", "");
			}
		});
		
		result.put("AffectedVersionsList", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String affectedVersionsListResult = "";

				for (Version version : issue.getAffectedVersions()) {
					affectedVersionsListResult += (affectedVersionsListResult.length() == 0) ? (version.getName()) : ("," + version.getName());
				}

				mappings.put("AffectedVersionsList", formatField(affectedVersionsListResult));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("AffectedVersionsList", "");
			}
		});
		
		result.put("FixVersions", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String fixVersionsResult = "";

				for (Version version : issue.getFixVersions()) {
					fixVersionsResult += (fixVersionsResult.length() == 0) ? (version.getName()) : ("\n" + version.getName());
				}

				mappings.put("FixVersions", formatField(fixVersionsResult));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("FixVersions", "");
			}
		});
		
		result.put("FixVersionsList", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String fixVersionsListResult = "";

				for (Version version : issue.getFixVersions()) {
					fixVersionsListResult += (fixVersionsListResult.length() == 0) ? (version.getName()) : ("," + version.getName());
				}

				mappings.put("FixVersionsList", formatField(fixVersionsListResult));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("FixVersionsList", "");
			}
		});
		
		// Each fix version contributes one entry, an empty string when it has no release date, so
		// positions stay aligned with FixVersions. The release date milliseconds pass through
		// convertDateToUserTimezone and the properties-aware formatField before joining; a
		// released A and an undated B give the date of A followed by "\n" and nothing.
		result.put("FixVersionsReleaseDate", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String fixVersionsReleaseDateResult = "";

				for (Version version : issue.getFixVersions()) {
					String versionDate = "";
					if (null != version.getReleaseDate()) {
						versionDate = formatField(convertDateToUserTimezone(version.getReleaseDate().getTime()), properties, false);
					}
					fixVersionsReleaseDateResult += (fixVersionsReleaseDateResult.length() == 0) ? (versionDate) : ("\n" + versionDate);
				}

				mappings.put("FixVersionsReleaseDate", formatField(fixVersionsReleaseDateResult));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("FixVersionsReleaseDate", "");
			}
		});
		
		// Same per-version date logic as FixVersionsReleaseDate, joined with commas instead of
		// newlines.
		result.put("FixVersionsReleaseDateList", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String fixVersionsReleaseDateListResult = "";

				for (Version version : issue.getFixVersions()) {
					String versionDate = "";
					if (null != version.getReleaseDate()) {
						versionDate = formatField(convertDateToUserTimezone(version.getReleaseDate().getTime()), properties, false);
					}
					fixVersionsReleaseDateListResult += (fixVersionsReleaseDateListResult.length() == 0) ? (versionDate) : ("," + versionDate);
				}

				mappings.put("FixVersionsReleaseDateList", formatField(fixVersionsReleaseDateListResult));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("FixVersionsReleaseDateList", "");
			}
		});
		
		// Joins the names of the components set on the issue with commas; no components gives an
		// empty string.
		result.put("Components", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String componentsResult = "";

				for (ProjectComponent component : issue.getComponents()) {
					componentsResult += (componentsResult.length() == 0) ? (component.getName()) : ("," + component.getName());
				}

				mappings.put("Components", formatField(componentsResult));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Components", "");
			}
		});
		
		// Lists every component defined in the issue's project, not only those set on the issue,
		// joined with newlines; a missing project leaves the result empty.
		result.put("ProjectComponents", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String projectComponentsResult = "";
				if (null != issue.getProjectObject()) {
					for (ProjectComponent component : issue.getProjectObject().getProjectComponents()) {
						projectComponentsResult += (projectComponentsResult.length() == 0) ? (component.getName()) : ("\n" + component.getName());
					}
				}
				

				mappings.put("ProjectComponents", formatField(projectComponentsResult));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ProjectComponents", "");
			}
		});
		
		// Labels are joined with single spaces, so labels "ui" and "api" give "ui api".
		result.put("Labels", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String labelsResult = "";
				for (Label label : issue.getLabels()) {
					labelsResult += (labelsResult.length() == 0) ? (label.getLabel()) : (" " + label.getLabel());
				}
				mappings.put("Labels", formatField(labelsResult));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Labels", "");
			}
		});
		
		// Each subtask contributes "id - key - description \n", so the result ends with a space
		// and newline after the last subtask.
		result.put("SubTasks", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String subtasksResult = "";
				for (Issue subtask : issue.getSubTaskObjects()) {
					subtasksResult += subtask.getId() + " - " + subtask.getKey() + " - " + subtask.getDescription() + " \n";
				}
				mappings.put("SubTasks", formatField(subtasksResult));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("SubTasks", "");
			}
		});
		
		// The level name is resolved through the issue security level manager from the stored id;
		// issues without a security level give an empty string.
		result.put("SecurityLevel", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getSecurityLevelId()) {
					mappings.put("SecurityLevel", formatField(ComponentAccessor.getIssueSecurityLevelManager().getSecurityLevel(issue.getSecurityLevelId()).getName()));
				} else {
					mappings.put("SecurityLevel", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("SecurityLevel", "");
			}
		});
		
		result.put("SecurityLevelId", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("SecurityLevelId", formatField(issue.getSecurityLevelId()));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("SecurityLevelId", "");
			}
		});
		
		result.put("SecurityLevelDescription", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getSecurityLevelId()) {
					mappings.put("SecurityLevelDescription", formatField(ComponentAccessor.getIssueSecurityLevelManager().getSecurityLevel(issue.getSecurityLevelId()).getDescription()));
				} else {
					mappings.put("SecurityLevelDescription", "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("SecurityLevelDescription", "");
			}
		});
		
		// "UserName" and "Username" are separate keys with identical bodies; both describe the
		// exporting user, not the issue, and pass null to formatField when there is no user.
		result.put("UserName", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {			
			mappings.put("UserName", formatField(user != null ? user.getName() : null));			
		});
		
		result.put("Username", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {			
			mappings.put("Username", formatField(user != null ? user.getName() : null));			
		});
		
		result.put("UserDisplayName", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {			
			mappings.put("UserDisplayName", formatField(user != null ? user.getDisplayName() : null));			
		});
		
		result.put("UserEmailAddress", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {			
			mappings.put("UserEmailAddress", formatField(user != null ? user.getEmailAddress() : null));			
		});
		
		// Lists the project roles the exporting user holds in the issue's project, copied to a
		// list for formatArrayListField.
		result.put("UserRole", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("UserRole", formatArrayListField(new ArrayList<>(((ProjectRoleManager)ComponentAccessor.getComponentOfType(ProjectRoleManager.class)).getProjectRoles(user, issue.getProjectObject()))));				
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("UserRole", "");
			}
		});
		
		// Reads the time zone of the logged-in user from TimeZoneManager rather than of the user
		// argument, storing its id.
		result.put("userTimeZone", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {			
			mappings.put("userTimeZone", formatField(((TimeZoneManager)ComponentAccessor.getComponentOfType(TimeZoneManager.class)).getLoggedInUserTimeZone().getID()));
		});

		// Scans every custom field of the issue, using the first field of each name group, and
		// reports "true" as soon as an epic-link type field has a value. The result is the plain
		// string "true" or "false", not passed through formatField, and stays "false" for a null
		// issue.
		result.put("BelongsToEpic", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			String belongsToEpic = "false";
			if (null != issue) {
				Map<String, Collection<CustomField>> customFields = generateCustomFieldsMap(issue);
				for (Map.Entry<String,Collection<CustomField>> e : customFields.entrySet()) {
					CustomField cf = Iterables.get(e.getValue(),0);
					if (cf != null && "com.pyxis.greenhopper.jira:gh-epic-link".equals(cf.getCustomFieldType().getKey())
							&& cf.getValue(issue) != null) {
						belongsToEpic = "true";
					}
				}
				mappings.put("BelongsToEpic", belongsToEpic);
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("BelongsToEpic", belongsToEpic);
			}
		});
		
		// Only comments the user may see are indexed: unrestricted comments and those whose role
		// or group level the user holds. Indices are assigned to visible comments only, so with
		// comments A public, B restricted to a role the user lacks and C public, index 0 is A,
		// index 1 is C, First is A, Last is C and the count is 2.
		result.put("CommentsCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {				
				CommentManager cm = ComponentAccessor.getCommentManager();
				List<Comment> comments = cm.getComments(issue);
				int index = 0;
				Comment lastComment = null;
				for (Comment comment : comments) {
					if (!params.isToContinue()) throw new XporterInterruptException();
					
					// Both checks call user.getName(), so this entry requires a non-null user
					// whenever the issue has comments.
					boolean hasRoleLevel = hasUserRole(issue.getProjectObject(), user.getName(), comment.getRoleLevel());
					boolean hasGroupLevel = hasUserGroup(user.getName(), comment.getGroupLevel());

					if ((comment.getRoleLevel() == null && comment.getGroupLevel() == null) || hasRoleLevel || hasGroupLevel) {

						addComment(mappings, comment, String.valueOf(index));

						// First is written as soon as the first visible comment is found; Last
						// cannot be decided in the loop because later comments may be hidden, so
						// it is written after the loop.
						if (index == 0) {
							addComment(mappings, comment, "First");
						}
						lastComment = comment;

						index++;
					}
				}		
				
				if (lastComment != null) {
					addComment(mappings, lastComment, "Last");
				}
				// The count is the number of visible comments, which can be lower than the issue's
				// total comment count.
				mappings.put("CommentsCount", formatField(Integer.valueOf(index)));
			
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("CommentsCount", (long) 0);
			}
		});
		
		// Components come from ProjectComponentManager and are sorted with
		// ProjectComponentComparator before indexing, so index order follows that comparator
		// rather than the order the manager returns.
		result.put("ComponentsCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				ProjectComponentManager pcm = ComponentAccessor.getProjectComponentManager();									
				Collection<ProjectComponent> issueComponents = pcm.findComponentsByIssue(issue);
				
				List<ProjectComponent> sortedComponents = new ArrayList<ProjectComponent>(issueComponents);
				Collections.sort(sortedComponents, new ProjectComponentComparator());
				
				int index = 0;
				int issueComponentsSize = issueComponents.size();
				for (ProjectComponent pComp : sortedComponents) {
					if (!params.isToContinue()) throw new XporterInterruptException();
										
					addComponent(mappings, pComp, String.valueOf(index));
					
					if (index == 0) {
						addComponent(mappings, pComp, "First");
					}
					// Every component is indexed, so the last position is known in advance; with
					// one component, index 0 is written as the entry itself, First and Last.
					if (index == issueComponentsSize - 1) {
						addComponent(mappings, pComp, "Last");
					}
					index++;
				}
				
				mappings.put("ComponentsCount", formatField(Integer.valueOf(index)));				
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ComponentsCount", (long) 0);
			}
		});
		
		// Each file name is followed by the platform line separator, so two attachments give two
		// lines ending with a separator.
		result.put("Attachments", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {				
				String attachmentsList = "";
				for (Attachment attach : issue.getAttachments()) {
					if (!params.isToContinue()) throw new XporterInterruptException();
					attachmentsList += attach.getFilename() + System.getProperty("line.separator");
				}
				mappings.put("Attachments", formatField(attachmentsList));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Attachments", "");
			}
		});
		
		// The attachment count is read once before the loop and compared with the running index to
		// detect the last element.
		result.put("AttachmentsCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				int index = 0;
				int issueAttachmentsSize = issue.getAttachments().size();
				for (Attachment attach : issue.getAttachments()) {
					if (!params.isToContinue()) throw new XporterInterruptException();
				
					addAttachment(mappings, attach, String.valueOf(index));
					
					if (index == 0) {
						addAttachment(mappings, attach, "First");
					}
					if (index == issueAttachmentsSize - 1) {
						addAttachment(mappings, attach, "Last");
					}
					index++;
				}
				mappings.put("AttachmentsCount", formatField(Integer.valueOf(index)));		
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("AttachmentsCount", (long) 0);
			}
		});
		
		// Only attachments whose MIME type starts with "image" are indexed, and attachments
		// without a MIME type are skipped. With attachments pdf, png and jpg, index 0 is png,
		// index 1 is jpg, Last is jpg and the count is 2; the base URL is fetched once and handed
		// to every addImage call.
		result.put("ImagesCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String baseUrl = ComponentAccessor.<VelocityRequestContextFactory>getComponentOfType(VelocityRequestContextFactory.class).getJiraVelocityRequestContext().getCanonicalBaseUrl();		
				int index = 0;
				Attachment lastImage = null;
				for (Attachment attachment : issue.getAttachments()) {
					if (!params.isToContinue()) throw new XporterInterruptException();
					if (attachment.getMimetype() != null) {
						if (attachment.getMimetype().startsWith("image")) {
							addImage(mappings, attachment, String.valueOf(index), baseUrl);
							if (index == 0) {
								addImage(mappings, attachment, "First", baseUrl);
							}
							lastImage = attachment;
							index++;
						}
					}							
				}				
				if (lastImage != null) {
					addImage(mappings, lastImage, "Last", baseUrl);
				}
				mappings.put("ImagesCount", formatField(Integer.valueOf(index)));				
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ImagesCount", (long) 0);
			}
		});
		
		// Loads the issue's worklogs and builds one timesheet loader per issue from the issue key
		// and properties; billed hours are fetched through its API only when the integration
		// version check in XporterIntegrationUtils passes. Each worklog's billed seconds are
		// looked up by worklog id and passed to addWorklog with the loader.
		result.put("WorklogsCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				WorklogManager wm = ComponentAccessor.getWorklogManager();
				List<Worklog> worklogs = wm.getByIssue(issue);
				
				int index = 0;
				int worklogsSize = worklogs.size();	
				
				TempoTimesheetMapLoader tempoTimesheetIntegration = new TempoTimesheetMapLoader(issue.getKey(), properties);
				if (XporterIntegrationUtils.isTempoPluginVersion8()) {
					logger.warn("Loading Tempo info from API");
					tempoTimesheetIntegration.loadBilledHours();
					logger.warn("Loading Tempo info from API...done.");
				}
				
				for (Worklog worklog : worklogs) {
					if (!params.isToContinue()) throw new XporterInterruptException();
					long tempoWorklogBilled = getWorklogBilledSeconds(worklog.getId());
					addWorklog(mappings, worklog, String.valueOf(index), user, tempoWorklogBilled, tempoTimesheetIntegration);					
					
					if (index == 0) {
						addWorklog(mappings, worklog, "First", user, tempoWorklogBilled, tempoTimesheetIntegration);
					}
					// Every worklog is indexed, so the precomputed size identifies the last one; a
					// single worklog is written under its index, First and Last.
					if (index == worklogsSize - 1) {
						addWorklog(mappings, worklog, "Last", user, tempoWorklogBilled, tempoTimesheetIntegration);
					}
					index++;
				}		
				
				mappings.put("WorklogsCount", formatField(Integer.valueOf(index)));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("WorklogsCount", (long) 0);
			}
		});
		
		// Maps each subtask as a full issue by calling FieldMapper.getDefaultMappings with the
		// prefix "Subtasks[i]." and the field names getIterationMappings takes from mappedFields
		// for "Subtasks[". A fresh registry is used for the nested mapping, and the results are
		// merged into mappings.
		result.put("SubtasksCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				List<String> subtaskFields = getIterationMappings("Subtasks[", mappedFields);
				Map<String,Mapper> fieldsRetriever = getFieldRetriever();
				int index = 0;
				int subtasksSize = issue.getSubTaskObjects().size();
				for (Issue subtask : issue.getSubTaskObjects()) {
					if (!params.isToContinue()) throw new XporterInterruptException();
					mappings.putAll(FieldMapper.getDefaultMappings(subtask, "Subtasks[" + index + "].", user, null, subtaskFields, fieldsRetriever, params, properties));
					if (index == 0) {
						// First and Last rerun the whole nested mapping under another prefix, so a
						// single subtask is mapped three times, under index 0, First and Last.
						mappings.putAll(FieldMapper.getDefaultMappings(subtask, "Subtasks[First].", user, null, subtaskFields, fieldsRetriever, params, properties));
					}
					if (index == subtasksSize - 1) {
						mappings.putAll(FieldMapper.getDefaultMappings(subtask, "Subtasks[Last].", user, null, subtaskFields, fieldsRetriever, params, properties));					
					}
					index++;
				}
				mappings.put("SubtasksCount", formatField(Integer.valueOf(index)));		
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("SubtasksCount", (long) 0);
			}
		});
		
		// Outward, inward and remote links share one running index, written in that order, and
		// links of the subtask link type are skipped. With two outward links, one inward link and
		// no remote links, indexes 0 and 1 are outward, index 2 is inward, Last is the inward link
		// and the count is 3.
		result.put("LinksCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				IssueLinkManager ilm = ComponentAccessor.getIssueLinkManager();
				List<String> linkFields = getIterationMappings("Links[", mappedFields);
				IssueLink lastOutwardLink = null;
				IssueLink lastInwardLink = null;
				getFieldRetriever();		
				int index = 0;
				for (IssueLink issueLink : ilm.getOutwardLinks(issue.getId())) {
					if (!params.isToContinue()) throw new XporterInterruptException();
					if (!issueLink.getIssueLinkType().isSubTaskLinkType()) {		
						// Outward links map the destination issue and carry the link type's
						// outward description; the registry passed in is used for the nested
						// mapping.
						addOutwardLinks(mappings, String.valueOf(index), issueLink.getDestinationObject(), user, linkFields, fieldRetrievers, params, properties, issueLink.getIssueLinkType().getOutward());				
						
						if (index == 0) {
							addOutwardLinks(mappings, "First", issueLink.getDestinationObject(), user, linkFields, fieldRetrievers, params, properties, issueLink.getIssueLinkType().getOutward());
						}
						lastOutwardLink = issueLink;
						index++;
					}
				}
				
				// The index continues from the outward loop, so inward links follow outward ones;
				// First is written here only when there were no outward links.
				for (IssueLink issueLink : ilm.getInwardLinks(issue.getId())) {
					if (!params.isToContinue()) throw new XporterInterruptException();
					if (!issueLink.getIssueLinkType().isSubTaskLinkType()) {
						addInwardLinks(mappings, String.valueOf(index), issueLink.getSourceObject(), user, linkFields, fieldRetrievers, params, properties, issueLink.getIssueLinkType().getInward());					
						
						if (index == 0) {
							addInwardLinks(mappings, "First", issueLink.getSourceObject(), user, linkFields, fieldRetrievers, params, properties, issueLink.getIssueLinkType().getInward());
						}
						lastInwardLink = issueLink;
						index++;
					}
				}
				
				// Remote links are requested for the exporting user through
				// RemoteIssueLinkService; a null result or an empty list leaves remoteLinks as the
				// immutable empty list.
				RemoteIssueLinkService rils = (RemoteIssueLinkService) ComponentManager.getComponentInstanceOfType(RemoteIssueLinkService.class);
				RemoteIssueLinkService.RemoteIssueLinkListResult linksResult = rils.getRemoteIssueLinksForIssue(user, issue);
				List<RemoteIssueLink> remoteLinks = Collections.emptyList();
				if((linksResult != null) && (linksResult.getRemoteIssueLinks() != null) && (linksResult.getRemoteIssueLinks().size() > 0)){
					remoteLinks = linksResult.getRemoteIssueLinks();

					// When no user is logged in for the current authentication context and a user
					// was supplied, that user is set as the logged-in user; this call does not
					// restore the previous state afterwards.
					if(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() == null && user != null){
						ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(user);
					}
					
					// Remembers how many local links were indexed so that index minus this value
					// is the position within remoteLinks. With 3 local links and 2 remote ones,
					// the remote links get indexes 3 and 4, and at index 4, 4 minus 3 equals 1,
					// which is size minus 1, so it becomes Last.
					int issueLinksCount = index;
					for(RemoteIssueLink remoteLink : remoteLinks){
						if (!params.isToContinue()) throw new XporterInterruptException();
						// Each remote link is rendered with the issue link renderer module
						// descriptor found for its application type through the plugin accessor.
						addRemoteLink(mappings, remoteLink, String.valueOf(index), getIssueLinkRendererModuleDescriptor(ComponentAccessor.getPluginAccessor(), remoteLink.getApplicationType()));
						
						if (index == 0) {
							addRemoteLink(mappings, remoteLink, "First", getIssueLinkRendererModuleDescriptor(ComponentAccessor.getPluginAccessor(), remoteLink.getApplicationType()));
						}
						if (index - issueLinksCount == remoteLinks.size()-1) {
							addRemoteLink(mappings, remoteLink, "Last", getIssueLinkRendererModuleDescriptor(ComponentAccessor.getPluginAccessor(), remoteLink.getApplicationType()));
						}
						index++;
					}					
				}
								
				// When remote links exist, Last was already written by the remote loop. Otherwise
				// the last inward link is preferred over the last outward one because inward links
				// take the highest indexes.
				if (remoteLinks.isEmpty()) {
					if (lastInwardLink != null) {
						addInwardLinks(mappings, "Last", lastInwardLink.getSourceObject(), user, linkFields, fieldRetrievers, params, properties, lastInwardLink.getIssueLinkType().getInward());
					} else if (lastOutwardLink != null) {
						addOutwardLinks(mappings, "Last", lastOutwardLink.getDestinationObject(), user, linkFields, fieldRetrievers, params, properties, lastOutwardLink.getIssueLinkType().getOutward());
					}
				}
				// The count covers outward, inward and remote links together, excluding subtask
				// links.
				mappings.put("LinksCount", formatField(Integer.valueOf(index)));				
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("LinksCount", (long) 0);
			}
		});

		// Calls the sprint manager's getAllSprints by reflection on its runtime class and lists
		// every sprint it returns; the issue argument is not consulted. Names are sorted
		// case-insensitively, then written as indexed keys with First, Last and SprintsCount.
		// Reflection and lookup failures are logged at debug level, and in that case no sprint
		// keys are written.
		result.put("SprintsCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			List<String> sprints = new ArrayList<String>();
			@SuppressWarnings("unchecked")
			Method getAllSprints = null;
			try {
				Object sprintManager = StaticAccessor.getJiraAgileIntegrationService().getSprintManager();
				if (null != sprintManager) {
					// getDeclaredMethod finds only methods declared on the concrete class, and
					// setAccessible lets the call proceed even if that method is not public.
					getAllSprints = sprintManager.getClass().getDeclaredMethod("getAllSprints",new Class[0]);
					getAllSprints.setAccessible(true);
					ServiceOutcome<Collection<Sprint>> a = (ServiceOutcome<Collection<Sprint>>) getAllSprints.invoke(sprintManager, new Object[] {});
					for (Sprint sp : a.getValue()) {
						if (!params.isToContinue()) throw new XporterInterruptException();
						sprints.add(sp.getName());
					}
					// compareToIgnoreCase orders "alpha", "Beta" and "gamma" in that sequence,
					// where a plain compareTo would place "Beta" first.
					Collections.sort(sprints, new Comparator<String>() {
						@Override
						public int compare(String s1, String s2) {
							return s1.compareToIgnoreCase(s2);
						}
					});

					int index = 0;
					int sprintsSize = sprints.size();
					for (String sprint : sprints) {
						if (!params.isToContinue()) throw new XporterInterruptException();

						// Unlike most collection entries, sprints are stored directly as formatted
						// names under "Sprints[i]" keys without a property suffix.
						mappings.put("Sprints[" + index + "]", formatField(sprint));

						if (index == 0) {
							mappings.put("Sprints[First]", formatField(sprint));
						}
						if (index == sprintsSize - 1) {
							mappings.put("Sprints[Last]", formatField(sprint));
						}

						index++;
					}
					mappings.put("SprintsCount", formatField(Integer.valueOf(index)));
				}
			} catch (IllegalAccessException e) {
				logger.debug("Exception getting Sprints - IllegalAccessException", e);
			} catch (IllegalArgumentException e) {
				logger.debug("Exception getting Sprints - IllegalArgumentException", e);
			} catch (InvocationTargetException e) {
				logger.debug("Exception getting Sprints - InvocationTargetException", e);
			} catch (NoSuchMethodException e) {
				logger.debug("Exception getting Sprints - NoSuchMethodException", e);
			} catch (SecurityException e) {
				logger.debug("Exception getting Sprints - SecurityException", e);
			} catch (InvalidSyntaxException e) {
				logger.debug("Error getting sprints", e);
			} catch (Throwable t) {
				logger.debug("Exception getting Sprints - NoClassDefFoundError", t);
			}
		});
		
		// Walks every change history item and keeps those whose field resolves through
		// FieldManager to the field with id "status". Each kept change becomes a
		// StatusTransitionEntry holding the user key, the creation time converted and formatted
		// twice, and the old and new values. Indexes count status changes only, so Last is written
		// after the loop.
		result.put("StatusTransitionsCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				List<ChangeHistoryItem> chmAllChanges = ComponentAccessor.getChangeHistoryManager().getAllChangeItems(issue);		
				int index = 0;
				StatusTransitionEntry lastTransition = null;
				for(int k=0;k<chmAllChanges.size();k++){
					if (!params.isToContinue()) throw new XporterInterruptException();
					// The field is resolved once for the null guard and again for its id, so
					// history items naming fields that no longer resolve are skipped.
					if(null != ComponentAccessor.getFieldManager().getField(chmAllChanges.get(k).getField()) && 
						"status".equals(ComponentAccessor.getFieldManager().getField(chmAllChanges.get(k).getField()).getId())){
						Timestamp created = chmAllChanges.get(k).getCreated();				
						ZonedDateTime createdUserTimeZone = convertDateToUserTimezone(created.getTime());					
						StatusTransitionEntry scl = new StatusTransitionEntry(chmAllChanges.get(k).getUserKey(), formatField(createdUserTimeZone, properties, false), formatField(createdUserTimeZone, properties, false));
						// Only the values of the froms and tos maps reach the entry's old and new
						// lists; their keys appear only in debug logging.
						for(Map.Entry<String, String> old : ((Map<String, String>) chmAllChanges.get(k).getFroms()).entrySet()){
							scl.getOldValue().add(old.getValue());
							logger.debug("Old: -> key: "+ old.getKey() + " Value: " + old.getValue() + "\n");
						}
						for(Map.Entry<String, String> news : ((Map<String, String>) chmAllChanges.get(k).getTos()).entrySet()){
							scl.getNewValue().add(news.getValue());
							logger.debug("New: -> key: "+ news.getKey() + " Value: " + news.getValue() + "\n");
						}
						
						addStatusChangeLog(mappings, scl, String.valueOf(index));
						
						if (index == 0) {
							addStatusChangeLog(mappings, scl, "First");
						}
						lastTransition = scl;
						index++;
					}
				}				
				if (lastTransition != null) {
					addStatusChangeLog(mappings, lastTransition, "Last");
				}
				mappings.put("StatusTransitionsCount", formatField(Integer.valueOf(index)));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("StatusTransitionsCount", (long) 0);
			}
		});
		
		// extractActivityFeed writes its own keys, presumably including the count; only the
		// null-issue path writes ActivityEntriesCount here.
		result.put("ActivityEntriesCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				extractActivityFeed(issue, user, mappings, params);
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ActivityEntriesCount", (long) 0);
			}
		});
		
		// Produces a JSON array of AttachmentDTO objects, one per attachment, each built by
		// mapGenericAttachment from the attachment, base URL, the stored file's absolute path and
		// parent directory, and the user. Dates inside the DTOs are serialized with the given
		// SimpleDateFormat pattern; a null issue yields the JSON of an empty list, "[]".
		result.put("AttachmentsResources", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {	
			if (null != issue) {
				Gson gson = new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create();
				List<AttachmentDTO> issueAttachments = new LinkedList<AttachmentDTO>();				
				String baseUrl = ComponentAccessor.<VelocityRequestContextFactory>getComponentOfType(VelocityRequestContextFactory.class).getJiraVelocityRequestContext().getCanonicalBaseUrl();				
				for (Attachment attachment : issue.getAttachments()) {
					if (!params.isToContinue()) throw new XporterInterruptException();
					File f = AttachmentUtils.getAttachmentFile(attachment);
					AttachmentDTO curAttachmentDTO = mapGenericAttachment(attachment, baseUrl,
							f.getAbsolutePath(), f.getParent(), user);					
					issueAttachments.add(curAttachmentDTO);
				}					
				mappings.put("AttachmentsResources", gson.toJson(issueAttachments));
			} else {
				logger.warn("issue is null. Not retrieving field AttachmentsResources");
				mappings.put("AttachmentsResources", new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create().toJson(new LinkedList<AttachmentDTO>()));
			}
		});
		
		// Writes two keys: IndexedImages, a map from file name to the stored File, and Images, a
		// JSON array of DTOs for every image attachment. When two image attachments share a name,
		// isNewest decides which file stays in the map, but both still appear in Images; two
		// "a.png" attachments give one map entry and two JSON elements.
		result.put("ImagesProcessor", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				Gson gson = new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create();
				List<AttachmentDTO> imageAttachments = new LinkedList<AttachmentDTO>();
				Map<String, File> indexedImages = new HashMap<String, File>();	
				String baseUrl = ComponentAccessor.<VelocityRequestContextFactory>getComponentOfType(VelocityRequestContextFactory.class).getJiraVelocityRequestContext().getCanonicalBaseUrl();				
				for (Attachment attachment : issue.getAttachments()) {
					if (!params.isToContinue()) throw new XporterInterruptException();
					if (attachment.getMimetype() != null) {
						if (attachment.getMimetype().startsWith("image")) {
							File f = AttachmentUtils.getAttachmentFile(attachment);
							if(null != indexedImages.get(attachment.getFilename())){
								if(isNewest(f, indexedImages.get(attachment.getFilename()))){
									indexedImages.put(attachment.getFilename(), f);
								}
							} else {
								indexedImages.put(attachment.getFilename(), f);
							}
							AttachmentDTO curAttachmentDTO = mapGenericAttachment(attachment, baseUrl,
									f.getAbsolutePath(), f.getParent(), user);										
							imageAttachments.add(curAttachmentDTO);
						}
					}				
				}				
				// IndexedImages holds File objects rather than strings, so consumers receive the
				// on-disk files directly.
				mappings.put("IndexedImages", indexedImages);
				mappings.put("Images", gson.toJson(imageAttachments));
			} else {
				logger.warn("issue is null. Not retrieving field ImagesProcessor");
				mappings.put("IndexedImages", new HashMap<String, File>());
				mappings.put("Images", new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create().toJson(new LinkedList<AttachmentDTO>()));						
			}
		});
		
		// Finds a custom field of the epic-link type that has a value, stores that value's string
		// form as the "Epic Link" key, and maps the issue with that key under the prefix "Epic
		// Link.". Only the field names getIterationMappings takes from mappedFields for "Epic
		// Link." are requested, through a freshly built registry.
		result.put("EpicLinkProcessor", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			List<String> epicLinkFields = getIterationMappings("Epic Link.", mappedFields);
			Map<String,Mapper> fieldsRetriever = getFieldRetriever();
			Map<String, Collection<CustomField>> customFields = generateCustomFieldsMap(issue);
			for (Map.Entry<String, Collection<CustomField>> e : customFields.entrySet()) {
				if (!params.isToContinue()) throw new XporterInterruptException();
				CustomField cf = Iterables.get(e.getValue(), 0);
				if (cf != null && "com.pyxis.greenhopper.jira:gh-epic-link".equals(cf.getCustomFieldType().getKey())
						&& cf.getValue(issue) != null) {
					String issueKey = cf.getValue(issue).toString();
					mappings.put("Epic Link", issueKey);
					// The epic issue is loaded by key through the issue manager and mapped with a
					// null cache, like the subtask mappings.
					mappings.putAll(FieldMapper.getDefaultMappings(ComponentAccessor.getIssueManager().getIssueObject(issueKey), "Epic Link.", user, null, epicLinkFields, fieldsRetriever, params, properties));			
				}
			}
		});
		
		// A generic entry: field is passed to getCustomFieldByName, so the caller invokes it with
		// a custom field's name, and nothing is written when no such field exists. The value is
		// then produced by a branch chosen on the custom field type key.
		result.put("CustomField", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				CustomField cf = getCustomFieldByName(issue, field);
				if (null != cf) {
					String customFieldType = cf.getCustomFieldType().getKey();
					// User picker types store the same formatted value under the field name and
					// under the name with the "#JIRAUSERKEY#" suffix, so templates using either
					// form resolve.
					if (customFieldType.equals("com.atlassian.jira.plugin.system.customfieldtypes:userpicker") || customFieldType.equals("com.iamhuy.jira.plugin.issue-alternative-assignee:userselectbox-customfield")) {
						String cfValue = formatUserPickerField(issue.getCustomFieldValue(cf));
						mappings.put(field + "#JIRAUSERKEY#", cfValue);	
						mappings.put(field, cfValue);
					} else if (customFieldType.equals("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker")) {
						// The multi-user picker value is cast to ArrayList before formatting, so
						// this branch expects the field to hold a list.
						String cfValue = formatMultiUserPickerField((ArrayList)issue.getCustomFieldValue(cf));
						mappings.put(field + "#JIRAUSERKEY#", cfValue);
						mappings.put(field, cfValue);
					} else if (customFieldType.equals("com.atlassian.servicedesk:sd-sla-field")) {
						CustomFieldMappingLoader customFieldMappingLoader = new JSDCustomFieldProcessor();
						customFieldMappingLoader.process(issue, cf, mappings, params);
					} else if (customFieldType.equals("com.soldara.plugins.xray:test-set-status-custom-field") || customFieldType.equals("com.soldara.plugins.xray:test-execution-status-custom-field")) {
						CustomFieldMappingLoader xrayCustomFieldLoader = null;
						// The processor class is chosen by the version checks in
						// XporterIntegrationUtils; when neither version matches, the field writes
						// nothing.
						if (XporterIntegrationUtils.isXrayPluginVersion1()) {
							xrayCustomFieldLoader = new XrayCustomFieldProcessorV1();
						} else if (XporterIntegrationUtils.isXrayPluginVersion2()) {
							xrayCustomFieldLoader = new XrayCustomFieldProcessorV2();
						}
						if (xrayCustomFieldLoader != null) {
							xrayCustomFieldLoader.process(issue, cf, mappings, params);
						}
					} else if (customFieldType.equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-object") ||
							customFieldType.equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi") ||
							customFieldType.equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference") ||
							customFieldType.equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi")) {
						// Object-type fields go to InsightCustomFieldProcessor, which is
						// constructed with the exporting user and writes its own keys.
						CustomFieldMappingLoader insightCustomFieldLoader = new InsightCustomFieldProcessor(user);
						if (insightCustomFieldLoader != null) {
							insightCustomFieldLoader.process(issue, cf, mappings, params);
						}
					} else if (customFieldType.equals("com.idalko.jira.plugins.igrid:tableGridCFType") ||
							customFieldType.equals("com.valiantys.jira.plugins.SQLFeed:com.valiantys.jira.plugins.sqlfeed.customfield.type") ||
							customFieldType.equals("com.intenso.jira.plugins.suiTest:dyntable-dynamicTable")) {
						// Table-like fields are rendered through the field's own view HTML with
						// "textOnly" set to true, a default FieldLayoutItem and a null action.
						Map<String, Object> displayParams = MapBuilder.<String, Object>newBuilder("textOnly", Boolean.TRUE).toMutableMap();
						String a =cf.getViewHtml(new FieldLayoutItemImpl.Builder().build(), null, issue, displayParams);
						// For the dynamic table type the HTML is parsed with Jsoup and a bottom
						// border declaration is appended to every td cell's style, keeping any
						// existing style; the body element's outer HTML is then stored. Other
						// table-like types store the rendered HTML unchanged.
						if (customFieldType.equals("com.intenso.jira.plugins.suiTest:dyntable-dynamicTable")) {
							Document html = Jsoup.parse(a);
							for (Element tr : html.getElementsByTag("td")) {
								if (tr.attr("style") != null && !"".equals(tr.attr("style").trim())) {
									tr.attr("style",tr.attr("style") + " border-bottom: 1px solid #BBB");
								} else {
									tr.attr("style", " border-bottom: 1px solid #BBB");
								}
							}
							mappings.put(field, html.body().toString());
						} else {
							mappings.put(field, a);
						}
					} else {
						// All remaining types go through formatCustomField with the properties and
						// user.
						mappings.put(field, formatCustomField(cf, issue, properties, user));						
					}
				}
			} else {				
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		// Test-related entries below delegate to the loader returned by
		// XrayIssueMappingLoaderLookup.lookup(); when it returns null the entry writes nothing,
		// not even a zero count.
		result.put("TestStepsCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			XporterIssueMappingLoader xrayIssueMappingLoader = XrayIssueMappingLoaderLookup.lookup();
			if (xrayIssueMappingLoader != null) {
				xrayIssueMappingLoader.getMappingFromTest(mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties);
			}
		});
		
		result.put("TestPlansCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			XporterIssueMappingLoader xrayIssueMappingLoader = XrayIssueMappingLoaderLookup.lookup();
			if (xrayIssueMappingLoader != null) {
				xrayIssueMappingLoader.getMappingFromTestPlans(mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties);
			}
		});
		
		result.put("TestExecutionsCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			XporterIssueMappingLoader xrayIssueMappingLoader = XrayIssueMappingLoaderLookup.lookup();
			if (xrayIssueMappingLoader != null) {
				xrayIssueMappingLoader.getTestExecutionsFromTestPlans(mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties);
			}
		});
		
		result.put("PreConditionsCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			XporterIssueMappingLoader xrayIssueMappingLoader = XrayIssueMappingLoaderLookup.lookup();
			if (xrayIssueMappingLoader != null) {
				xrayIssueMappingLoader.getMappingFromPreConditions(mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties);
			}
		});
		
		// Chooses the loader method by issue type through RavenIssueTypeService: test plans and
		// test sets use different methods, and any other issue type writes nothing.
		result.put("TestsCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			XporterIssueMappingLoader xrayIssueMappingLoader = XrayIssueMappingLoaderLookup.lookup();
			if (xrayIssueMappingLoader != null) {
				RavenIssueTypeService ravenIssueTypeService = 
						ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueTypeService.class);
				if (ravenIssueTypeService.isTestPlan(issue)) {
					xrayIssueMappingLoader.getTestsFromTestPlans(mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties);
				} else if (ravenIssueTypeService.isTestSet(issue)) {
					xrayIssueMappingLoader.getMappingFromTestSet(mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties);
				}
			}
		});
		
		result.put("TestRunsCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			XporterIssueMappingLoader xrayIssueMappingLoader = XrayIssueMappingLoaderLookup.lookup();
			if (xrayIssueMappingLoader != null) {
				xrayIssueMappingLoader.getMappingFromTestExecution(mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties);
			}
		});
		
		// The count is stored as the list size without formatField, so it is an Integer here but a
		// Long 0 in the fallback branches. Each label gets a "Labels[i].Name" key plus First and
		// Last; labels "ui" and "api" give Labels[0].Name = "ui", Labels[Last].Name = "api" and
		// count 2.
		result.put("LabelsCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (issue.getLabels() != null) {
					mappings.put("LabelsCount", issue.getLabels().size());
					int index = 0;
					for (Iterator<Label> iterator = issue.getLabels().iterator(); iterator.hasNext();) {
						Label currLabel = iterator.next();
						mappings.put("Labels[" + index + "].Name", currLabel.getLabel());
						if (index == 0) {
							mappings.put("Labels[First].Name", currLabel.getLabel());
						}
						if (index == issue.getLabels().size() - 1) {
							mappings.put("Labels[Last].Name", currLabel.getLabel());
						}
						index++;
					}
				} else {
					mappings.put("LabelsCount", (long) 0);
				}

			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("LabelsCount", (long) 0);
			}
		});
			
		// Indexes every version of the issue's project through addProjectVersionsCount with the
		// properties; the raw size is stored as the count before the loop.
		result.put("ProjectVersionsCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put("ProjectVersionsCount", issue.getProjectObject().getVersions().size());
				int index = 0;
				for (Iterator<Version> iterator = issue.getProjectObject().getVersions().iterator(); iterator.hasNext();) {
					Version currVersion = iterator.next();
					addProjectVersionsCount(mappings, String.valueOf(index), currVersion, properties);
					if (index == 0) {
						addProjectVersionsCount(mappings, "First", currVersion, properties);
					}
					// The version list is fetched again from the project on each check; the last
					// position is where index equals its size minus one.
					if (index == issue.getProjectObject().getVersions().size() - 1) {
						addProjectVersionsCount(mappings, "Last", currVersion, properties);
					}
					index++;
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("ProjectVersionsCount", (long) 0);
			}
		});
		
		// extractDevelopmentTools writes its own keys; for a null issue the five development
		// counters are each set to the long 0.
		result.put("DevelopmentToolsProcessor", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				extractDevelopmentTools(issue, user, mappings, params);
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Branches", (long) 0);
				mappings.put("Commits", (long) 0);
				mappings.put("Reviews", (long) 0);
				mappings.put("Builds", (long) 0);
				mappings.put("PullRequests", (long) 0);
			}
		});	
		
		result.put("Watchers", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				// Watchers are fetched with the JVM default locale and formatted with the same
				// helper as multi-user picker fields.
				List<ApplicationUser> watchers = ComponentAccessor.getWatcherManager().getWatchers(issue, Locale.getDefault());
				mappings.put("Watchers", formatMultiUserPickerField(watchers));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put("Watchers", "");
			}
		});
		
		// The space-separated and slash names in this part match the platform's system field names
		// and duplicate earlier entries, writing under the requested field name; Assignee stores
		// the raw assignee id like AssigneeId.
		result.put("Assignee", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put(field, formatField(issue.getAssigneeId()));					
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		result.put("Reporter", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put(field, formatField(issue.getReporterId()));					
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		// Timestamps are converted with the single-argument convertDateToUserTimezone and
		// formatted with the properties; a missing date yields an empty string.
		result.put("Created", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getCreated()) {
					mappings.put(field, formatField(convertDateToUserTimezone(issue.getCreated().getTime()), properties, false));
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		result.put("Updated", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getUpdated()) {
					mappings.put(field, formatField(convertDateToUserTimezone(issue.getUpdated().getTime()), properties, false));
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		// Uses the resolution date, so an unresolved issue has no date and gets an empty string.
		result.put("Resolved", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getResolutionDate()) {
					mappings.put(field, formatField(convertDateToUserTimezone(issue.getResolutionDate().getTime()), properties, false));
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		result.put("Due Date", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getDueDate()) {
					mappings.put(field, formatField(convertDateToUserTimezone(issue.getDueDate().getTime()), properties, false));
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		// Same comma-joined component names as Components, but stored under the requested field
		// name.
		result.put("Component/s", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String componentsResult = "";

				for (ProjectComponent component : issue.getComponents()) {
					componentsResult += (componentsResult.length() == 0) ? (component.getName()) : ("," + component.getName());
				}

				mappings.put(field, formatField(componentsResult));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		// Newline-joined like AffectedVersions, written under the requested field name.
		result.put("Affects Version/s", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String affectedVersionsResult = "";

				for (Version version : issue.getAffectedVersions()) {
					affectedVersionsResult += (affectedVersionsResult.length() == 0) ? version.getName() : ("\n" + version.getName());
				}

				mappings.put(field, formatField(affectedVersionsResult));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		result.put("Fix Version/s", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				String fixVersionsResult = "";

				for (Version version : issue.getFixVersions()) {
					fixVersionsResult += (fixVersionsResult.length() == 0) ? version.getName() : ("\n" + version.getName());
				}

				mappings.put(field, formatField(fixVersionsResult));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		result.put("Project", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getProjectObject()) {
					mappings.put(field, formatField(issue.getProjectObject().getName()));
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		// Raw remaining estimate like RemainingEstimate, with the long 0 as the null-issue
		// default.
		result.put("Remaining Estimate", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put(field, formatField(issue.getEstimate()));					
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, 0l);
			}
		});
		
		result.put("Issue Type", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				if (null != issue.getIssueType()) {
					mappings.put(field, formatField(issue.getIssueType().getName()));
				} else {
					mappings.put(field, "");
				}
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
		
		result.put("Original Estimate", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put(field, formatField(issue.getOriginalEstimate()));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, 0l);
			}
		});
		
		// Stores the creator id as returned by the issue, without loading the user.
		result.put("Creator", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != issue) {
				mappings.put(field, formatField(issue.getCreatorId()));
			} else {
				logger.warn("issue is null. Not retrieving field " + field);
				mappings.put(field, "");
			}
		});
				
		// The four current-date names share one body: with a user the user-taking conversion is
		// used, otherwise the single-argument one. Date and DateTime call formatField with the
		// same arguments, so both give the same string.
		result.put("CurrentDate",(field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != user) {
				mappings.put(field, formatField(convertDateToUserTimezone(new java.util.Date().getTime(), user), properties, false));
			} else {
				mappings.put(field, formatField(convertDateToUserTimezone(new java.util.Date().getTime()), properties, false));
			}
		});
		
		result.put("Current Date",(field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != user) {
				mappings.put(field, formatField(convertDateToUserTimezone(new java.util.Date().getTime(), user), properties, false));
			} else {
				mappings.put(field, formatField(convertDateToUserTimezone(new java.util.Date().getTime()), properties, false));
			}
		});
		
		result.put("CurrentDateTime",(field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != user) {
				mappings.put(field, formatField(convertDateToUserTimezone(new java.util.Date().getTime(), user), properties, false));
			} else {
				mappings.put(field, formatField(convertDateToUserTimezone(new java.util.Date().getTime()), properties, false));
			}
		});
		
		result.put("Current Date Time",(field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
			if (null != user) {
				mappings.put(field, formatField(convertDateToUserTimezone(new java.util.Date().getTime(), user), properties, false));
			} else {
				mappings.put(field, formatField(convertDateToUserTimezone(new java.util.Date().getTime()), properties, false));
			}
		});

        // Collects, from mapped fields that start with "Children[", the part after the first dot,
        // then runs the prefix-less getDefaultMappings overload on the given issue with those
        // names and the cache, merging the result into mappings.
        result.put("ChildrenCount", (field, mappings, issue, user, params, mappedFields, cache, fieldRetrievers, properties) -> {
            List<String> usedMappings = new ArrayList<>();
            for(String usedMapping : mappedFields){
                if(usedMapping.startsWith("Children[")){
                    // "Children[2].Key" gives "Key"; a name without a dot gives indexOf -1, so
                    // substring(0) keeps the whole name.
                    usedMappings.add(usedMapping.substring(usedMapping.indexOf(".") + 1));
                }
            }

            mappings.putAll(FieldMapper.getDefaultMappings(issue, user, cache, usedMappings, fieldRetrievers, params, properties));
        });
		
		// Aliases such as "Time Spent" hold the same lambda instance as their counterparts; every
		// other key has its own lambda.
		return result;
	}
	
}
