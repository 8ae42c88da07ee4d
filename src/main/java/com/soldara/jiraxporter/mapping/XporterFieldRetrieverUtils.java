/*
 * Flattens Jira issue data into a String-keyed map of template values, with keys such as
 * "Comments[0].Body" or "Links[2].LinkType". The formatField overloads turn null numbers into 0
 * and null text into "", and formatCustomField picks a rendering from the field's type key. The
 * add* helpers write one indexed group of keys per item into a map the caller owns. The extract*
 * methods fetch the instance's own activity stream and dev-status REST resources over HTTP and
 * expand the Atom or JSON reply into more keys. Lookup helpers resolve a custom field from a
 * display name, a translated name or a bracketed numeric id, and two static fields lazily cache
 * the custom-field name table and the Abdera instance.
 */
package com.soldara.jiraxporter.mapping;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.crowd.embedded.impl.ImmutableGroup;
import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.crowd.model.user.User;
import com.atlassian.fugue.Iterables;
import com.atlassian.fugue.Option;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.issue.thumbnail.ThumbnailedImage;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.plugin.issuelink.IssueLinkRendererModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.DelegatingApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.PathUtils;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.ozymandias.SafePluginPointAccess;
import com.atlassian.plugin.PluginAccessor;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Multimaps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ConfigureFacade;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectFacade;
import com.riadalabs.jira.plugins.insight.common.exception.InsightException;
import com.riadalabs.jira.plugins.insight.services.model.ObjectAttributeValueBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectTypeAttributeBean;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDTO;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.mapping.entities.StatusTransitionEntry;
import com.soldara.jiraxporter.mapping.integration.InsightCustomFieldProcessor;
import com.soldara.jiraxporter.mapping.integration.TempoTimesheetMapLoader;
import com.soldara.jiraxporter.mapping.integration.api.CustomFieldMappingLoader;
import com.soldara.jiraxporter.utils.FieldMapper;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;
import com.soldara.jiraxporter.utils.XrayIssueMappingLoaderLookup;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.model.TestStep;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.FileTime;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Category;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.parser.Parser;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.jsoup.Jsoup;
import org.ofbiz.core.entity.GenericValue;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;

public final class XporterFieldRetrieverUtils {

	/**
	 * Custom field type keys, each compared with customField.getCustomFieldType().getKey() to pick
	 * a branch in formatCustomField or addInsightMappings. A key must match the registered type
	 * string exactly; only the checklist key is compared ignoring case.
	 */
	public static final String XRAY_TEST_PLAN_CUSTOM_FIELD = "com.soldara.plugins.xray:test-plan-custom-field";
	public static final String COM_OKAPYA_JIRA_CHECKLIST_CHECKLIST = "com.okapya.jira.checklist:checklist";
	public static final String XRAY_TESTSET_STATUS_FIELD_TYPE = "com.soldara.plugins.xray:test-set-status-custom-field";
	public static final String XRAY_TESTEXEC_STATUS_FIELD_TYPE = "com.soldara.plugins.xray:test-execution-status-custom-field";
	public static final String XRAY_TEST_RUN_STATUS_FIELD_TYPE = "com.soldara.plugins.xray:test-run-status-custom-field";
	public static final String XRAY_REQUIREMENT_STATUS_FIELD_TYPE = "com.soldara.plugins.xray:requirement-version-test-status-custom-field";
	public static final String INSIGHT_FIELD_OBJECT = "com.riadalabs.jira.plugins.insight:rlabs-customfield-object";
	public static final String INSIGHT_FIELD_MULTI_OBJECT = "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi";
	public static final String INSIGHT_FIELD_REFERENCED_OBJECT = "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference";
	public static final String INSIGHT_FIELD_REFERENCED_MULTI_OBJECT = "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi";
	public static final String TABLE_GRID_FIELD_TYPE = "com.idalko.jira.plugins.igrid:tableGridCFType";
	public static final String NFEED_FIELD = "com.valiantys.jira.plugins.SQLFeed:com.valiantys.jira.plugins.sqlfeed.customfield.type";
	public static final String INTENSO_FIELD = "com.intenso.jira.plugins.suiTest:dyntable-dynamicTable";
	protected static final String GH_EPIC_LINK_FIELD_TYPE = "com.pyxis.greenhopper.jira:gh-epic-link";
	protected static final String MULTI_USER_PICKER_FIELD_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker";
	protected static final String USER_PICKER_FIELD_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:userpicker";
	protected static final String ALTERNATIVE_USER_PICKER_FIELD_TYPE = "com.iamhuy.jira.plugin.issue-alternative-assignee:userselectbox-customfield";
	protected static final String SD_SLA_FIELD = "com.atlassian.servicedesk:sd-sla-field";
	
	private static final Logger LOGGER = Logger.getLogger(XporterFieldRetrieverUtils.class);

	/**
	 * Private type keys for built-in field types that formatCustomField renders itself; GH_SPRINT
	 * and SCRIPT_FIELD_TYPE further down serve the same role.
	 */
	private static final String NUMBER_FIELD_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:float";
	private static final String DATE_FIELD_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:datepicker";
	private static final String DATETIME_FIELD_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:datetime";
	private static final String CASCADING_SELECT_FIELD_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect";
	private static final String GROUP_PICKER_FIELD_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker";
	private static final String MULTI_GROUP_PICKER_FIELD_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker";
	private static final String MULTI_SELECT_FIELD_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:multiselect";
	private static final String LABEL_FIELD_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:labels";
	private static final String PLANS_STRING = "].Plans[";
	/**
	 * Regex that removes one leading and one trailing double quote, because Gson's
	 * JsonElement.toString() keeps the quotes of a JSON string: "\"main\"" becomes main. Numbers
	 * and booleans print without quotes and pass through unchanged.
	 */
	private static final String SPECIAL_CHARACTERS = "^\"|\"$";
	private static final String URL_JSON_TO_STRING = "url";
	private static final String BUILD_STRING = "build";
	private static final String REPOSITORY_STRING = "repository";
	private static final String STASH = "stash";
	private static final String BY_INSTANCE_TYPE = "byInstanceType";
	private static final String COUNT = "count";
	private static final String OVERALL_STRING = "overall";
	/**
	 * Key prefix for activity feed entries, giving keys such as ActivityEntries[3].Title; the
	 * index may also be "First" or "Last".
	 */
	private static final String ACTIVITY_ENTRIES = "ActivityEntries[";
	private static final String STATUS_TRANSITIONS = "StatusTransitions[";
	private static final String URL = "].URL";
	private static final String SUMMARY = "].Summary";
	private static final String IMAGES = "Images[";
	private static final String NAME2 = "].Name";
	private static final String CREATED = "].Created";
	private static final String NAME = "name";
	private static final String GH_SPRINT = "com.pyxis.greenhopper.jira:gh-sprint";
	private static final String SCRIPT_FIELD_TYPE = "com.onresolve.jira.groovy.groovyrunner:scripted-field";

	/**
	 * Cache filled on the first call to getCustomFieldMap, mapping each custom field to its
	 * untranslated name followed by one translated name per installed locale. Nothing in this
	 * class resets it, so fields created after it is built are not in it.
	 */
	private static Map<CustomField, String[]> customFieldMap = null;
	/**
	 * Single Abdera instance, created on first use by getAbderaInstance and reused for every
	 * activity feed parse.
	 */
	private static Abdera abdera = null;

	private XporterFieldRetrieverUtils() {
		// EMPTY CONSRUCTOR TO AVOID CREATING INSTANCES
	}

	/**
	 * Returns the cached name table, building it through generateCustomFieldMap on the first call;
	 * later calls return the same map object.
	 */
	protected static Map<CustomField, String[]> getCustomFieldMap() {

		if (customFieldMap == null) {
			customFieldMap = generateCustomFieldMap();
		}
		return customFieldMap;
	}

	/**
	 * Static synchronized, so concurrent first callers create only one Abdera; hasUserRole and
	 * hasUserGroup share the same class lock.
	 */
	protected static synchronized Abdera getAbderaInstance() {
		if (abdera == null) {
			abdera = new Abdera();
		}
		return abdera;
	}

	/**
	 * Orders components by lower-cased name, so "API" and "api" compare as equal and "api" sorts
	 * before "Backend".
	 */
	public static class ProjectComponentComparator implements Comparator<ProjectComponent> {

		public int compare(ProjectComponent pc1, ProjectComponent pc2) {
			return pc1.getName().toLowerCase().compareTo(pc2.getName().toLowerCase());
		}
	}

	/**
	 * Returns the active flag reported by the integration service from StaticAccessor; only the
	 * inactive case is logged, at debug level.
	 */
	public static boolean validateXrayInstallation() {
		if (StaticAccessor.getXrayIntegrationService().isActive()) {
			return true;
		}
		LOGGER.debug("Xporter for JIRA is not able to communicate with Xray.");
		return false;
	}

	/**
	 * Null-to-zero overloads: a missing Long, Integer or Double becomes 0, so templates get a
	 * number instead of null; non-null values are returned as they are.
	 */
	public static Long formatField(Long longField) {
		if (longField == null) {
			return new Long(0);
		}
		return longField;
	}

	public static Integer formatField(Integer intField) {
		if (intField == null) {
			return 0;
		}
		return intField;
	}

	public static Double formatField(Double doubleField) {
		if (doubleField == null) {
			return new Double(0);
		}
		return doubleField;
	}

	/**
	 * Null becomes ""; any other string, "" included, is returned unchanged.
	 */
	public static String formatField(String stringField) {
		if (stringField != null) {
			return stringField;
		}
		return "";
	}

	/**
	 * Returns the entity's "name" attribute cast to String, or "" when no entity is given.
	 */
	public static String formatField(GenericValue genericValue) {
		String result = "";
		if (genericValue != null) {
			result = (String) genericValue.get(NAME);
		}
		return result;
	}

	/**
	 * Renders a cascading select value: the parent option is read from the null key and the child
	 * option from "1". Parent "Europe" with child "France" gives "Europe - France"; a child alone
	 * gives " - France", and a map holding neither gives "". The map itself must not be null.
	 */
	public static String formatField(Map field) {
		String result = "";
		if (field.get(null) != null) {
			result = field.get(null).toString();
		}
		if (field.get("1") != null) {
			result = result + " - " + field.get("1").toString();
		}
		return result;
	}

	/**
	 * Returns the user name for the three user types, tested in the order shown; any other object,
	 * null included, gives "".
	 */
	public static String formatUserPickerField(Object obj) {
		if (obj instanceof ImmutableUser) {
			return ((ImmutableUser) obj).getName();
		}
		if (obj instanceof User) {
			return ((User) obj).getName();
		}
		if (obj instanceof DelegatingApplicationUser) {
			return ((DelegatingApplicationUser) obj).getName();
		}
		return "";
	}

	/**
	 * Joins each element's toString() with ", ", so [High, Low] gives "High, Low"; an empty list
	 * gives "".
	 */
	public static String formatArrayListField(List<?> list) {
		String result = "";
		for (Object obj : list) {
			if (result.length() > 0) {
				result = result + ", " + obj.toString();
			} else {
				result = obj.toString();
			}
		}
		return result;
	}

	/**
	 * Joins group names in list order, so groups dev and qa give "dev, qa"; an empty list gives
	 * "".
	 */
	public static String formatField(List<ImmutableGroup> field) {
		String result = "";
		for (ImmutableGroup group : field) {
			if (result.length() > 0) {
				result = result + ", " + group.getName();
			} else {
				result = group.getName();
			}
		}
		return result;
	}

	/**
	 * Joins the names from formatUserPickerField with ", ", keeping list order; a null or empty
	 * list gives "".
	 */
	public static String formatMultiUserPickerField(List users) {
		if (users == null || users.size() == 0) {
			return "";
		} else {
			StringBuffer sbf = new StringBuffer();
			Iterator uIt = users.iterator();
			while (uIt.hasNext()) {
				Object user = uIt.next();
				if (sbf.length() > 0)
					sbf.append(", ");
				sbf.append(formatUserPickerField(user));

			}
			return sbf.toString();
		}
	}

	/**
	 * Renders one custom field value of an issue, choosing the branch by the field's type key. The
	 * first matching branch returns, so branch order decides the rendering. A null value returns
	 * "" before any type check. The number branch returns a Double, the INSIGHT_FIELD_OBJECT and
	 * XRAY_* branches return whatever their processors give, and every other branch returns a
	 * String.
	 */
	public static Object formatCustomField(CustomField customField, Issue issue,
			Map<String, Object> properties, ApplicationUser user) {
		String customFieldType = customField.getCustomFieldType().getKey();
		Object cfValue = issue.getCustomFieldValue(customField);
		if (cfValue == null) {
			cfValue = "";
			return cfValue;
		}

		// Returned as a Double rather than text, so templates receive a number.
		if (customFieldType.equals(NUMBER_FIELD_TYPE)) {
			cfValue = formatField((Double) cfValue);
			return cfValue;
		}

		// Date-only fields: the epoch milliseconds are moved into the logged-in user's time zone,
		// not that of the user parameter. They are then formatted with the date pattern from
		// properties, or as ISO text when no pattern is set.
		if (customFieldType.equals(DATE_FIELD_TYPE)) {
			cfValue = formatField(convertDateToUserTimezone(((Date) cfValue).getTime()), properties,
					false);
			return cfValue;
		}

		// Same as the date branch but with isDateTime true, so the date-time pattern applies when
		// both patterns are configured.
		if (customFieldType.equals(DATETIME_FIELD_TYPE)) {
			cfValue = formatField(convertDateToUserTimezone(((Date) cfValue).getTime()), properties,
					true);
			return cfValue;
		}

		// The raw value is cast to HashMap and rendered as "parent - child" by formatField(Map).
		if (customFieldType.equals(CASCADING_SELECT_FIELD_TYPE)) {

			cfValue = formatField((HashMap) cfValue);
			return cfValue;

		}

		if (customFieldType.equals(MULTI_SELECT_FIELD_TYPE)) {
			
			@SuppressWarnings("unchecked")
			List<Object> cfValueAsArrayList = (ArrayList<Object>) cfValue;
			cfValue = formatArrayListField(cfValueAsArrayList);
			return cfValue;

		}

		// The value's toString() loses its first and last characters, which strips the brackets
		// from a collection's text form: "[beta, ui]" becomes "beta, ui". Text shorter than two
		// characters is kept whole.
		if (customFieldType.equals(LABEL_FIELD_TYPE)) {

			String result = cfValue.toString();
			if (result.length() >= 2) {
				result = result.substring(1, result.length() - 1);
			}
			cfValue = result;
			return cfValue;

		}

		// The standard picker and ALTERNATIVE_USER_PICKER_FIELD_TYPE both go through
		// formatUserPickerField, so a user object of an unrecognised type renders as "".
		if (customFieldType.equals(USER_PICKER_FIELD_TYPE) || customFieldType.equals(ALTERNATIVE_USER_PICKER_FIELD_TYPE)) {
			cfValue = formatUserPickerField(cfValue);
			return cfValue;
		}

		// Single and multi group pickers share the same rendering: the value is read as a list of
		// groups and joined by name.
		if (customFieldType.equals(GROUP_PICKER_FIELD_TYPE)) {
			@SuppressWarnings("unchecked")
			List<ImmutableGroup> groupsList = (ArrayList<ImmutableGroup>) cfValue;
			cfValue = formatField(groupsList);
			return cfValue;

		}

		if (customFieldType.equals(MULTI_GROUP_PICKER_FIELD_TYPE)) {
			@SuppressWarnings("unchecked")
			List<ImmutableGroup> groupsList = (ArrayList<ImmutableGroup>) cfValue;
			cfValue = formatField(groupsList);
			return cfValue;

		}

		// Multi-user values are joined through formatMultiUserPickerField, e.g. "alice, bob".
		if (customFieldType.equals(MULTI_USER_PICKER_FIELD_TYPE)) {
			@SuppressWarnings("unchecked")
			List<Object> usersList = (ArrayList<Object>) cfValue;
			cfValue = formatMultiUserPickerField(usersList);
			return cfValue;

		}
		
		// Scripted fields may return a Date or any other object. A Date is rendered as a date-time
		// in the logged-in user's zone, and anything else through toString().
		if (customFieldType.equals(SCRIPT_FIELD_TYPE)) {
			if(cfValue instanceof java.util.Date){
				cfValue = formatField(convertDateToUserTimezone(((Date) cfValue).getTime()), properties,true);
			}else{
				cfValue = formatField(cfValue.toString());
			}
			return cfValue;
			
		}

		// Sprint objects are read by reflection, calling a public no-argument getName() on each.
		// Only String results are appended, separated by ", ". When the list is empty, cfValue
		// stays the list itself and its toString() is returned.
		if (customFieldType.equals(GH_SPRINT)) {
			try {
				@SuppressWarnings("unchecked")
				List<Object> sprintList = (List<Object>) cfValue;
				if (sprintList != null && sprintList.size() > 0) {
					Method ghSprintMethod = null;
					Object resultValue = null;
					StringBuffer sbf = new StringBuffer();
					for (Object sprintObject : sprintList) {
						ghSprintMethod = sprintObject.getClass().getMethod("getName", (Class[]) null);
						resultValue = ghSprintMethod.invoke(sprintObject, (Object[]) null);
						if (resultValue instanceof String) {
							if (sbf.length() > 0)
								sbf.append(", ");
							sbf.append((String) resultValue);
						}
					}
					// The joined text replaces the value only after every sprint has been read. If
					// an invocation fails part-way, the catch blocks leave cfValue as the original
					// list, and the final return gives that list's toString().
					cfValue = sbf;
				}
			} catch (SecurityException e) {
				return formatField("");
			} catch (NoSuchMethodException e) {
				return formatField("");
			} catch (IllegalArgumentException e) {
				LOGGER.error("IllegalArgumentException while trying to get sprintList from GH_SPRINT",
						e);
			} catch (IllegalAccessException e) {
				LOGGER.error("IllegalAccessException while trying to get sprintList from GH_SPRINT",
						e);
			} catch (InvocationTargetException e) {
				LOGGER.error("InvocationTargetException while trying to get sprintList from GH_SPRINT",
						e);
			}
			return formatField(cfValue.toString());

		}

		// Only INSIGHT_FIELD_OBJECT goes to InsightCustomFieldProcessor here, with a processor
		// built per call for the given user. The other INSIGHT_* keys match no branch and reach
		// the generic fallback at the end.
		if(customFieldType.equals(INSIGHT_FIELD_OBJECT)){
			return new InsightCustomFieldProcessor(user).process(issue, customField);
		}

		// The checklist is read again through the field looked up by its name, not from cfValue.
		// Each item's isChecked() is called by reflection, and only checked items are listed by
		// their toString(), as "a, c". An item whose reflection call fails is logged and skipped,
		// and the loop goes on with the rest.
		if (customFieldType.equalsIgnoreCase(COM_OKAPYA_JIRA_CHECKLIST_CHECKLIST)) {
			CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();
			List<Object> checkListList = (List<Object>) cfm.getCustomFieldObjectByName(customField.getName()).getValue(issue);
			StringBuffer sbf = new StringBuffer();
			if (checkListList != null && checkListList.size() > 0) {
				for (Object object : checkListList) {
					try {
						Method method = object.getClass().getMethod("isChecked");
						boolean isChecked = (Boolean)method.invoke(object, null);
						if(isChecked){
							if(sbf.length() > 0){
								sbf.append(", ");
							}
							sbf.append(object.toString());
						}
					} catch (Exception e) {
						LOGGER.error("An error occured while trying to check the items of the checklist", e);
					}
				}
			}
			return formatField(sbf.toString());
		}

		if(customFieldType.equals(XRAY_TESTSET_STATUS_FIELD_TYPE) || customFieldType.equals(XRAY_TESTEXEC_STATUS_FIELD_TYPE) ||
				customFieldType.equals(XRAY_TEST_RUN_STATUS_FIELD_TYPE) || customFieldType.equals(XRAY_REQUIREMENT_STATUS_FIELD_TYPE) || customFieldType.equals(XRAY_TEST_PLAN_CUSTOM_FIELD)){
			// The five status and plan types go to the loader from XrayIssueMappingLoaderLookup;
			// with no loader found, the field renders as "".
			CustomFieldMappingLoader xrayCustomFieldLoader = XrayIssueMappingLoaderLookup.lookupCustomField();
			if(xrayCustomFieldLoader != null){
				return xrayCustomFieldLoader.process(issue, customField);
			}else{
				return "";
			}
		}

		// Fallback for every other type. An optional integration class is loaded by name, and its
		// getValue(value, projectKey, field) may replace the text. Only a String result is used;
		// any other result keeps the raw value's toString().
		try {
			Class<?> integrationClass = Class.forName("com.soldara.jira.plugins.jdvp.integration.IntegrationInterface");
			Object integrationObject = integrationClass.newInstance();
			Method integrationMethod = integrationClass.getMethod("getValue", String.class,
					String.class, CustomField.class);
			// The project key is passed as a string. If the call fails, the error is logged and
			// the raw value's string form is returned.
			Object resultValue = integrationMethod.invoke(integrationObject, cfValue.toString(),
					issue.getProjectObject().getKey(), customField);
			if (resultValue instanceof String) {
				cfValue = (String) resultValue;
			}
		} catch (ClassNotFoundException ex) {
			// optional integration plugin is not installed
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

		return formatField(cfValue.toString());
		
	}

	/**
	 * Builds the name table for every custom field in the instance. One list is cleared and reused
	 * per field, which works because toArray copies its contents into a new array each time. The
	 * result is also written straight into the static customFieldMap. For example, a field "Risk"
	 * with two installed locales gets an array of three names.
	 */
	private static Map<CustomField, String[]> generateCustomFieldMap() {
		CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();
		TranslationManager tm = ComponentAccessor.getTranslationManager();
		List<CustomField> customFields = cfm.getCustomFieldObjects();
		customFieldMap = new HashMap<CustomField, String[]>();

		ArrayList<String> allCustomFieldsNames = new ArrayList<String>();

		for (CustomField cf : customFields) {
			allCustomFieldsNames.clear();

			allCustomFieldsNames.add(cf.getUntranslatedName());

			for (Locale locale : ComponentAccessor.getLocaleManager().getInstalledLocales()) {
				allCustomFieldsNames.add(tm.getCustomFieldNameTranslation(cf, locale));
			}

			String[] translationsArray = new String[allCustomFieldsNames.size()];
			translationsArray = allCustomFieldsNames.toArray(translationsArray);
			customFieldMap.put(cf, translationsArray);

		}

		return customFieldMap;

	}

	/**
	 * Builds baseUrl + "/browse/" + key, e.g. "<base>/browse/ABC-12"; any failure, such as the
	 * base-URL component being unavailable, is logged and gives "".
	 */
	protected static String buildIssueUrl(Issue issue) {
		try {
			StringBuffer sbf = new StringBuffer();
			sbf.append(ComponentAccessor.getComponent(JiraBaseUrls.class).baseUrl()).append(
					"/browse/").append(issue.getKey());
			return sbf.toString();
		} catch (Exception e) {
			LOGGER.error("Error building the issue url.", e);
			return "";
		}
	}

	/**
	 * Same URL form for a project key, "<base>/browse/ABC"; failures are logged and give "".
	 */
	protected static String buildProjectUrl(Project project) {
		try {
			StringBuffer sbf = new StringBuffer();
			sbf.append(ComponentAccessor.getComponent(JiraBaseUrls.class).baseUrl()).append(
					"/browse/").append(project.getKey());
			return sbf.toString();
		} catch (Exception e) {
			LOGGER.error("Error building the issue url.", e);
			return "";
		}
	}

	/**
	 * Turns epoch milliseconds into a ZonedDateTime in the given user's configured zone,
	 * rebuilding the zone from the java.util.TimeZone id with threeten's ZoneId.of.
	 */
	protected static ZonedDateTime convertDateToUserTimezone(long miliseconds, ApplicationUser appUser) {
		TimeZone userTimeZone = ((TimeZoneManager) ComponentAccessor.getComponentOfType(TimeZoneManager.class))
				.getTimeZoneforUser(appUser);
		ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(miliseconds),
				ZoneId.of(userTimeZone.getID()));
		return zonedDateTime;
	}


	/**
	 * Same conversion using the zone of the currently logged-in user; the comment, attachment,
	 * worklog, activity and date-field helpers in this class use this form.
	 */
	protected static ZonedDateTime convertDateToUserTimezone(long miliseconds) {
		TimeZone userTimeZone = ((TimeZoneManager) ComponentAccessor.getComponentOfType(TimeZoneManager.class))
				.getLoggedInUserTimeZone();
		ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(miliseconds), ZoneId.of(userTimeZone.getID()));
		return zonedDateTime;
	}

	/**
	 * A custom format needs the date pattern, and a date-time also needs the date-time pattern;
	 * otherwise ISO_ZONED_DATE_TIME is used. Callers that pass an empty map therefore always get
	 * the ISO form. A null date gives "". An invalid pattern makes appendPattern throw.
	 */
	public static String formatField(ZonedDateTime dateField, Map<String, Object> properties, boolean isDateTime) {
		if (dateField == null) {
			return "";
		}
		String customDatePattern = (String) properties.get("xporter.fieldmapper.data.pattern");
		String customDateTimePattern = (String) properties.get("xporter.fieldmapper.datatime.pattern");
		if (customDatePattern == null || (isDateTime && customDateTimePattern == null)) {
			return dateField.format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
		}
		if (isDateTime) {
			return dateField.format(new DateTimeFormatterBuilder().appendPattern(customDateTimePattern).toFormatter());
		}
		return dateField.format(new DateTimeFormatterBuilder().appendPattern(customDatePattern).toFormatter());
	}

	/**
	 * Formats a duration in seconds with the instance's time tracking settings. The settings are
	 * read first, then a null or non-positive value returns "". "pretty", "hours" and "days" each
	 * use the matching JiraDurationUtils formatter with the user's i18n, and any other format
	 * string gives "". The hours-per-day and days-per-week settings must parse as BigDecimal.
	 */
	public static String formatTimeField(Long field, ApplicationUser user) {

		BigDecimal hoursPerDay = new BigDecimal(
				ComponentAccessor.getApplicationProperties().getDefaultBackedString(
						"jira.timetracking.hours.per.day"));
		BigDecimal daysPerWeek = new BigDecimal(
				ComponentAccessor.getApplicationProperties().getDefaultBackedString(
						"jira.timetracking.days.per.week"));
		String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(
				"jira.timetracking.format");

		if (field == null || field <= 0) {
			return "";
		}

		I18nHelper i18nBean = ComponentAccessor.getI18nHelperFactory().getInstance(user);
		if ("pretty".equals(format)) {
			return new JiraDurationUtils.PrettyDurationFormatter(hoursPerDay, daysPerWeek, i18nBean).format(field);
		} else if ("hours".equals(format)) {
			return new JiraDurationUtils.HoursDurationFormatter(i18nBean).format(field);
		} else if ("days".equals(format)) {
			return new JiraDurationUtils.DaysDurationFormatter(hoursPerDay, i18nBean).format(field);
		}

		return "";

	}

	/**
	 * Writes one comment's keys under Comments[index]. Author and Author#JIRAUSERKEY# hold the
	 * same getAuthor() value. Created is formatted with an empty properties map, so it is always
	 * ISO. GroupLevel holds the role level's name, or "" when the comment has no role level.
	 */
	protected static void addComment(Map<String, Object> mappings, Comment comment, String index) {
		mappings.put("Comments[" + index + "].Author", formatField(comment.getAuthor()));
		mappings.put("Comments[" + index + "].Author" + "#JIRAUSERKEY#",
				formatField(comment.getAuthor()));
		mappings.put("Comments[" + index + "].AuthorFullName",
				formatField(comment.getAuthorFullName()));
		mappings.put("Comments[" + index + "].Body", formatField(comment.getBody()));
		mappings.put("Comments[" + index + "].Created",
				formatField(null != comment.getCreated() ? convertDateToUserTimezone(comment.getCreated().getTime()) : null, new HashMap<String, Object>(0), false));
		mappings.put("Comments[" + index + "].GroupLevel",
				formatField(comment.getRoleLevel() != null ? comment.getRoleLevel().getName() : null));
	}

	/**
	 * Writes component keys: a null description or lead becomes "", a null id or project id
	 * becomes 0, and the assignee type is boxed into a Long.
	 */
	protected static void addComponent(Map<String, Object> mappings, ProjectComponent comp, String index) {
		mappings.put("Components[" + index + "].Name", formatField(comp.getName()));
		mappings.put("Components[" + index + "].Description", formatField(comp.getDescription()));
		mappings.put("Components[" + index + "].Id", formatField(comp.getId()));
		mappings.put("Components[" + index + "].Lead", formatField(comp.getLead()));
		mappings.put("Components[" + index + "].ProjectId", formatField(comp.getProjectId()));
		mappings.put("Components[" + index + "].AssigneeType",
				formatField(Long.valueOf(comp.getAssigneeType())));
	}

	/**
	 * Writes attachment keys. AuthorFullName comes from the author object's display name and
	 * Author from the author key. Size keeps the raw byte count, while HumanReadableSize goes
	 * through bytesToHuman, e.g. 2048 gives "2 Kb". MimeType is stored without formatField, so it
	 * can be null.
	 */
	protected static void addAttachment(Map<String, Object> mappings, Attachment attach,
			String index) {
		mappings.put("Attachments[" + index + "].ID", formatField(attach.getId()));
		mappings.put("Attachments[" + index + "].Name", formatField(attach.getFilename()));
		mappings.put(
				"Attachments[" + index + "].AuthorFullName",
				formatField(null != attach.getAuthorObject() ? attach.getAuthorObject()
						.getDisplayName() : null));
		mappings.put("Attachments[" + index + "].Author", formatField((attach.getAuthorKey())));
		mappings.put("Attachments[" + index + "].Author" + "#JIRAUSERKEY#",
				formatField((attach.getAuthorKey())));
		mappings.put(
				"Attachments[" + index + "].Created",
				formatField(null != attach.getCreated() ? convertDateToUserTimezone(attach.getCreated().getTime()) : null, new HashMap<String, Object>(0), false));
		mappings.put("Attachments[" + index + "].HumanReadableSize",
				bytesToHuman(attach.getFilesize()));
		mappings.put("Attachments[" + index + "].Size", formatField(attach.getFilesize()));
		mappings.put("Attachments[" + index + "].MimeType", attach.getMimetype());
	}

	/**
	 * Writes image keys. Image is the direct attachment URL built from baseURL, and both Author
	 * keys use the author's user name. Created uses an empty properties map and is therefore ISO.
	 * ThumbnailURL is the thumbnail image URL, or "" when no thumbnailed image exists.
	 */
	protected static void addImage(Map<String, Object> mappings, Attachment image, String index, String baseURL) {
		mappings.put("Images[" + index + "].ID", formatField(image.getId()));
		mappings.put(
				"Images[" + index + "].Author",
				formatField(null != image.getAuthorObject() ? image.getAuthorObject().getName()
						: null));
		mappings.put("Images[" + index + "].Author" + "#JIRAUSERKEY#",
				formatField(null != image.getAuthorObject() ? image.getAuthorObject().getName()
						: null));
		mappings.put("Images[" + index + "].Image", formatField(getImageUrl(image, baseURL)));
		mappings.put("Images[" + index + "].MimeType", formatField(image.getMimetype()));
		mappings.put("Images[" + index + "].Name", formatField(image.getFilename()));
		mappings.put("Images[" + index + "].HumanReadableSize",
				bytesToHuman(image.getFilesize()));
		mappings.put("Images[" + index + "].Size", formatField(image.getFilesize()));
		mappings.put(
				"Images[" + index + "].Created",
				formatField(image.getCreated() != null ? convertDateToUserTimezone(image
						.getCreated().getTime()) : null, new HashMap<String, Object>(0), false));

		// The thumbnail manager is looked up twice: once to get the thumbnail and once to wrap it
		// as a ThumbnailedImage.
		Thumbnail thumbnail = ((ThumbnailManager) ComponentAccessor
				.getComponentOfType(ThumbnailManager.class)).getThumbnail(image);

		ThumbnailedImage thumbnailedImage = ((ThumbnailManager) ComponentAccessor
				.getComponentOfType(ThumbnailManager.class)).toThumbnailedImage(thumbnail);

		if (null != thumbnailedImage)
			mappings.put("Images[" + index + "].ThumbnailURL",
					formatField(thumbnailedImage.getImageURL()));
		else
			mappings.put("Images[" + index + "].ThumbnailURL", "");

	}

	/**
	 * Produces "<baseUrl>/secure/attachment/<id>/<filename>", appending the filename as it is.
	 */
	private static String getImageUrl(Attachment attachment, String baseUrl) {

		return baseUrl + "/secure/attachment/" + attachment.getId() + "/" + attachment.getFilename();

	}

	/**
	 * Looks up the billed value stored as a property of the worklog entity and parses it as a
	 * long. It returns -1 when there is no property or the value is empty, and addWorklog reads -1
	 * as "use time spent".
	 */
	protected static long getWorklogBilledSeconds(long worklogId) {
		GenericValue genericValue = get(generateWorklogParameters("Tempo.WorklogBilledHours", worklogId));
		if(genericValue == null){
			return -1;
		}
		String stringValue = genericValue.getString("value");
		if (stringValue != null && stringValue.length() >= 1) {
			return Long.parseLong(stringValue);
		}
		return -1;
	}

	/**
	 * Writes worklog keys: Time Spent holds raw seconds and TimeSpentFormatted the formatted text.
	 * BilledHours uses tempoWorklogBilled unless it is -1, in which case time spent is reused, so
	 * -1 with 5400 seconds spent gives BilledHours 5400. The timesheet integration then adds its
	 * own keys for the same index and must not be null.
	 */
	protected static void addWorklog(Map<String, Object> mappings, Worklog worklog, String index, ApplicationUser user, long tempoWorklogBilled, TempoTimesheetMapLoader tempoTimesheetIntegration) {
		mappings.put("Worklogs[" + index + "].Author", formatField(worklog.getAuthor()));
		mappings.put("Worklogs[" + index + "].Author" + "#JIRAUSERKEY#",
				formatField(worklog.getAuthor()));
		mappings.put("Worklogs[" + index + "].AuthorFullName",
				formatField(worklog.getAuthorFullName()));
		mappings.put("Worklogs[" + index + "].Comment", formatField(worklog.getComment()));
		mappings.put("Worklogs[" + index + "].Created",
				formatField(null != worklog.getCreated() ? convertDateToUserTimezone(worklog.getCreated().getTime()) : null, new HashMap<String, Object>(0), false));
		mappings.put("Worklogs[" + index + "].Date Started", formatField(null != worklog
				.getStartDate() ? convertDateToUserTimezone(worklog.getStartDate().getTime())
				: null, new HashMap<String, Object>(0), false));
		mappings.put("Worklogs[" + index + "].Time Spent", formatField(worklog.getTimeSpent()));
		mappings.put("Worklogs[" + index + "].TimeSpentFormatted",
				formatTimeField(worklog.getTimeSpent(), user));

		mappings.put("Worklogs[" + index + "].BilledHours",
				formatField(-1 == tempoWorklogBilled ? worklog.getTimeSpent() : tempoWorklogBilled));
		mappings.put(
				"Worklogs[" + index + "].BilledHoursFormatted",
				formatTimeField(-1 == tempoWorklogBilled ? worklog.getTimeSpent()
						: tempoWorklogBilled, user));

		tempoTimesheetIntegration.mapWorkLog(mappings, worklog, index, user);

	}


	/**
	 * Maps the linked issue through FieldMapper.getDefaultMappings under the "Links[index]."
	 * prefix. LinkType and AppType are put after putAll, so they override same-named keys from the
	 * default mappings. Any exception is logged and the method returns normally.
	 */
	protected static void addOutwardLinks(Map<String, Object> mappings, String index,
			Issue destObject, ApplicationUser user, List<String> linkFields,
			Map<String, XporterFieldRetriever.Mapper> fieldsRetriever, XporterDocGenParameters params, Map<String, Object> properties, String outwardLink) {
		try {
			mappings.putAll(FieldMapper.getDefaultMappings(destObject, "Links[" + index + "].",
					user, null, linkFields, fieldsRetriever, params, properties));
			mappings.put("Links[" + index + "].LinkType", outwardLink);
			mappings.put("Links[" + index + "].AppType", "JIRA");
		} catch (Exception e) {
			LOGGER.error(
					"An error has occurred while Xporter was loading data from remote link.", e);
		}
	}

	/**
	 * Same as addOutwardLinks for the source side of a link; only the issue passed and the link
	 * label differ.
	 */
	protected static void addInwardLinks(Map<String, Object> mappings, String index,
			Issue sourceObject, ApplicationUser user, List<String> linkFields,
			Map<String, XporterFieldRetriever.Mapper> fieldsRetriever, XporterDocGenParameters params,
			Map<String, Object> properties, String inwardLink) {
		try {
			mappings.putAll(FieldMapper.getDefaultMappings(sourceObject, "Links[" + index + "].",
					user, null, linkFields, fieldsRetriever, params, properties));
			mappings.put("Links[" + index + "].LinkType", inwardLink);
			mappings.put("Links[" + index + "].AppType", "JIRA");
		} catch (Exception e) {
			LOGGER.error(
					"An error has occurred while Xporter was loading data from remote link.", e);
		}
	}

	/**
	 * Writes remote link keys. LinkType is the relationship when it is non-blank after trimming,
	 * otherwise "links to". With no application type, Summary comes from the initial HTML and
	 * AppType is "External". The APPLICATION_TYPE_CONFLUENCE case reads the final HTML. Any other
	 * type takes Key from the link-title element and Summary from link-summary. URL is set only
	 * when non-blank, so the key may be absent.
	 */
	protected static void addRemoteLink(Map<String, Object> mappings, RemoteIssueLink remoteLink, String index, IssueLinkRendererModuleDescriptor descriptor) {
		try {
			mappings.put("Links[" + index + "].LinkType", remoteLink.getRelationship() != null && !"".endsWith(remoteLink.getRelationship().trim()) ? formatField(remoteLink.getRelationship()) : formatField("links to"));
				if (remoteLink.getApplicationType() == null) {
					mappings.put("Links[" + index + "].Summary", formatField(extractNameFromConfluenceLink(descriptor.getInitialHtml(remoteLink))));
					mappings.put("Links[" + index + "].AppType", formatField("External"));
				} else if (remoteLink.getApplicationType().equals(RemoteIssueLink.APPLICATION_TYPE_CONFLUENCE)) {
					mappings.put("Links[" + index + "].Summary",
							formatField(extractNameFromConfluenceLink(descriptor.getFinalHtml(remoteLink))));
					mappings.put("Links[" + index + "].AppType", formatField("Confluence"));
				} else {
					mappings.put("Links[" + index + "].Key",
							formatField(extractNameFromConfluenceLink(descriptor.getFinalHtml(remoteLink))));
					mappings.put("Links[" + index + "].Summary",
							formatField(extractNameFromExtJIRALink(descriptor.getFinalHtml(remoteLink))));
					mappings.put("Links[" + index + "].AppType", formatField("External JIRA"));
				}
				if (remoteLink.getUrl() != null && !"".equals(remoteLink.getUrl().trim())) {
					mappings.put("Links[" + index + "].URL", formatField(remoteLink.getUrl()));
				}
		} catch (Exception e) {
			LOGGER.error("An error has occurred while Xporter was loading data from remote link.", e);
		}
	}

	/**
	 * Writes one status transition, turning a null author into "". OldStatus and NewStatus take
	 * the first element of the old and new value lists, which must each hold at least one String.
	 */
	protected static void addStatusChangeLog(Map<String, Object> mappings, StatusTransitionEntry scl, String index) {
		mappings.put(STATUS_TRANSITIONS + index + "].Author", null == scl.getAuthor() ? formatField("") : formatField(scl.getAuthor()));
		mappings.put(STATUS_TRANSITIONS + index + "].Author" + "#JIRAUSERKEY#", null == scl.getAuthor() ? formatField("") : formatField(scl.getAuthor()));
		mappings.put(STATUS_TRANSITIONS + index + CREATED, formatField(scl.getCreatedDate()));
		mappings.put(STATUS_TRANSITIONS + index + "].OldStatus", formatField((String) scl.getOldValue().get(0)));
		mappings.put(STATUS_TRANSITIONS + index + "].NewStatus", formatField((String) scl.getNewValue().get(0)));
	}

	/**
	 * Writes a project version's keys. Start date and Release date are added only when set, so
	 * templates must allow them to be missing. Unlike the comment and attachment helpers, these
	 * dates follow the caller's pattern properties.
	 */
	protected static void addProjectVersionsCount(Map<String, Object> mappings, String index,
			Version currVersion, Map<String, Object> properties) {
		mappings.put("ProjectVersions[" + index + "].Name", currVersion.getName());
		mappings.put("ProjectVersions[" + index + "].Description", currVersion.getDescription());
		if (currVersion.getStartDate() != null) {
			mappings.put("ProjectVersions[" + index + "].Start date",
					formatField(convertDateToUserTimezone(currVersion.getStartDate().getTime()), properties, false));
		}
		if (currVersion.getReleaseDate() != null) {
			mappings.put("ProjectVersions[" + index + "].Release date",
					formatField(convertDateToUserTimezone(currVersion.getReleaseDate().getTime()), properties, false));
		}

	}

	/**
	 * Turns one object attribute value into text and stores it under the custom field's name.
	 * Status attributes are resolved by their integer value through ConfigureFacade, reference
	 * attributes by referenced object id through ObjectFacade, and other values through
	 * toString(). Multi-object types add an index, as "Servers[1].Owner", while single types give
	 * "Servers.Owner". Lookup failures propagate as InsightException.
	 */
	public static void addInsightMappings(Map<String, Object> mappings, String index, ObjectAttributeValueBean oavb, ObjectFacade of, CustomField customField,
			ObjectTypeAttributeBean otab, ConfigureFacade cf) throws InsightException {
		String result = null;

		if (otab.isStatus() == true) {
			result = cf.loadStatusTypeBean(oavb.getIntegerValue()).getName();
		} else {
			if (null != oavb.getReferencedObjectBeanId()) {
				result = of.loadObjectBean(oavb.getReferencedObjectBeanId()).getName();
			} else {
				result = oavb.getValue().toString();
			}
		}
		if (customField.getCustomFieldType().getKey().equals(INSIGHT_FIELD_MULTI_OBJECT)
				|| customField.getCustomFieldType().getKey().equals(INSIGHT_FIELD_REFERENCED_MULTI_OBJECT)) {
			mappings.put(customField.getName() + "[" + index + "]." + otab.getName(), result);
		} else {
			mappings.put(customField.getName() + "." + otab.getName(), result);
		}
	}

	/**
	 * Fetches up to 9999 activity entries for the issue and its project, with the request prepared
	 * by XporterUtils.retrievePermissions, and maps every Atom entry. The body is read into memory
	 * with the platform default charset, the response and client are closed, and the text is
	 * parsed from that copy. A status of 400 or more skips parsing. The caught exceptions are
	 * logged only at debug level, so a failure just leaves the feed keys out.
	 */
	protected static void extractActivityFeed(Issue issue, ApplicationUser user, Map<String, Object> mappings, XporterDocGenParameters xporterDocGenParameters) {
		try {
			Parser parser = getAbderaInstance().getParser();

			URL url = new URL(StaticAccessor.getJiraBaseUrl() + "/activity?maxResults=9999&streams=issue-key+IS+"
					+ issue.getKey() + "&streams=key+IS+" + issue.getProjectObject().getKey() + "&os_authType=basic&title=undefined+");
			SystemDefaultHttpClient client = new SystemDefaultHttpClient();
			HttpGet conn = new HttpGet(url.toURI());

			XporterUtils.retrievePermissions(conn, xporterDocGenParameters);

			final CloseableHttpResponse response = client.execute(conn);
			StringWriter writer = new StringWriter();
			IOUtils.copy(response.getEntity().getContent(), writer, Charset.defaultCharset());
			String feedString = writer.toString();
			response.close();
			client.close();

			InputStream is = new ByteArrayInputStream(feedString.getBytes(Charset.defaultCharset()));
			LOGGER.debug(feedString);
			int index = 0;

			if (response.getStatusLine().getStatusCode() < 400) {
				Document<Feed> doc = parser.parse(is, url.toString());
				Feed feed = doc.getRoot();
				List<Entry> activityEntries = feed.getEntries();

				// Each entry is written under its number; the first is also written as "First" and
				// the last as "Last", so a feed with one entry fills all three.
				for (Entry entry : activityEntries) {
					addActivityStreamEntries(mappings, entry, String.valueOf(index));
					if (index == 0) {
						addActivityStreamEntries(mappings, entry, "First");
					}
					if (index == activityEntries.size() - 1) {
						addActivityStreamEntries(mappings, entry, "Last");
					}
					index++;
				}
			}else{
				LOGGER.debug("Error getting ActivityFeed:"+response.getStatusLine().getReasonPhrase());
			}
			// ActivityEntriesCount is the number of entries mapped; it is 0 when the server
			// answered with an error status.
			mappings.put("ActivityEntriesCount", index);
		}catch (ClassCastException cce) {
			LOGGER.debug("ClassCastException",cce);
		}catch (MalformedURLException mfex) {
			LOGGER.debug("MalformedURLException",mfex);
		}catch (ClientProtocolException cpex) {
			LOGGER.debug("ClientProtocolException",cpex);
		}catch (IOException ioex) {
			LOGGER.debug("IOException",ioex);
		}catch (URISyntaxException uriex) {
			LOGGER.debug("URISyntaxException",uriex);
		}
	}

	/**
	 * Writes one entry's keys. Author and AuthorEmail are "" when the entry has no author.
	 * Published and Updated use an empty properties map and are therefore ISO. Categories appends
	 * a tab after every term, so terms a and b give "a\tb\t".
	 */
	private static void addActivityStreamEntries(Map<String, Object> mappings, Entry entry, String index) {
		mappings.put(ACTIVITY_ENTRIES + index + "].Title", formatField(entry.getTitle()));
		mappings.put(ACTIVITY_ENTRIES + index + "].Summary", formatField(entry.getSummary()));
		mappings.put(ACTIVITY_ENTRIES + index + "].Content", formatField(entry.getContent()));
		mappings.put(ACTIVITY_ENTRIES + index + "].Author", null != entry.getAuthor() ? formatField(entry.getAuthor().getName()) : "");
		mappings.put(ACTIVITY_ENTRIES + index + "].AuthorEmail", null != entry.getAuthor() ? formatField(entry.getAuthor().getEmail()) : "");
		mappings.put(ACTIVITY_ENTRIES + index + "].Published",
				formatField(entry.getPublishedElement() != null ? convertDateToUserTimezone(entry.getPublishedElement().getTime()) : null, new HashMap<String, Object>(0), false));
		mappings.put(ACTIVITY_ENTRIES + index + "].Updated",
				formatField(entry.getUpdatedElement() != null ? convertDateToUserTimezone(entry.getUpdatedElement().getTime()) : null, new HashMap<String, Object>(0), false));
		String categories = "";
		for (Category s : entry.getCategories()) {
			categories += s.getTerm() + "\t";
		}
		mappings.put(ACTIVITY_ENTRIES + index + "].Categories", null == entry.getCategories() ? "" : categories);

	}

	/**
	 * StepNumber is one-based when the index is numeric, so index "0" gives 1; a non-numeric index
	 * such as "First" is stored as it is. A null step, data or expected result becomes "".
	 */
	public static void addTestSteps(Map<String, Object> mappings, String index, TestStep testStep) {
		try {
			mappings.put("TestSteps[" + index + "].StepNumber", Integer.parseInt(index) + 1);
		}catch (Exception e) {
			mappings.put("TestSteps[" + index + "].StepNumber", index);
		}

		mappings.put("TestSteps[" + index + "].Step", testStep.getStep() != null ? testStep.getStep() : "");
		mappings.put("TestSteps[" + index + "].Data" , testStep.getData() != null ? testStep.getData() : "");
		mappings.put("TestSteps[" + index + "].ExpectedResult", testStep.getExpectedResult() != null ? testStep.getExpectedResult() : "");
	}

	/**
	 * Builds each key as prefix + collection name + index + suffix, with the name, size, author
	 * and URL suffixes supplied by the caller. The author is also stored under the suffix plus
	 * #JIRAUSERKEY#, and a null author becomes "".
	 */
	public static void addExecutionEvidences(Map<String, Object> tempResult,
			String attachIndex, String executionEvidences, String prefix,
			AttachmentBean testRunAttachment, String size, String author, String fileUrl, String name) {

		tempResult.put(prefix + executionEvidences + attachIndex + name,
				testRunAttachment.getFileName());
		tempResult.put(prefix + executionEvidences + attachIndex + size,
				testRunAttachment.getFileSize());
		tempResult.put(prefix + executionEvidences + attachIndex + author,
				null == testRunAttachment.getAuthor() ? "" : testRunAttachment.getAuthor());
		tempResult.put(prefix + executionEvidences + attachIndex + author + "#JIRAUSERKEY#",
				null == testRunAttachment.getAuthor() ? "" : testRunAttachment.getAuthor());
		tempResult.put(prefix + executionEvidences + attachIndex + fileUrl,
				testRunAttachment.getFileURL());

	}

	/**
	 * Same key layout as addExecutionEvidences, for the evidences of a test step.
	 */
	public static void addTestStepEvidences(Map<String, Object> tempResult,
			String attachIndex, String testStepEvidencesString, String prefix,
			AttachmentBean testStepsEvidences, String size, String author, String fileUrl, String name) {

		tempResult.put(prefix + testStepEvidencesString + attachIndex + name, testStepsEvidences.getFileName());
		tempResult.put(prefix + testStepEvidencesString + attachIndex + size,
				testStepsEvidences.getFileSize());
		tempResult.put(prefix + testStepEvidencesString + attachIndex + author,
				null == testStepsEvidences.getAuthor() ? "" : testStepsEvidences.getAuthor());
		tempResult.put(prefix + testStepEvidencesString + attachIndex + author + "#JIRAUSERKEY#",
				null == testStepsEvidences.getAuthor() ? "" : testStepsEvidences.getAuthor());
		tempResult.put(prefix + testStepEvidencesString + attachIndex + fileUrl,
				testStepsEvidences.getFileURL());
	}

	/**
	 * Same key layout again, for the attachments defined on a test step.
	 */
	public static void addTestStepAttachments(Map<String, Object> tempResult, String attachIndex, String testStepAttachementsString, String prefix,
			AttachmentBean testStepsEvidences, String size, String author, String fileUrl, String name) {

		tempResult.put(prefix + testStepAttachementsString + attachIndex + name, testStepsEvidences.getFileName());
		tempResult.put(prefix + testStepAttachementsString + attachIndex + size,
				testStepsEvidences.getFileSize());
		tempResult.put(prefix + testStepAttachementsString + attachIndex + author,
				null == testStepsEvidences.getAuthor() ? "" : testStepsEvidences.getAuthor());
		tempResult.put(prefix + testStepAttachementsString + attachIndex + author + "#JIRAUSERKEY#",
				null == testStepsEvidences.getAuthor() ? "" : testStepsEvidences.getAuthor());
		tempResult.put(prefix + testStepAttachementsString + attachIndex + fileUrl,
				testStepsEvidences.getFileURL());
	}

	/**
	 * Reads the dev-status summary for the issue and stores the overall counts as Branches,
	 * Commits, Reviews, Builds and PullRequests. For each section whose byInstanceType holds the
	 * expected instance key, it calls extractDevelopmentToolsUtils to fetch that section's
	 * details. The body is buffered before closing, and the caught exceptions are logged only at
	 * debug level.
	 */
	protected static void extractDevelopmentTools(Issue issue, ApplicationUser user, Map<String, Object> mappings, XporterDocGenParameters xporterDocGenParameters) {
		try {
			URL url = new URL(StaticAccessor.getJiraBaseUrl()+ "/rest/dev-status/1.0/issue/summary?issueId=" + issue.getId());
			SystemDefaultHttpClient client = new SystemDefaultHttpClient();
			HttpGet conn = new HttpGet(url.toURI());

			XporterUtils.retrievePermissions(conn, xporterDocGenParameters);

			final CloseableHttpResponse response= client.execute(conn);
			StringWriter writer = new StringWriter();
			IOUtils.copy(response.getEntity().getContent(), writer, Charset.defaultCharset());
			String feedString = writer.toString();
			response.close();
			client.close();

			LOGGER.debug(feedString);
			if (response.getStatusLine().getStatusCode() < 400) {
				JsonParser jsonParser = new JsonParser();
				JsonElement jsonElement = jsonParser.parse(feedString);
				if(null!=jsonElement){
					JsonElement summary = ((JsonObject) jsonElement).get("summary");
					if(null!=summary){
						JsonElement branch = ((JsonObject) summary).get("branch");
						if(null!=branch){
							JsonElement overall = ((JsonObject) branch).get(OVERALL_STRING);
							if(null!=overall){
								mappings.put("Branches",formatField(Long.valueOf(((JsonObject) overall).get(COUNT).toString())));
							}
							JsonElement byInstanceType = ((JsonObject) branch).get(BY_INSTANCE_TYPE);
							if(null!=byInstanceType){
								JsonElement stashInstance = ((JsonObject) byInstanceType).get(STASH);
								if(null!=stashInstance){
									// Branch details are fetched with dataType "pullrequest" and
									// read through the "branches" case of the detail parser.
									extractDevelopmentToolsUtils(issue,user, mappings,xporterDocGenParameters,STASH,"pullrequest", "branches");
								}
							}
						}
						JsonElement repository = ((JsonObject) summary).get(REPOSITORY_STRING);
						if(null!=repository){
							JsonElement overall = ((JsonObject) repository).get(OVERALL_STRING);
							if(null!=overall){
								mappings.put("Commits",formatField(Long.valueOf(((JsonObject) overall).get(COUNT).toString())));
							}
							JsonElement byInstanceType = ((JsonObject) repository).get(BY_INSTANCE_TYPE);
							if(null!=byInstanceType){
								JsonElement stashInstance = ((JsonObject) byInstanceType).get(STASH);
								if(null!=stashInstance){
									extractDevelopmentToolsUtils(issue,user, mappings,xporterDocGenParameters,STASH,REPOSITORY_STRING, "commits");
								}
							}
						}
						JsonElement review = ((JsonObject) summary).get("review");
						if(null!=review){
							JsonElement overall = ((JsonObject) review).get(OVERALL_STRING);
							if(null!=overall){
								mappings.put("Reviews",formatField(Long.valueOf(((JsonObject) overall).get(COUNT).toString())));
							}
							JsonElement byInstanceType = ((JsonObject) review).get(BY_INSTANCE_TYPE);
							if(null!=byInstanceType){
								JsonElement fecruInstance = ((JsonObject) byInstanceType).get("fecru");
								if(null!=fecruInstance){
									extractDevelopmentToolsUtils(issue,user, mappings,xporterDocGenParameters,"fecru","review", "reviews");
								}
							}
						}
						JsonElement build = ((JsonObject) summary).get(BUILD_STRING);
						if(null!=build){
							JsonElement overall = ((JsonObject) build).get(OVERALL_STRING);
							if(null!=overall){
								mappings.put("Builds",formatField(Long.valueOf(((JsonObject) overall).get(COUNT).toString())));
							}
							JsonElement byInstanceType = ((JsonObject) build).get(BY_INSTANCE_TYPE);
							if(null!=byInstanceType){
								JsonElement bambooInstance = ((JsonObject) byInstanceType).get("bamboo");
								if(null!=bambooInstance){
									extractDevelopmentToolsUtils(issue,user, mappings,xporterDocGenParameters,"bamboo","build", "builds");
								}
							}
						}
						JsonElement pullrequest = ((JsonObject) summary).get("pullrequest");
						if(null!=pullrequest){
							JsonElement overall = ((JsonObject) pullrequest).get(OVERALL_STRING);
							if(null!=overall){
								mappings.put("PullRequests",formatField(Long.valueOf(((JsonObject) overall).get(COUNT).toString())));
							}
							JsonElement byInstanceType = ((JsonObject) pullrequest).get(BY_INSTANCE_TYPE);
							if(null!=byInstanceType){
								JsonElement stashInstance = ((JsonObject) byInstanceType).get(STASH);
								if(null!=stashInstance){
									extractDevelopmentToolsUtils(issue,user, mappings,xporterDocGenParameters,STASH,"pullrequest", "pullRequests");
								}
							}
						}
					}
				}
			}else{
				LOGGER.debug("Error getting DevelopmentTools:"+response.getStatusLine().getReasonPhrase());
			}
		}catch (ClassCastException cce) {
			LOGGER.debug("ClassCastException",cce);
		}catch (MalformedURLException mfex) {
			LOGGER.debug("MalformedURLException",mfex);
		}catch (ClientProtocolException cpex) {
			LOGGER.debug("ClientProtocolException",cpex);
		}catch (IOException ioex) {
			LOGGER.debug("IOException",ioex);
		}catch (URISyntaxException uriex) {
			LOGGER.debug("URISyntaxException",uriex);
		}
	}

	/**
	 * Fetches detail for one application type and dataType, then maps items according to
	 * dataPretended: "commits", "branches", "pullRequests", "builds" or "reviews"; any other value
	 * maps nothing. firstIndex runs across every detail entry, so items are numbered continuously.
	 * The matching count key is rewritten after each detail entry and ends as the total.
	 */
	protected static void extractDevelopmentToolsUtils(Issue issue,
			ApplicationUser user, Map<String, Object> mappings, XporterDocGenParameters xporterDocGenParameters,
			String applicationType, String dataType, String dataPretended) {
		try {
			URL url = new URL(StaticAccessor.getJiraBaseUrl() + "/rest/dev-status/1.0/issue/detail?issueId="+ issue.getId() + "&applicationType=" + applicationType+"&dataType="+dataType);

			SystemDefaultHttpClient client = new SystemDefaultHttpClient();
			HttpGet conn = new HttpGet(url.toURI());

			XporterUtils.retrievePermissions(conn, xporterDocGenParameters);

			final CloseableHttpResponse response = client.execute(conn);
			StringWriter writer = new StringWriter();
			IOUtils.copy(response.getEntity().getContent(), writer, Charset.defaultCharset());
			String feedString = writer.toString();
			response.close();
			client.close();

			LOGGER.debug(feedString);

			if (response.getStatusLine().getStatusCode() < 400) {
				JsonParser jsonParser = new JsonParser();
				JsonElement jsonElement = jsonParser.parse(feedString);
				if(null!=jsonElement){
					int firstIndex = 0;
					JsonArray detail = (JsonArray) ((JsonObject) jsonElement).get("detail");
					if(null!=detail){
						if("commits".equals(dataPretended)){
							for(JsonElement detailElement: detail){
								JsonArray repositories = (JsonArray) ((JsonObject) detailElement).get("repositories");
								for(JsonElement repositoryElement: repositories){
									JsonArray commits = (JsonArray) ((JsonObject) repositoryElement).get("commits");
									// For commits, the Last test counts from the start of each
									// repository. The last commit of each repository therefore
									// writes the Last keys, and the final repository's last commit
									// wins. Repositories with 2 and 3 commits get indices 0 to 4,
									// with Last written at 1 and again at 4.
									int repositoryStart = firstIndex;
									for(JsonElement commitElement: commits){
										addCommits(mappings, commitElement, String.valueOf(firstIndex));
										if (firstIndex == 0) {
											addCommits(mappings, commitElement, "First");
										}
										if (firstIndex - repositoryStart == commits.size() - 1) {
											addCommits(mappings, commitElement, "Last");
										}
										firstIndex++;
									}
								}
								mappings.put("CommitsCount", formatField(firstIndex));
							}
						}else if("branches".equals(dataPretended)){
							for(JsonElement detailElement: detail){
								JsonArray branches = (JsonArray) ((JsonObject) detailElement).get("branches");
								for(JsonElement branchElement: branches){
									addBranches(mappings, branchElement, String.valueOf(firstIndex));
									if (firstIndex == 0) {
										addBranches(mappings, branchElement, "First");
									}
									// The Last test compares the running index with this detail
									// entry's array size, so with one detail entry holding three
									// branches the Last keys are written at index 2.
									if (firstIndex == branches.size() - 1) {
										addBranches(mappings, branchElement, "Last");
									}
									firstIndex++;
								}
								mappings.put("BranchesCount", formatField(firstIndex));
							}
						}else if("pullRequests".equals(dataPretended)){
							for(JsonElement detailElement: detail){
								JsonArray pullRequests = (JsonArray) ((JsonObject) detailElement).get("pullRequests");
								for(JsonElement pullRequestElement: pullRequests){
									addPullRequests(mappings, pullRequestElement, String.valueOf(firstIndex));
									if (firstIndex == 0) {
										addPullRequests(mappings, pullRequestElement, "First");
									}
									if (firstIndex == pullRequests.size() - 1) {
										addPullRequests(mappings, pullRequestElement, "Last");
									}
									firstIndex++;
								}
								mappings.put("PullRequestsCount", formatField(firstIndex));
							}
						}else if("builds".equals(dataPretended)){
							for(JsonElement detailElement: detail){
								JsonArray projects = (JsonArray) ((JsonObject) detailElement).get("projects");
								for(JsonElement projectElement: projects){
									addBuilds(mappings, projectElement, String.valueOf(firstIndex));
									if (firstIndex == 0) {
										addBuilds(mappings, projectElement, "First");
									}
									if (firstIndex == projects.size() - 1) {
										addBuilds(mappings, projectElement, "Last");
									}
									firstIndex++;
								}
								mappings.put("BuildsCount", formatField(firstIndex));
							}
						}else if("reviews".equals(dataPretended)){
							for(JsonElement detailElement: detail){
								JsonArray reviews = (JsonArray) ((JsonObject) detailElement).get("reviews");
								for(JsonElement reviewElement: reviews){
									addReviews(mappings, reviewElement, String.valueOf(firstIndex));
									if (firstIndex == 0) {
										addReviews(mappings, reviewElement, "First");
									}
									if (firstIndex == reviews.size() - 1) {
										addReviews(mappings, reviewElement, "Last");
									}
									firstIndex++;
								}
								mappings.put("ReviewsCount", formatField(firstIndex));
							}
						}
					}
				}
			}else{
				LOGGER.debug("Error getting DevelopmentTools:"+response.getStatusLine().getReasonPhrase());
			}
		}catch (ClassCastException cce) {
			LOGGER.debug("ClassCastException",cce);
		}catch (MalformedURLException mfex) {
			LOGGER.debug("MalformedURLException",mfex);
		}catch (ClientProtocolException cpex) {
			LOGGER.debug("ClientProtocolException",cpex);
		}catch (IOException ioex) {
			LOGGER.debug("IOException",ioex);
		}catch (URISyntaxException uriex) {
			LOGGER.debug("URISyntaxException",uriex);
		}
	}

	/**
	 * Writes one commit's keys, stripping JSON quotes from text values. FilesCount is first set
	 * from the reported fileCount, then overwritten with the number of files actually listed, so
	 * fileCount 12 with 10 listed files ends as 10. Each file gets Path, URL and ChangeType under
	 * Files[n].
	 */
	protected static void addCommits(Map<String, Object> mappings,
			JsonElement commitElement, String firstIndex) {
		mappings.put("Commits["+firstIndex+"].URL", formatField(((JsonObject)commitElement).get(URL_JSON_TO_STRING).toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("Commits["+firstIndex+"].CreatedDateTime", formatField(((JsonObject)commitElement).get("authorTimestamp").toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("Commits["+firstIndex+"].Message", formatField(((JsonObject)commitElement).get("message").toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("Commits["+firstIndex+"].Author", formatField(((JsonObject) ((JsonObject)commitElement).get("author")).get(NAME).toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("Commits["+firstIndex+"].FilesCount", formatField(((JsonObject)commitElement).get("fileCount").toString()));

		int fileIndex = 0;
		JsonArray allElements = (JsonArray) ((JsonObject)commitElement).get("files");
		for(JsonElement fileElement: allElements){
			mappings.put("Commits["+firstIndex+"].Files["+fileIndex+"].Path", formatField(((JsonObject) fileElement).get("path").toString().replaceAll(SPECIAL_CHARACTERS, "")));
			mappings.put("Commits["+firstIndex+"].Files["+fileIndex+"].URL", formatField(((JsonObject) fileElement).get(URL_JSON_TO_STRING).toString().replaceAll(SPECIAL_CHARACTERS, "")));
			mappings.put("Commits["+firstIndex+"].Files["+fileIndex+"].ChangeType", formatField(((JsonObject) fileElement).get("changeType").toString().replaceAll(SPECIAL_CHARACTERS, "")));
			fileIndex++;
		}
		mappings.put("Commits["+firstIndex+"].FilesCount", formatField(fileIndex));

	}


	/**
	 * Writes one branch's keys, including the name and URL of its nested repository object.
	 */
	protected static void addBranches(Map<String, Object> mappings,
			JsonElement branchElement, String firstIndex) {
		mappings.put("Branches["+firstIndex+"].URL", formatField(((JsonObject)branchElement).get(URL_JSON_TO_STRING).toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("Branches["+firstIndex+"].Name", formatField(((JsonObject)branchElement).get(NAME).toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("Branches["+firstIndex+"].RepositoryName", formatField(((JsonObject) ((JsonObject)branchElement).get(REPOSITORY_STRING)).get(NAME).toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("Branches["+firstIndex+"].RepositoryURL", formatField(((JsonObject) ((JsonObject)branchElement).get(REPOSITORY_STRING)).get(URL_JSON_TO_STRING).toString().replaceAll(SPECIAL_CHARACTERS, "")));
	}

	/**
	 * Writes one pull request's keys and each reviewer under PullRequestReviewers[n]. Approved
	 * keeps the flag's JSON text, such as true, and PullRequestReviewersCount is the number of
	 * reviewers listed.
	 */
	protected static void addPullRequests(Map<String, Object> mappings,
			JsonElement pullRequestElement, String firstIndex) {
		mappings.put("PullRequests["+firstIndex+"].Author", formatField(((JsonObject) ((JsonObject)pullRequestElement).get("author")).get(NAME).toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("PullRequests["+firstIndex+"].Id", formatField(((JsonObject)pullRequestElement).get("id").toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("PullRequests["+firstIndex+"].URL", formatField(((JsonObject)pullRequestElement).get(URL_JSON_TO_STRING).toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("PullRequests["+firstIndex+"].Name", formatField(((JsonObject)pullRequestElement).get(NAME).toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("PullRequests["+firstIndex+"].CommentsCount", formatField(((JsonObject)pullRequestElement).get("commentCount").toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("PullRequests["+firstIndex+"].Status", formatField(((JsonObject)pullRequestElement).get("status").toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("PullRequests["+firstIndex+"].LastUpdated", formatField(((JsonObject)pullRequestElement).get("lastUpdate").toString().replaceAll(SPECIAL_CHARACTERS, "")));
		int reviewerIndex = 0;
		JsonArray allElements = (JsonArray) ((JsonObject)pullRequestElement).get("reviewers");
		for(JsonElement reviewerElement: allElements){
			mappings.put("PullRequests["+firstIndex+"].PullRequestReviewers["+reviewerIndex+"].Name", formatField(((JsonObject) reviewerElement).get(NAME).toString().replaceAll(SPECIAL_CHARACTERS, "")));
			mappings.put("PullRequests["+firstIndex+"].PullRequestReviewers["+reviewerIndex+"].Approved", formatField(((JsonObject) reviewerElement).get("approved").toString()));
			reviewerIndex++;
		}
		mappings.put("PullRequests["+firstIndex+"].PullRequestReviewersCount", formatField(reviewerIndex));
	}


	/**
	 * Writes one build project and its plans. BuildFinishedDate treats finishedDate as epoch
	 * milliseconds: its last three digits are cut to get seconds, which must fit an int, and then
	 * multiplied by 1000. So 1500000000123 becomes 1500000000 seconds and 1500000000000 ms,
	 * formatted as dd-MM-yyyy HH:mm:ss z in the JVM default zone. BuildDuration keeps
	 * durationInSeconds as JSON text.
	 */
	protected static void addBuilds(Map<String, Object> mappings,
			JsonElement projectElement, String firstIndex) {
		mappings.put("Builds["+firstIndex+"].ProjectKey", formatField(((JsonObject)projectElement).get("key").toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("Builds["+firstIndex+"].ProjectName", formatField(((JsonObject)projectElement).get(NAME).toString().replaceAll(SPECIAL_CHARACTERS, "")));
		JsonArray allElements = (JsonArray) ((JsonObject)projectElement).get("plans");
		int planIndex = 0;
		for(JsonElement planElement: allElements){
			mappings.put("Builds["+firstIndex+"].Plans["+planIndex+"].Name", formatField(((JsonObject) planElement).get(NAME).toString().replaceAll(SPECIAL_CHARACTERS, "")));
			mappings.put("Builds["+firstIndex+"].Plans["+planIndex+"].Key", formatField(((JsonObject) planElement).get("key").toString().replaceAll(SPECIAL_CHARACTERS, "")));
			mappings.put("Builds["+firstIndex+"].Plans["+planIndex+"].BuildNumber", formatField(((JsonObject) ((JsonObject) planElement).get(BUILD_STRING)).get("buildNumber").toString().replaceAll(SPECIAL_CHARACTERS, "")));
			mappings.put("Builds["+firstIndex+"].Plans["+planIndex+"].BuildKey", formatField(((JsonObject) ((JsonObject) planElement).get(BUILD_STRING)).get("key").toString().replaceAll(SPECIAL_CHARACTERS, "")));
			mappings.put("Builds["+firstIndex+"].Plans["+planIndex+"].BuildState", formatField(((JsonObject) ((JsonObject) planElement).get(BUILD_STRING)).get("buildState").toString().replaceAll(SPECIAL_CHARACTERS, "")));
			mappings.put("Builds["+firstIndex+"].Plans["+planIndex+"].BuildDuration", formatField(((JsonObject) ((JsonObject) planElement).get(BUILD_STRING)).get("durationInSeconds").toString()));
			String timestamp= ((JsonObject) ((JsonObject) planElement).get(BUILD_STRING)).get("finishedDate").toString();
			DateTime dt = new DateTime(Integer.parseInt(timestamp.substring(0, timestamp.length() - 3)) * (long) 1000);
			mappings.put("Builds["+firstIndex+"].Plans["+planIndex+"].BuildFinishedDate", formatField(dt.toString("dd-MM-yyyy HH:mm:ss z")));
			planIndex++;
		}
		mappings.put("Builds["+firstIndex+"].PlansCount",formatField(planIndex));

	}

	/**
	 * Writes one review's keys, including the author and moderator names, and each reviewer's name
	 * and completion flag under Reviewers[n], followed by ReviewersCount.
	 */
	protected static void addReviews(Map<String, Object> mappings,
			JsonElement reviewElement, String firstIndex) {
		mappings.put("Reviews["+firstIndex+"].Id",formatField(((JsonObject)reviewElement).get("id").toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("Reviews["+firstIndex+"].URL",formatField(((JsonObject)reviewElement).get(URL_JSON_TO_STRING).toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("Reviews["+firstIndex+"].Status",formatField(((JsonObject)reviewElement).get("state").toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("Reviews["+firstIndex+"].Title",formatField(((JsonObject)reviewElement).get("title").toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("Reviews["+firstIndex+"].Author",formatField(((JsonObject) ((JsonObject)reviewElement).get("author")).get(NAME).toString().replaceAll(SPECIAL_CHARACTERS, "")));
		mappings.put("Reviews["+firstIndex+"].Moderator",formatField(((JsonObject) ((JsonObject)reviewElement).get("moderator")).get(NAME).toString().replaceAll(SPECIAL_CHARACTERS, "")));
		JsonArray allElements = (JsonArray) ((JsonObject)reviewElement).get("reviewers");
		int reviewersIndex = 0;
		for(JsonElement reviewerElement: allElements){
			mappings.put("Reviews["+firstIndex+"].Reviewers["+reviewersIndex+"].Username", formatField(((JsonObject) reviewerElement).get(NAME).toString().replaceAll(SPECIAL_CHARACTERS, "")));
			mappings.put("Reviews["+firstIndex+"].Reviewers["+reviewersIndex+"].Completed", formatField(((JsonObject) reviewerElement).get("complete").toString().replaceAll(SPECIAL_CHARACTERS, "")));
			reviewersIndex++;
		}
		mappings.put("Reviews["+firstIndex+"].ReviewersCount", formatField(reviewersIndex));

	}

	/**
	 * Builds the attachment descriptor for a document, with a download URL of the same form as
	 * getImageUrl. When a thumbnailed image exists, the extension after the last '.' in its URL
	 * names a local copy at parentPath/thumbs/_thumb_<id><ext>, so id 42 with ".png" gives
	 * thumbs/_thumb_42.png. Otherwise both thumbnail values stay "". The description combines two
	 * localised labels with the issue key and author.
	 */
	protected static AttachmentDTO mapGenericAttachment(final Attachment attachment, final String baseURL, String filePath, String parentPath, ApplicationUser user) {
		final I18nHelper i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(user);
		final Thumbnail thumbnail = ((ThumbnailManager) ComponentAccessor.getComponentOfType(ThumbnailManager.class)).getThumbnail(attachment);
		final ThumbnailedImage thumbnailedImage = ((ThumbnailManager) ComponentAccessor.getComponentOfType(ThumbnailManager.class)).toThumbnailedImage(thumbnail);

		String thumbnailUrl = "";
		String thumbnailPath = "";
		if (null != thumbnailedImage) {
			thumbnailUrl = thumbnailedImage.getImageURL();
			String thumbnailExtension = thumbnailUrl.substring(thumbnailUrl.lastIndexOf('.'), thumbnailUrl.length());
			thumbnailPath =  PathUtils.joinPaths(parentPath, "thumbs", "_thumb_" + attachment.getId().toString() + thumbnailExtension);
		}

		final AttachmentDTO attachmentDTO = new AttachmentDTO(attachment.getId().longValue(), attachment.getFilename(),
				baseURL + "/secure/attachment/" + attachment.getId() + "/" + attachment.getFilename(), thumbnailUrl,
				filePath, thumbnailPath,
				i18nHelper.getText("jiraxporter.common.label.issuekey") + ": " + attachment.getIssue().getKey() + " - "
				+ i18nHelper.getText("jiraxporter.store.span.author") + ": " + attachment.getAuthor(),
				attachment.getCreated(), attachment.getMimetype(), attachment.getFilesize().longValue());

		return attachmentDTO;
	}

	/**
	 * Returns true only when newFile was modified strictly after oldFile, reading both times
	 * without following symbolic links. Equal times, a missing time or any exception give false.
	 */
	protected static boolean isNewest(File newFile, File oldFile) {
		try {
			final FileTime oldFileTime = (FileTime) Files.getAttribute(oldFile.toPath(), "basic:lastModifiedTime", LinkOption.NOFOLLOW_LINKS);
			final FileTime newFileTime = (FileTime) Files.getAttribute(newFile.toPath(), "basic:lastModifiedTime", LinkOption.NOFOLLOW_LINKS);

			if (null != oldFileTime && null != newFileTime && newFileTime.compareTo(oldFileTime) > 0)
				return true;
			else
				return false;
		} catch (IOException ioEx) {
			LOGGER.error("IOException determinig newest file", ioEx);
		return false;
	} catch (ClassCastException ccEx) {
		LOGGER.error("ClassCastException determinig newest file", ccEx);
		return false;
	} catch (Exception ex) {
		LOGGER.error("Unexpected Exception determinig newest file", ex);
		return false;
	}
}

/**
 * Collects, from each used mapping that contains the iteration text, the part after the first '.'
 * following the match: iteration "Links[" and mapping "Links[0].Summary" give "Summary". When no
 * '.' follows, indexOf returns -1 and the whole mapping is kept. The order of usedMappings is kept
 * and duplicates are not removed.
 */
public static List<String> getIterationMappings(String iteration, List<String> usedMappings){
	List<String> result = new LinkedList<String>();
	String mapping;
	int indexOf;
	for(Iterator<String> itr = usedMappings.iterator(); itr.hasNext();){
		mapping = itr.next();
		indexOf = mapping.indexOf(iteration);
		if(indexOf > -1){
			result.add(mapping.substring(mapping.indexOf('.', indexOf) + 1));
		}
	}
	return result;
}

/**
 * Picks the largest binary unit the size reaches, dividing by a power of 1024, and formats with at
 * most two decimals: 500 gives "500 bytes", 1536 gives "1.5 Kb" and 1048576 gives "1 Mb". Negative
 * sizes fall into the bytes case.
 */
private static String bytesToHuman (long size){
	long kB = 1024;
	long mB = kB*1024;
	long gB = mB*1024;
	long tB = gB*1024;
	long pB = tB*1024;
	long eB = pB*1024;

	if( size < kB ) return floatForm( size )+ " bytes";
	if( size >= kB && size < mB ) return floatForm( (double)size / kB )+ " Kb";
	if( size >= mB && size < gB ) return floatForm( (double)size / mB )+ " Mb";
	if( size >= gB && size < tB ) return floatForm( (double)size / gB )+ " Gb";
	if( size >= tB && size < pB ) return floatForm( (double)size / tB )+ " Tb";
	if( size >= pB && size < eB ) return floatForm( (double)size / pB )+ " Pb";
	if (size >= eB) return floatForm( (double)size / eB )+ " Eb";

	return "-1";
}

/**
 * "#.##" keeps at most two decimals and drops trailing zeros, so 2.0 prints as 2 and 1.256 as
 * 1.26.
 */
private static String floatForm (double d){
	return new DecimalFormat("#.##").format(d);
}

/**
 * Builds the search criteria for one property of a worklog entity: entity name, worklog id,
 * property key and type 5. get() uses them for the search and, through getTableName, to pick the
 * value table.
 */
private static Map generateWorklogParameters(String key, long worklogId){
	return EasyMap.build("entityName", "Tempo.Worklog", "entityId", Long.valueOf(worklogId), "propertyKey", key, "type", Integer.valueOf(5));
}

/**
 * Finds the property entries matching every criterion, ordered by id, and keeps the last one, the
 * highest id. It then loads the value row with that id from the table picked by getTableName. No
 * match gives null.
 */
private static GenericValue get(Map fields) {
	OfBizDelegator delegator = ComponentAccessor.getOfBizDelegator();
	GenericValue pe = null;
	List<GenericValue> peList = delegator.findByAnd("OSPropertyEntry", fields, EasyList.build("id"));
	if (peList != null && peList.size() > 0){
		pe = peList.get(peList.size() - 1);
	}
	if (pe != null) {
		String tableName = getTableName(fields);
		return delegator.findByPrimaryKey(tableName, EasyMap.build("id", pe.get("id")));
	}
	return null;
}

/**
 * Maps the type criterion to a value table: 6 selects OSPropertyText and 2 OSPropertyNumber. Any
 * other value, including the 5 set by generateWorklogParameters, or no type at all, selects
 * OSPropertyString.
 */
private static String getTableName(Map fields) {
	String tableName = "OSPropertyString";
	Integer fieldType = (Integer) fields.get("type");
	if (fieldType != null && fieldType == 6)
		tableName = "OSPropertyText";
	else if (fieldType != null && fieldType == 2)
		tableName = "OSPropertyNumber";
	return tableName;
}

/**
 * Returns the text of the first element with class link-title in the rendered HTML, or "" when
 * there is none or parsing throws.
 */
private static String extractNameFromConfluenceLink(final String html) {
	try {
		org.jsoup.nodes.Document doc = Jsoup.parse(html);
		org.jsoup.select.Elements elements = doc.getElementsByClass("link-title");
		if (elements == null || elements.size() <= 0)
			return "";
		return elements.get(0).text();
	} catch (Exception e) {
		LOGGER.error("Error extracting the remote link summary from Confluence instance.", e);
	}
	return "";
}

/**
 * Same as extractNameFromConfluenceLink, but for the first element with class link-summary.
 */
private static String extractNameFromExtJIRALink(final String html) {

	try {
		org.jsoup.nodes.Document doc = Jsoup.parse(html);
		org.jsoup.select.Elements elements = doc.getElementsByClass("link-summary");
		if (elements == null || elements.size() <= 0)
			return "";
		return elements.get(0).text();
	} catch (Exception e) {
		LOGGER.error("Error extracting the remote link summary from Ext JIRA instance.", e);
	}
	return "";

}

/**
 * Picks the renderer for a remote link. For a non-blank application type it takes the first
 * enabled descriptor that handles that type; otherwise, or when none does, it falls back to the
 * default handler.
 */
protected static IssueLinkRendererModuleDescriptor getIssueLinkRendererModuleDescriptor(PluginAccessor pluginAccessor, final String applicationType) {

	final List<IssueLinkRendererModuleDescriptor> descriptors = pluginAccessor.getEnabledModuleDescriptorsByClass(IssueLinkRendererModuleDescriptor.class);
	if (StringUtils.isNotBlank(applicationType)) {
		Option<IssueLinkRendererModuleDescriptor> specific = Iterables.findFirst(descriptors, SafePluginPointAccess.safe(new Predicate<IssueLinkRendererModuleDescriptor>() {
			final public boolean apply(IssueLinkRendererModuleDescriptor descriptor) {
				return descriptor.handlesApplicationType(applicationType);
			}
		}));

		if (specific.isDefined()) {
			return specific.get();
		}
	}
	return getDefaultLinkRendererModuleDescriptor(descriptors);
}

/**
 * Returns the first enabled descriptor marked as default handler, and throws IllegalStateException
 * to the caller when there is none.
 */
private static IssueLinkRendererModuleDescriptor getDefaultLinkRendererModuleDescriptor(final List<IssueLinkRendererModuleDescriptor> descriptors)
{
	Option<IssueLinkRendererModuleDescriptor> defaultDescriptor = Iterables.findFirst(descriptors, SafePluginPointAccess.safe(new Predicate<IssueLinkRendererModuleDescriptor>()
	{

		final public boolean apply(IssueLinkRendererModuleDescriptor descriptor)
		{
			return descriptor.isDefaultHandler();
		}
	}));
	if (defaultDescriptor.isEmpty()) {
		throw new IllegalStateException("No default issue link renderer module descriptor found");
	}

	return (IssueLinkRendererModuleDescriptor)defaultDescriptor.get();
}

/**
 * Resolves a template field name to one of the issue's custom fields in three passes. First the
 * name, normalised by generateFormattedField, is compared with each field's name and untranslated
 * name. Then it is compared with every known translation. Last, a trailing bracketed number is
 * read as a field id, so "Risk[10100]" matches the field whose id is 10100. Returns null when
 * nothing matches.
 */
protected static CustomField getCustomFieldByName(Issue issue, String fieldName) {
	CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();
	TranslationManager tm = ComponentAccessor.getTranslationManager();
	List<CustomField> issueCustomFields = cfm.getCustomFieldObjects(issue);
	Map<String, Collection<CustomField>> customFields = XporterFieldRetrieverUtils.generateCustomFieldsMap(issue);
	String fieldNameFormatted = XporterFieldRetrieverUtils.generateFormattedField(fieldName, customFields);

	for (CustomField customField : issueCustomFields) {
		if((customField != null && customField.getName().equals(fieldNameFormatted)) || customField.getUntranslatedName().equals(fieldNameFormatted)){
			return customField;
		}
	}

	for (CustomField cf : issueCustomFields) {
		// generateCustomFieldTranslations searches every field that shares this field's name; the
		// locale loop below then checks this field's own translations.
		List<String> translatedNames = XporterFieldRetrieverUtils.generateCustomFieldTranslations(cf.getName());
		if(translatedNames != null && translatedNames.contains(fieldNameFormatted)){
			return cf;

		}
		// Checks if field has translation
		for (Locale locale : ComponentAccessor.getLocaleManager().getInstalledLocales()) {
			String translatedName = tm.getCustomFieldNameTranslation(cf, locale);
			if(fieldNameFormatted.equals(translatedName)){
				return cf;
			}
		}
	}

	int idStartIndex = fieldName.lastIndexOf('[');
	int idEndIndex = fieldName.lastIndexOf(']');

	// The '[' must come after the first character and before the ']'. A non-numeric id is logged
	// and stays -1, which skips the id search.
	if((idStartIndex > 0) && (idEndIndex > idStartIndex) ){
		Long customFieldID = -1L;

		try{
			customFieldID = Long.valueOf(fieldName.substring(idStartIndex + 1, idEndIndex));
		}catch (NumberFormatException nfe) {
			LOGGER.debug("Invalid custom Field ID:"+fieldName);
		}

		if(customFieldID > 0){
			for (CustomField cf : issueCustomFields) {
				if(customFieldID.equals(cf.getIdAsLong())){
					return cf;
				}
			}
		}
	}
	return null;
}

/**
 * Groups the issue's custom fields by display name, so fields sharing a name end up in one
 * collection. Guava's Multimaps.index builds an immutable multimap, so the returned map cannot be
 * modified.
 */
protected static Map<String, Collection<CustomField>> generateCustomFieldsMap(Issue issue) {
	CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();
	List<CustomField> issueCustomFields = cfm.getCustomFieldObjects(issue);

	Map<String, Collection<CustomField>> customFields = Multimaps
			.index(issueCustomFields, new Function<CustomField, String>() {
				@Override
				public String apply(CustomField cf) {
					return cf.getName();
				}
			}).asMap();
	return customFields;
}

/**
 * Lists the untranslated name and every locale translation of all fields with this name. When the
 * name ends in a bracketed part seven characters long, such as "[10100]", the same is done for the
 * text before the bracket, so "Risk[10100]" also collects the names of fields called "Risk".
 */
protected static List<String> generateCustomFieldTranslations(String customFieldName) {
	CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();
	TranslationManager tm = ComponentAccessor.getTranslationManager();

	ArrayList<String> allCustomFieldsNames = new ArrayList<String>();


	Collection<CustomField> customFields = cfm.getCustomFieldObjectsByName(customFieldName);

	for (CustomField cf : customFields) {
		allCustomFieldsNames.add(cf.getUntranslatedName());
		for (Locale locale : ComponentAccessor.getLocaleManager().getInstalledLocales()) {
			allCustomFieldsNames.add(tm.getCustomFieldNameTranslation(cf, locale));
		}

	}

	int idStartIndex = customFieldName.lastIndexOf('[');
	int idEndIndex = customFieldName.lastIndexOf(']');

	if((idEndIndex == customFieldName.length() - 1) && (customFieldName.substring(idStartIndex, idEndIndex + 1).length() == 7)) {
		customFields = cfm.getCustomFieldObjectsByName(customFieldName.substring(0, idStartIndex));
		for (CustomField cf : customFields) {
			allCustomFieldsNames.add(cf.getUntranslatedName());
			for (Locale locale : ComponentAccessor.getLocaleManager().getInstalledLocales()) {
				allCustomFieldsNames.add(tm.getCustomFieldNameTranslation(cf, locale));
			}

		}
	}
	return allCustomFieldsNames;
}

/**
 * Maps a template key to a custom field name when the key itself is not a field name. A key ending
 * in "Count" loses that suffix: "ReviewersCount" becomes "Reviewers", or "reviewers" when only the
 * lower-case form exists. Any other key containing a dot loses its last segment, so "Risk.value"
 * becomes "Risk" when "Risk" is a field. Keys ending in "Count" never reach the dot rule, and keys
 * matching no rule are returned unchanged.
 */
protected static String generateFormattedField(String field, Map<String, Collection<CustomField>> customFields) {

	if (field.endsWith("Count")){
		if ((customFields.get(field) == null) && (null != customFields.get(field.substring(0, field.length() - 5)))){
			return field.substring(0, field.length() - 5);
		}else if ((customFields.get(field) == null) && (null != customFields.get(Character.toLowerCase(field.charAt(0)) + field.substring(1, field.length() - 5))))
			return Character.toLowerCase(field.charAt(0)) + field.substring(1, field.length() - 5);
	} else if ((customFields.get(field) == null) && (field.contains(".")) && (null != customFields.get(field.substring(0, field.lastIndexOf('.')))))
		return field.substring(0, field.lastIndexOf('.'));

	return field;
}

/**
 * Returns true when the role's actors for the project include a user whose name equals userName
 * exactly; a null role gives false. As a static synchronized method, it shares the class lock with
 * hasUserGroup and getAbderaInstance.
 */
public synchronized static boolean hasUserRole(Project project, String userName, ProjectRole projectRole)
{
	final ProjectRoleManager projectRoleManager = ((ProjectRoleManager) ComponentAccessor.getComponentOfType(ProjectRoleManager.class));

	if (projectRole != null)
	{
		final ProjectRoleActors projectRoleActors = projectRoleManager.getProjectRoleActors(projectRole, project);
		Set<ApplicationUser> users = projectRoleActors.getUsers();
		for (ApplicationUser user : users) {
			if (user.getName().equals(userName)) {
				return true;
			}
		}
	}
	return false;
}

/**
 * Returns true only when groupName is non-null and appears among the user's group names; a null or
 * empty group list gives false.
 */
public synchronized static boolean hasUserGroup(String userName, String groupName){
	if(groupName != null){
		Collection<String> userGroups = ComponentAccessor.getGroupManager().getGroupNamesForUser(userName);
		if(userGroups != null && !userGroups.isEmpty()){
			if(userGroups.contains(groupName)){
				return true;
			}
		}
	}
	return false;
}
}
