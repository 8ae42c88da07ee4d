/*
 * Builds, for one Jira issue, a map from template field names to values, and keeps a static table
 * of every custom field with its names in all installed locales. The prefixed getDefaultMappings
 * checks for cancellation, consults a FieldMapperCache by issue key, delegates the actual work to
 * the unprefixed overload and prepends the prefix to every returned key. The unprefixed overload
 * normalises the field list, seeds Xray status values, then hands each field to a retriever from
 * the fieldsRetriever map. Retrievers all write into one shared mappings map, so a field one of
 * them has already filled is skipped.
 */
package com.soldara.jiraxporter.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.mapping.XporterFieldRetriever;
import com.soldara.jiraxporter.mapping.XporterFieldRetrieverUtils;
import com.soldara.jiraxporter.mapping.integration.XrayCustomFieldProcessorV1;
import com.soldara.jiraxporter.mapping.integration.XrayCustomFieldProcessorV2;
import com.soldara.jiraxporter.mapping.integration.api.CustomFieldMappingLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.abdera.Abdera;
import org.apache.log4j.Logger;

public final class FieldMapper {

	private static final Logger LOGGER = Logger.getLogger(FieldMapper.class);

	/**
	 * Built during class initialisation, so the Jira component accessor must already be usable
	 * when FieldMapper is first touched; updateCustomfieldmap later replaces the whole map rather
	 * than editing it.
	 */
	private static Map<CustomField, String[]> customFieldMap = generateCustomFieldMap();
	private static Abdera abdera = null;

	private FieldMapper() {
	}

	public static synchronized Abdera getAbderaInstance() {
		if (abdera == null) {
			abdera = new Abdera();
		}
		return abdera;
	}

	/**
	 * Rebuilds the map on every call before returning it, so the result reflects current custom
	 * fields and translations, at the cost of walking all fields and locales each time.
	 */
	public static Map<CustomField, String[]> getCustomfieldmap() {
		updateCustomfieldmap();
		return customFieldMap;
	}

	public static void updateCustomfieldmap() {
		customFieldMap = generateCustomFieldMap();
	}

	/**
	 * Maps each custom field to an array whose index 0 is the untranslated name, followed by one
	 * translation per installed locale in the order the locale manager returns them; with two
	 * installed locales each array has three entries.
	 */
	private static Map<CustomField, String[]> generateCustomFieldMap() {

		CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();
		TranslationManager tm = ComponentAccessor.getTranslationManager();

		List<CustomField> customFields = cfm.getCustomFieldObjects();

		Map<CustomField, String[]> customFieldMap = new HashMap<CustomField, String[]>();

		ArrayList<String> allCustomFieldsNames = new ArrayList<String>();

		for (CustomField cf : customFields) {

			// remove the previous names
			allCustomFieldsNames.clear();

			// Product name
			allCustomFieldsNames.add(cf.getUntranslatedName());

			// Languages' names
			for (Locale locale : ComponentAccessor.getLocaleManager().getInstalledLocales()) {
				allCustomFieldsNames.add(tm.getCustomFieldNameTranslation(cf, locale));
			}

			// toArray fills this presized array and returns it, so each field gets its own array
			// that stays valid after the scratch list is cleared for the next field.
			String[] translationsArray = new String[allCustomFieldsNames.size()];
			translationsArray = allCustomFieldsNames.toArray(translationsArray);

			customFieldMap.put(cf, translationsArray);
		}

		return customFieldMap;
	}

	public static Map<String, Object> getDefaultMappings(Issue issue, String prefix, final ApplicationUser user,
			FieldMapperCache cache, List<String> fieldsOnDoc,
			final Map<String, XporterFieldRetriever.Mapper> fieldsRetriever,
			XporterDocGenParameters xporterparameters, final Map<String, Object> properties)
			throws XporterInterruptException {

		if (!xporterparameters.isToContinue()) {
			throw new XporterInterruptException();
		}

		if (fieldsOnDoc == null || fieldsOnDoc.size() == 0) {
			return new HashMap<String, Object>(0);
		}

		LOGGER.info("Getting mappings for issue " + issue.getKey() + "; Prefix:" + prefix);
		Map<String, Object> tempResult = null;
		// On a cache hit the fields are still fetched again; fresh non-null values overwrite
		// cached ones, while keys the fresh fetch left null or absent keep their cached value.
		if (cache != null && cache.get(issue.getKey()) != null) {
			// fieldsOnDoc is known to be non-empty here because of the early return above, so
			// tempResult is always set before the merge loop reads it.
			List<String> fieldsToLoad = fieldsOnDoc;
			LOGGER.debug("Issue is in cache");
			if (fieldsToLoad != null && fieldsToLoad.size() > 0) {
				tempResult = getDefaultMappings(issue, user, cache, fieldsOnDoc, fieldsRetriever, xporterparameters,
						properties);
			}
			Map<String, Object> finalIssueMap = new HashMap<String, Object>();
			Map<String, Object> issueMap = cache.get(issue.getKey());
			for (String s : issueMap.keySet()) {
				finalIssueMap.put(s, issueMap.get(s));
			}

			if (fieldsToLoad != null && fieldsToLoad.size() > 0) {
				// if, here, this means that tempResults might have some results
				for (String s : tempResult.keySet()) {
					if (tempResult.get(s) != null)
						finalIssueMap.put(s, tempResult.get(s));
				}
			}
			cache.put(issue.getKey(), finalIssueMap);
			tempResult = finalIssueMap;
		} else {
			LOGGER.debug("Issue is not in cache");
			tempResult = getDefaultMappings(issue, user, cache, fieldsOnDoc, fieldsRetriever, xporterparameters,
					properties);
			if (cache != null) {
				cache.put(issue.getKey(), tempResult);
			}
		}

		LOGGER.debug("Start copying cache results");
		HashMap<String, Object> finalResult = new HashMap<String, Object>();

		// The cache holds unprefixed keys and only this copy adds the prefix; with prefix
		// "Parent." a key "Summary" comes back as "Parent.Summary".
		for (String s : tempResult.keySet()) {
			finalResult.put(prefix + s, tempResult.get(s));
		}
		LOGGER.debug("Finished copying cache results. Returning issue mappings.");
		return finalResult;
	}

	/**
	 * Produces unprefixed mappings for one issue: the field list is rewritten first, each field is
	 * then filled once, and attachment resources and images are always retrieved whatever fields
	 * were asked for.
	 */
	public static Map<String, Object> getDefaultMappings(Issue issue, final ApplicationUser user, FieldMapperCache cache,
			List<String> fieldsOnDoc, final Map<String, XporterFieldRetriever.Mapper> fieldsRetriever,
			XporterDocGenParameters xporterparameters, final Map<String, Object> properties)
			throws XporterInterruptException {
		Map<String, Object> mappings = new HashMap<String, Object>();

		// filterFunctionMappingFields edits the caller's list in place; extractCountsMappings then
		// returns a new list, so the break-type add below does not touch the caller's list.
		List<String> usedMappings = filterFunctionMappingFields(fieldsOnDoc);
		usedMappings = extractCountsMappings(usedMappings);

		// A non-blank break type adds the field it depends on, e.g. "Issues" adds "Key" and
		// "Projects" adds "ProjectKey", unless it is already requested.
		if (null != xporterparameters.getBreakType() && !"".equals(xporterparameters.getBreakType().trim())
				&& !usedMappings.contains(getBreakTypeValue(xporterparameters.getBreakType())))
			usedMappings.add(getBreakTypeValue(xporterparameters.getBreakType()));

		// Whatever the Xray processors put into mappings here is then skipped by the
		// already-filled check in the loop.
		if (null != issue)
			initializeSpecialMapping(issue, mappings, xporterparameters);
		else
			LOGGER.warn("issue is null. Not initializing special mapping.");

		// The Epic Link and development-tools retrievers are called with the whole field list, so
		// these flags make each of them run at most once per issue.
		boolean epicProcessed = false;
		boolean devToolsProcessed = false;

		for (String field : usedMappings) {
			// A non-null value means an earlier retriever, which receives the whole mappings map
			// and field list, already filled this field; cancellation is checked only for fields
			// that still need work.
			if (mappings.get(field) != null) {
				continue;
			} else if (!xporterparameters.isToContinue()) {
				throw new XporterInterruptException();
			}
			try {
				if (null != fieldsRetriever.get(field)) {
					LOGGER.debug("Retrieving field: " + field + "...");
					fieldsRetriever.get(field).retrieveField(field, mappings, issue, user, xporterparameters,
							usedMappings, cache, fieldsRetriever, properties);
					LOGGER.debug(field + " done.");
				} else {
					// dynamic field (epic link)
					if (field.startsWith("Epic Link")) {
						if (!epicProcessed) {
							LOGGER.debug("Retrieving: Epic Link...");
							fieldsRetriever.get("EpicLinkProcessor").retrieveField(field, mappings, issue, user,
									xporterparameters, usedMappings, cache, fieldsRetriever, properties);
							epicProcessed = true;
							LOGGER.debug("Epic Link done.");
						}
						// subtask, parent
					} else if (field.startsWith("Parent.")) {
						// Parent fields are filled only for sub-tasks; for other issues they stay
						// absent. The parent's fields are picked out of usedMappings and loaded
						// through the prefixed overload with "Parent.", so the parent is cached
						// under its own key and later Parent. fields are skipped once filled.
						if (issue.isSubTask()) {
							LOGGER.debug("Retrieving: Parent...");
							List<String> mappingsSplited = XporterFieldRetrieverUtils.getIterationMappings("Parent",
									usedMappings);
							mappings.putAll(getDefaultMappings(issue.getParentObject(), "Parent.", user, cache,
									mappingsSplited, fieldsRetriever, xporterparameters, properties));
							LOGGER.debug("Parent done.");
						}
					} else if (belongsToDevelopmentTools(field)) {
						// Bare names and counts such as "BranchesCount" come here, but indexed
						// fields starting with "Branches[" fail this test, match
						// belongsToIteration and are discarded.
						if (!devToolsProcessed) {
							LOGGER.debug("Retrieving development tools fields...");
							fieldsRetriever.get("DevelopmentToolsProcessor").retrieveField(field, mappings, issue, user,
									xporterparameters, usedMappings, cache, fieldsRetriever, properties);
							devToolsProcessed = true;
							LOGGER.debug("Development tools done.");
						}
					} else if (!belongsToIteration(field)) {
						// Every remaining name that is not an iteration sub-field is treated as a
						// custom field name and passed to the "CustomField" retriever.
						LOGGER.debug("Retrieving custom field: " + field + "...");
						fieldsRetriever.get("CustomField").retrieveField(field, mappings, issue, user, xporterparameters,
								usedMappings, cache, fieldsRetriever, properties);
						LOGGER.debug(field + " done.");
					}
					// any other fields should be inside Iteration and should be
					// already retrieved
					else {
						LOGGER.debug("Discarded field: " + field);
					}
				}
			} // we allow field errors and continue with the process
			catch (XporterInterruptException xie) {
				// Cancellation is rethrown so it ends the whole export, whereas any other failure
				// only loses this one field and the loop carries on.
				throw xie;
			} catch (Exception e) {
				LOGGER.error("Error retrieving field " + field + ".", e);
			}
		}
		try {
			LOGGER.debug("Retrieving: AttachmentsResources...");
			// Both run once per issue with an empty field name, after all fields; they share one
			// try, so a failure in AttachmentsResources also skips Images.
			fieldsRetriever.get("AttachmentsResources").retrieveField("", mappings, issue, user, xporterparameters,
					usedMappings, cache, fieldsRetriever, properties);
			LOGGER.debug("AttachmentsResources done.");
			LOGGER.debug("Retrieving: Images...");
			fieldsRetriever.get("ImagesProcessor").retrieveField("", mappings, issue, user, xporterparameters,
					usedMappings, cache, fieldsRetriever, properties);
			LOGGER.debug("Images done.");
		} // we allow field errors and continue with the process
		catch (XporterInterruptException xie) {
			throw xie;
		} catch (Exception e) {
			LOGGER.error("Error retrieving AttachmentsResources/Images.", e);
		}
		return mappings;
	}

	/**
	 * For each custom field on the issue whose type key is one of the two Xray status types, a
	 * processor matching the detected Xray plugin version writes its values into mappings; if
	 * neither version is detected nothing is added.
	 */
	private static void initializeSpecialMapping(Issue issue, Map<String, Object> mappings,
			XporterDocGenParameters xporterparameters) {
		CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();

		List<CustomField> issueCustomFields = cfm.getCustomFieldObjects(issue);

		for (CustomField cf : issueCustomFields) {
			String customFieldType = cf.getCustomFieldType().getKey();
			if (customFieldType.equals("com.soldara.plugins.xray:test-set-status-custom-field")
					|| customFieldType.equals("com.soldara.plugins.xray:test-execution-status-custom-field")) {
				CustomFieldMappingLoader xrayCustomFieldLoader = null;
				if(XporterIntegrationUtils.isXrayPluginVersion1())
					xrayCustomFieldLoader = new XrayCustomFieldProcessorV1();
				else if(XporterIntegrationUtils.isXrayPluginVersion2())
					xrayCustomFieldLoader = new XrayCustomFieldProcessorV2();
				if(xrayCustomFieldLoader != null)
					xrayCustomFieldLoader.process(issue, cf, mappings, xporterparameters);
			}
		}
	}


	/**
	 * Entries that contain a colon and start with a function name from FunctionField are replaced
	 * in place by the text after the relevant colon. A quoted argument is skipped: for a function
	 * named X, X("a:b"):Key has its second quote at 6, the same index as the "): pattern, so the
	 * colon search starts at 6, finds index 8 and leaves "Key".
	 */
	private static List<String> filterFunctionMappingFields(List<String> fields) {
		for (int i = 0; i < fields.size(); i++) {
			String field = fields.get(i);
			if (field.contains(":") && isXporterFunction(field)) {
				int startindex = 0;
				if (field.contains("\"")) {
					startindex = field.indexOf("\"");
					startindex = field.indexOf("\"", startindex + 1);
					// If the "): pattern is missing, its index is -1, so any second quote found
					// resets the search to the start and the first colon is used.
					if (startindex > field.indexOf("\"):")) {
						startindex = 0;
					}
				}
				int delimiterIndex = field.indexOf(":", startindex);
				String fieldName = field.substring(delimiterIndex + 1, field.length());
				fields.set(i, fieldName);
			}
		}
		return fields;
	}

	private static boolean isXporterFunction(String text) {
		String[] functions = FunctionField.getFunctions();

		for (String function : functions) {
			if (text.startsWith(function)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a new list in the original order where each iteration field is preceded by its count
	 * field, added once and only if not already requested; two fields starting with "Comments["
	 * give "CommentsCount" followed by both fields.
	 */
	private static List<String> extractCountsMappings(List<String> fields) {
		List<String> result = new LinkedList<String>();
		for (String field : fields) {
			if (belongsToIteration(field)) {
				// belongsToIteration matches anywhere in the string but getCountValue only at the
				// start, so a field like "Epic Link.Summary" yields the empty string, which is
				// then added like a count name.
				String countValue = getCountValue(field);
				if (!fields.contains(countValue) && !result.contains(countValue))
					result.add(countValue);
			}
			result.add(field);
		}
		return result;
	}

	/**
	 * True for the exact bare names or any field containing the matching Count name; e.g.
	 * "Commits" and "CommitsCount" are true, while fields starting with "Commits[" are false.
	 */
	private static boolean belongsToDevelopmentTools(String field) {
		if ("Branches".equals(field) || field.contains("BranchesCount")) {
			return true;
		} else if ("Commits".equals(field) || field.contains("CommitsCount")) {
			return true;
		} else if ("Reviews".equals(field) || field.contains("ReviewsCount")) {
			return true;
		} else if ("Builds".equals(field) || field.contains("BuildsCount")) {
			return true;
		} else if ("PullRequests".equals(field) || field.contains("PullRequestsCount")) {
			return true;
		}
		return false;
	}

	private static boolean belongsToIteration(String field) {
		if (field.indexOf("Comments[") > -1) {
			return true;
		} else if (field.indexOf("Components[") > -1) {
			return true;
		} else if (field.indexOf("Attachments[") > -1) {
			return true;
		} else if (field.indexOf("Worklogs[") > -1) {
			return true;
		} else if (field.indexOf("Images[") > -1) {
			return true;
		} else if (field.indexOf("Links[") > -1) {
			return true;
		} else if (field.indexOf("StatusTransitions[") > -1) {
			return true;
		} else if (field.indexOf("Subtasks[") > -1) {
			return true;
		} else if (field.indexOf("Sprints[") > -1) {
			return true;
		} else if (field.indexOf("ActivityEntries[") > -1) {
			return true;
		} else if (field.indexOf("Epic Link.") > -1) {
			return true;
		} else if (field.indexOf("Tests[") > -1) {
			return true;
		} else if (field.indexOf("TestSteps[") > -1) {
			return true;
		} else if (field.indexOf("PreConditions[") > -1) {
			return true;
		} else if (field.indexOf("TestPlans[") > -1) {
			return true;
		} else if (field.indexOf("TestExecutions[") > -1) {
			return true;
		} else if (field.indexOf("TestRuns[") > -1) {
			return true;
		} else if (field.indexOf("Commits[") > -1) {
			return true;
		} else if (field.indexOf("Files[") > -1) {
			return true;
		} else if (field.indexOf("Branches[") > -1) {
			return true;
		} else if (field.indexOf("PullRequests[") > -1) {
			return true;
		} else if (field.indexOf("PullRequestReviewers[") > -1) {
			return true;
		} else if (field.indexOf("Builds[") > -1) {
			return true;
		} else if (field.indexOf("Plans[") > -1) {
			return true;
		} else if (field.indexOf("Reviews[") > -1) {
			return true;
		} else if (field.indexOf("Reviewers[") > -1) {
			return true;
		} else if (field.indexOf("Children[") > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Maps a field by its leading "Name[" to "NameCount"; any other field, including Epic Link
	 * ones, gives the empty string.
	 */
	private static String getCountValue(String field) {
		if (field.startsWith("Comments[")) {
			return "CommentsCount";
		} else if (field.startsWith("Components[")) {
			return "ComponentsCount";
		} else if (field.startsWith("Attachments[")) {
			return "AttachmentsCount";
		} else if (field.startsWith("Worklogs[")) {
			return "WorklogsCount";
		} else if (field.startsWith("Links[")) {
			return "LinksCount";
		} else if (field.startsWith("Images[")) {
			return "ImagesCount";
		} else if (field.startsWith("StatusTransitions[")) {
			return "StatusTransitionsCount";
		} else if (field.startsWith("Subtasks[")) {
			return "SubtasksCount";
		} else if (field.startsWith("Sprints[")) {
			return "SprintsCount";
		} else if (field.startsWith("ActivityEntries[")) {
			return "ActivityEntriesCount";
		} else if (field.startsWith("Tests[")) {
			return "TestsCount";
		} else if (field.startsWith("TestSteps[")) {
			return "TestStepsCount";
		} else if (field.startsWith("PreConditions[")) {
			return "PreConditionsCount";
		} else if (field.startsWith("TestPlans[")) {
			return "TestPlansCount";
		} else if (field.startsWith("TestExecutions[")) {
			return "TestExecutionsCount";
		} else if (field.startsWith("TestRuns[")) {
			return "TestRunsCount";
		} else if (field.startsWith("Commits[")) {
			return "CommitsCount";
		} else if (field.startsWith("Files[")) {
			return "FilesCount";
		} else if (field.startsWith("Branches[")) {
			return "BranchesCount";
		} else if (field.startsWith("PullRequests[")) {
			return "PullRequestsCount";
		} else if (field.startsWith("PullRequestReviewers[")) {
			return "PullRequestReviewersCount";
		} else if (field.startsWith("Builds[")) {
			return "BuildsCount";
		} else if (field.startsWith("Plans[")) {
			return "PlansCount";
		} else if (field.startsWith("Reviews[")) {
			return "ReviewsCount";
		} else if (field.startsWith("Reviewers[")) {
			return "ReviewersCount";
		} else if (field.startsWith("Children[")) {
			return "ChildrenCount";
		}
		return "";
	}

	/**
	 * Converts a break type to the field it needs; "Default", "Never" and any unknown value give
	 * the empty string. Callers must not pass null, since switching on a null string throws.
	 */
	private static String getBreakTypeValue(String breakType) {
		LOGGER.debug("Start getBreakTypeValue.");
		switch (breakType) {
		case "Default":
			LOGGER.debug("PageBreakType: Default or Never.");
			return "";
		case "Projects":
			LOGGER.debug("PageBreakType: Projects.");
			return "ProjectKey";
		case "Issues":
			LOGGER.debug("PageBreakType: Issues.");
			return "Key";
		case "Components":
			LOGGER.debug("PageBreakType: Compoments.");
			return "Components";
		case "Issue Types":
			LOGGER.debug("PageBreakType: IssueTypes.");
			return "IssueTypeName";
		case "Never":
			LOGGER.debug("PageBreakType: Default or Never.");
			return "";
		default:
			LOGGER.debug("PageBreakType: Default or Never.");
			return "";
		}
	}

	/**
	 * Validates if field fieldToValidate exists on the array of fields
	 * fieldsOnDoc
	 *
	 * @param fieldsOnDoc
	 * @param fieldToValidate
	 * @return true if fieldToValidate is in array fieldsOnDoc or the array
	 *         contains "fromJQLFields"
	 */
	public static boolean docContainsField(List<String> fieldsOnDoc, String fieldToValidate) {
		if (fieldsOnDoc == null) {
			return false;
		}
		for (String field : fieldsOnDoc) {
			// This is a substring test, so asking for "Key" is also satisfied by an entry
			// "ProjectKey"; null entries are skipped rather than failing.
			if (field != null && field.contains(fieldToValidate)) {
				return true;
			} else if ("fromJQLFields".equals(field)) {
				return true;
			}
		}
		return false;
	}
}
