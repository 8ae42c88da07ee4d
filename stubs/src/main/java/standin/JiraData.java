/*
 * Reads the JSON data file once into a static instance that implements the Jira service interfaces
 * and is registered in ComponentAccessor under each of them, so every service works on the same
 * in-memory data. Users authenticate against the file's passwords, and the logged-in user is held
 * per thread. During load each issue gets its project, its typed custom field values, its
 * attachments copied under the home folder, and its parent and issue links.
 */
package standin;

import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.impl.ImmutableGroup;
import com.atlassian.fugue.Option;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.ChangeItemBean;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.issue.thumbnail.ThumbnailedImage;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.DelegatingApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.web.util.AttachmentException;
import com.atlassian.query.Query;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringEscapeUtils;
import org.ofbiz.core.entity.GenericValue;

/**
 * Stand-in for Jira's core: the data file (stubs/data/jira-data.json: users, groups, roles,
 * projects, constants, custom fields, issues with their comments, work logs, attachments, links
 * and history, saved filters, workflows, Jira's own texts) held in memory, with the Jira services
 * the plug-in calls over it, registered in ComponentAccessor. The i18n texts are Jira's own and
 * the plug-in's i18n/jiraxporter.properties.
 */
public final class JiraData implements IssueManager, SearchService, SearchProvider, SearchRequestManager, ProjectManager,
		ProjectComponentManager, CustomFieldManager, FieldManager, UserManager, GroupManager, ProjectRoleManager,
		PermissionManager, GlobalPermissionManager, JiraAuthenticationContext, ApplicationProperties, JiraHome,
		AttachmentPathManager, I18nHelper, I18nHelper.BeanFactory, AttachmentManager, CommentManager, WorklogManager,
		IssueLinkManager, ChangeHistoryManager, WatcherManager, TimeZoneManager, JiraLicenseManager, FeatureManager,
		OfBizDelegator, ConstantsManager, IssueTypeSchemeManager, IssueSecurityLevelManager, LocaleManager,
		ThumbnailManager, RemoteIssueLinkService, VelocityRequestContextFactory, VelocityRequestContext, JiraBaseUrls {

	private static final String ADMIN_GROUP = "jira-administrators";
	private static final String TYPE_PREFIX = "com.atlassian.jira.plugin.system.customfieldtypes:";
	private static final String SYSTEM_FIELDS = "issuekey:Key,summary:Summary,issuetype:Issue Type,status:Status,"
			+ "priority:Priority,resolution:Resolution,assignee:Assignee,reporter:Reporter,creator:Creator,"
			+ "created:Created,updated:Updated,duedate:Due Date,resolutiondate:Resolved,description:Description,"
			+ "environment:Environment,labels:Labels,components:Component/s,fixVersions:Fix Version/s,"
			+ "versions:Affects Version/s,project:Project,timeoriginalestimate:Original Estimate,"
			+ "timeestimate:Remaining Estimate,timespent:Time Spent,security:Security Level,votes:Votes,"
			+ "watches:Watchers,comment:Comment,attachment:Attachment,worklog:Log Work,issuelinks:Linked Issues,"
			+ "subtasks:Sub-Tasks,parent:Parent";

	private static JiraData jira;

	// read from the data file
	private Map<String, String> properties;
	private Map<String, String> texts;
	private List<String> features;
	private List<DelegatingApplicationUser> users;
	private Map<String, List<String>> groups;
	private List<Role> roles;
	private List<Constant> issueTypes;
	private List<Constant> statuses;
	private List<Constant> priorities;
	private List<Constant> resolutions;
	private List<Level> securityLevels;
	private List<LinkType> linkTypes;
	private List<CustomFieldData> customFields;
	private List<ProjectData> projects;
	private List<IssueData> issues;
	private List<Filter> filters;
	private List<Workflow> workflows;
	private Map<String, List<GenericValue>> ofbiz;
	private JiraLicense license;

	// filled by load
	private final transient Map<String, String> passwords = new HashMap<>();
	private final transient Map<String, TimeZone> timeZones = new HashMap<>();
	private final transient Map<Long, Attachment> attachments = new HashMap<>();
	private final transient List<NavigableField> systemFields = new ArrayList<>();
	private final transient Properties i18n = new Properties();
	private final transient ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();
	private transient File home;

	/**
	 * Reads the data file into memory, copies its attachments (files in the data file's folder,
	 * attachments/ISSUE-KEY/name) under jira.home and registers the services in ComponentAccessor.
	 */
	public static void load(File dataFile, File jiraHome, String baseUrl) throws IOException {
		JsonDeserializer<Timestamp> dates = (json, type, context) -> parseDate(json.getAsString());
		Gson gson = new GsonBuilder().registerTypeAdapter(Timestamp.class, dates).registerTypeAdapter(Date.class, dates)
				.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
		JsonObject root;
		try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(in).getAsJsonObject();
		}
		JiraData data = gson.fromJson(root, JiraData.class);
		data.home = jiraHome;
		data.properties.put("jira.baseurl", baseUrl);
		data.properties.put("jira.home", jiraHome.getAbsolutePath());
		for (JsonElement user : root.getAsJsonArray("users")) {
			JsonObject u = user.getAsJsonObject();
			data.passwords.put(u.get("name").getAsString(), u.get("password").getAsString());
			if (u.has("timeZone")) {
				data.timeZones.put(u.get("name").getAsString(), TimeZone.getTimeZone(u.get("timeZone").getAsString()));
			}
		}
		for (String field : SYSTEM_FIELDS.split(",")) {
			String[] idName = field.split(":");
			data.systemFields.add(new SystemField(idName[0], idName[1]));
			data.i18n.put("issue.field." + idName[0].toLowerCase(), idName[1]);
		}
		data.i18n.putAll(data.texts);
		try (InputStream in = JiraData.class.getResourceAsStream("/i18n/jiraxporter.properties")) {
			if (in != null) {
				data.i18n.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		}
		jira = data;
		data.register();
		OtherPlugins.install(root);
		for (ProjectData project : data.projects) {
			project.components.forEach(c -> c.projectId = project.id);
		}
		for (IssueData issue : data.issues) {
			issue.project = data.project(issue.key.substring(0, issue.key.lastIndexOf('-')));
			for (Map.Entry<String, JsonElement> value : issue.fields.entrySet()) {
				CustomFieldData field = data.getCustomFieldObjectByName(value.getKey());
				issue.values.put(field.id, data.customFieldValue(field, value.getValue()));
			}
			for (JsonElement ref : issue.attachments) {
				JsonObject a = ref.getAsJsonObject();
				File source = new File(dataFile.getParentFile(), "attachments/" + issue.key + "/" + a.get("file").getAsString());
				data.attach(issue, a.get("id").getAsLong(), source, a.get("file").getAsString(), a.get("mimetype").getAsString(),
						a.get("author").getAsString(), parseDate(a.get("created").getAsString()));
			}
		}
		for (IssueData issue : data.issues) {
			if (issue.parent != null) {
				data.link(data.linkType(null), data.getIssueObject(issue.parent), issue);
			}
			for (Map<String, String> link : issue.links) {
				data.link(data.linkType(link.get("type")), issue, data.getIssueObject(link.get("to")));
			}
		}
	}

	/** The user of the data file with this name and password, else null. */
	public static ApplicationUser authenticate(String username, String password) {
		return password != null && password.equals(jira.passwords.get(username)) ? jira.getUserByName(username) : null;
	}

	/** The workflows' transitions: id → name. */
	static Map<String, String> transitions() {
		Map<String, String> names = new LinkedHashMap<>();
		jira.workflows.forEach(w -> w.transitions.forEach(t -> names.put(String.valueOf(t.id), t.name)));
		return names;
	}

	/**
	 * Runs a workflow transition (by id or name) from the issue's status: sets the new status,
	 * records the change in the history and answers whether a transition was found.
	 */
	public static boolean transition(Issue issue, String transition) {
		IssueData data = jira.data(issue);
		ApplicationUser user = jira.getLoggedInUser();
		for (Workflow workflow : jira.workflows) {
			for (Transition t : workflow.transitions) {
				if ((String.valueOf(t.id).equals(transition) || t.name.equalsIgnoreCase(transition)) && t.from.equals(data.status)) {
					data.updated = new Timestamp(System.currentTimeMillis());
					data.history.add(new ChangeHistoryItem("status", Collections.singletonMap(t.from, data.getStatus().getName()),
							Collections.singletonMap(t.to, jira.constant(jira.statuses, t.to).getName()), data.updated,
							user == null ? null : user.getKey()));
					data.status = t.to;
					return true;
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void register() {
		for (Class<?> service : getClass().getInterfaces()) {
			ComponentAccessor.register((Class<Object>) service, this);
		}
		ComponentAccessor.register(BuildUtilsInfo.class, new BuildUtilsInfoImpl());
		ComponentAccessor.register(TranslationManager.class, new TranslationManager());
	}

	static Timestamp parseDate(String text) {
		String t = text.trim().replace('/', '-').replace(' ', 'T');
		return Timestamp.valueOf(t.contains("T") ? LocalDateTime.parse(t) : LocalDate.parse(t).atStartOfDay());
	}

	private Object customFieldValue(CustomFieldData field, JsonElement json) {
		String type = field.type;
		Object typed = OtherPlugins.value(type, json);
		if (typed != null) {
			return typed;
		}
		if (type.equals("float")) {
			return json.getAsDouble();
		}
		if (type.equals("datepicker") || type.equals("datetime")) {
			return parseDate(json.getAsString());
		}
		if (type.equals("userpicker")) {
			return getUserByName(json.getAsString());
		}
		if (!json.isJsonArray()) {
			return json.getAsString();
		}
		ArrayList<Object> values = new ArrayList<>();
		json.getAsJsonArray().forEach(e -> values.add(type.equals("multiuserpicker") ? getUserByName(e.getAsString())
				: type.endsWith("grouppicker") ? new ImmutableGroup(e.getAsString()) : e.getAsString()));
		if (type.equals("cascadingselect")) {
			HashMap<String, Object> levels = new HashMap<>();
			levels.put(null, values.get(0));
			levels.put("1", values.size() > 1 ? values.get(1) : null);
			return levels;
		}
		return values;
	}

	private void attach(IssueData issue, long id, File source, String name, String mimetype, String author, Timestamp created)
			throws IOException {
		Attachment attachment = new Attachment(id, issue, name, mimetype, source.length(), author, created);
		File file = AttachmentUtils.getAttachmentFile(attachment);
		file.getParentFile().mkdirs();
		Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		attachments.put(id, attachment);
		issue.files.add(attachment);
	}

	private void link(LinkType type, IssueData source, IssueData destination) {
		Link link = new Link(type, source, destination);
		source.outward.add(link);
		destination.inward.add(link);
	}

	private LinkType linkType(String name) {
		return linkTypes.stream().filter(t -> name == null ? t.subTask : t.name.equalsIgnoreCase(name)).findFirst().get();
	}

	IssueData data(Issue issue) {
		return getIssueObject(issue.getId());
	}

	List<IssueData> issues() {
		return issues;
	}

	List<Constant> constants(String field) {
		return field.equals("status") ? statuses : field.equals("priority") ? priorities
				: field.equals("resolution") ? resolutions : issueTypes;
	}

	Constant constant(List<Constant> constants, String id) {
		return constants.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
	}

	private ProjectData project(String key) {
		return projects.stream().filter(p -> p.key.equalsIgnoreCase(key)).findFirst().orElse(null);
	}

	private boolean canBrowse(ApplicationUser user, Project project) {
		ProjectData p = (ProjectData) project;
		return p.browseAnyone || user != null && roles.stream().anyMatch(r -> getProjectRoleActors(r, p).getUsers().contains(user));
	}

	// issues and search

	@Override
	public IssueData getIssueObject(String key) {
		return key == null ? null : issues.stream().filter(i -> i.key.equalsIgnoreCase(key)).findFirst().orElse(null);
	}

	@Override
	public IssueData getIssueObject(Long id) {
		return issues.stream().filter(i -> i.id.equals(id)).findFirst().orElse(null);
	}

	@Override
	public MutableIssue getIssueByCurrentKey(String key) {
		return getIssueObject(key);
	}

	@Override
	public ParseResult parseQuery(ApplicationUser user, String query) {
		return Jql.parse(query, this);
	}

	@Override
	public SearchResults search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException {
		Query jql = query == null || query instanceof Jql ? query : parseQuery(user, query.getQueryString()).getQuery();
		if (jql == null) {
			throw new SearchException("Not a valid query: " + (query == null ? null : query.getQueryString()));
		}
		// The pager is ignored: every matching issue the user may browse is returned, where Jira
		// returns only the page the PagerFilter asks for.
		return new SearchResults(((Jql) jql).find(user).stream().filter(i -> canBrowse(user, i.project)).collect(Collectors.toList()));
	}

	@Override
	public SearchRequest getSharedEntity(Long id) {
		return filters.stream().filter(f -> f.id.equals(id)).findFirst()
				.map(f -> new SearchRequest(parseQuery(null, f.jql).getQuery())).orElse(null);
	}

	// projects, constants and fields

	@Override
	public Project getProjectObj(Long id) {
		return projects.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
	}

	@Override
	public Project getProjectObjByKey(String key) {
		return project(key);
	}

	@Override
	public Collection<ProjectComponent> findComponentsByIssue(Issue issue) {
		return issue.getComponents();
	}

	@Override
	public Collection<IssueType> getAllIssueTypeObjects() {
		return Collections.unmodifiableList(issueTypes);
	}

	@Override
	public IssueType getIssueType(String id) {
		return constant(issueTypes, id);
	}

	@Override
	public Collection<IssueType> getIssueTypesForProject(Project project) {
		List<String> ids = ((ProjectData) project).issueTypes;
		return issueTypes.stream().filter(t -> ids.isEmpty() || ids.contains(t.id)).collect(Collectors.toList());
	}

	@Override
	public IssueSecurityLevel getSecurityLevel(Long id) {
		return securityLevels.stream().filter(l -> l.id.equals(id)).findFirst().orElse(null);
	}

	@Override
	public List<CustomField> getCustomFieldObjects() {
		return Collections.unmodifiableList(customFields);
	}

	/** The fields in the issue's context: those of all issue types or of the issue's type. */
	@Override
	public List<CustomField> getCustomFieldObjects(Issue issue) {
		// Only the issue type selects the fields here; Jira's field contexts also depend on the
		// project, which this ignores.
		return customFields.stream().filter(f -> f.issueTypes.isEmpty() || f.issueTypes.contains(issue.getIssueTypeId())).collect(Collectors.toList());
	}

	@Override
	public CustomFieldData getCustomFieldObjectByName(String name) {
		return customFields.stream().filter(f -> f.name.equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	@Override
	public Collection<CustomField> getCustomFieldObjectsByName(String name) {
		return customFields.stream().filter(f -> f.name.equalsIgnoreCase(name)).collect(Collectors.toList());
	}

	/** A field by id ("status", "customfield_10100") or by name as the change history names it. */
	@Override
	public Field getField(String id) {
		return systemFields.stream().filter(f -> f.getId().equalsIgnoreCase(id) || f.getName().equalsIgnoreCase(id))
				.findFirst().orElse(customFields.stream().filter(f -> f.getId().equals(id)).findFirst().orElse(null));
	}

	@Override
	public boolean isCustomField(Field field) {
		return field instanceof CustomField;
	}

	// users, groups, roles and permissions

	@Override
	public ApplicationUser getUser(String userName) {
		return getUserByName(userName);
	}

	@Override
	public ApplicationUser getUserByName(String userName) {
		return users.stream().filter(u -> u.getName().equalsIgnoreCase(userName)).findFirst().orElse(null);
	}

	@Override
	public ApplicationUser getUserByKey(String key) {
		// User keys are taken to equal user names here, whereas in Jira a key can differ from the
		// name, so a lookup by such a key finds nobody.
		return getUserByName(key);
	}

	@Override
	public ApplicationUser getUserByKeyEvenWhenUnknown(String key) {
		ApplicationUser user = getUserByKey(key);
		return user != null ? user : new DelegatingApplicationUser(key);
	}

	@Override
	public Collection<Group> getAllGroups() {
		return groups.keySet().stream().map(ImmutableGroup::new).collect(Collectors.toList());
	}

	@Override
	public Collection<String> getGroupNamesForUser(ApplicationUser user) {
		return user == null ? Collections.emptyList() : getGroupNamesForUser(user.getName());
	}

	@Override
	public Collection<String> getGroupNamesForUser(String userName) {
		return groups.keySet().stream().filter(g -> groups.get(g).contains(userName)).collect(Collectors.toList());
	}

	@Override
	public Collection<ApplicationUser> getUsersInGroup(String groupName) {
		return groups.getOrDefault(groupName, Collections.emptyList()).stream().map(this::getUserByName).collect(Collectors.toList());
	}

	@Override
	public Collection<ProjectRole> getProjectRoles() {
		return Collections.unmodifiableList(roles);
	}

	@Override
	public Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project) {
		return roles.stream().filter(r -> getProjectRoleActors(r, project).getUsers().contains(user)).collect(Collectors.toList());
	}

	@Override
	public ProjectRole getProjectRole(Long id) {
		return roles.stream().filter(r -> r.id.equals(id)).findFirst().orElse(null);
	}

	@Override
	public ProjectRoleActors getProjectRoleActors(ProjectRole role, Project project) {
		return ((ProjectData) project).roles.getOrDefault(role.getId(), new Actors());
	}

	@Override
	public boolean hasPermission(int permission, Issue issue, ApplicationUser user) {
		// Issue security levels are not checked; Jira also refuses an issue whose security level
		// excludes the user.
		return hasPermission(permission, issue.getProjectObject(), user);
	}

	/**
	 * BROWSE: the project is open to anyone, or the user is an actor of one of its roles;
	 * PROJECT_ADMIN: the user is an actor of its Administrators role.
	 */
	@Override
	public boolean hasPermission(int permission, Project project, ApplicationUser user) {
		// Any permission other than BROWSE and PROJECT_ADMIN gives false here, while Jira answers
		// every permission from the project's permission scheme.
		return permission == Permissions.BROWSE ? canBrowse(user, project) : permission == Permissions.PROJECT_ADMIN
				&& roles.stream().anyMatch(r -> r.name.equals("Administrators") && getProjectRoleActors(r, project).getUsers().contains(user));
	}

	/** ADMINISTER: members of jira-administrators. */
	@Override
	public boolean hasPermission(GlobalPermissionKey key, ApplicationUser user) {
		// Any other global permission, SYSTEM_ADMIN included, gives false here, while Jira looks
		// each key up in its global permission settings.
		return key == GlobalPermissionKey.ADMINISTER && user != null && getGroupNamesForUser(user).contains(ADMIN_GROUP);
	}

	@Override
	public ApplicationUser getLoggedInUser() {
		return loggedInUser.get();
	}

	@Override
	public ApplicationUser getUser() {
		return loggedInUser.get();
	}

	@Override
	public void setLoggedInUser(ApplicationUser user) {
		loggedInUser.set(user);
	}

	@Override
	public TimeZone getLoggedInUserTimeZone() {
		return getTimeZoneforUser(getLoggedInUser());
	}

	@Override
	public TimeZone getTimeZoneforUser(ApplicationUser user) {
		return user != null && timeZones.containsKey(user.getName()) ? timeZones.get(user.getName())
				: TimeZone.getTimeZone(getString("jira.default.timezone"));
	}

	@Override
	public List<ApplicationUser> getWatchers(Issue issue, Locale locale) {
		return data(issue).watchers.stream().map(this::getUserByName).collect(Collectors.toList());
	}

	// environment and i18n

	@Override
	public String getString(String key) {
		return properties.get(key);
	}

	@Override
	public String getDefaultBackedString(String key) {
		// Reads the same map as getString, with no fallback to the default properties that Jira
		// consults when a key is not set.
		return properties.get(key);
	}

	@Override
	public String getEncoding() {
		return getString("webwork.i18n.encoding");
	}

	@Override
	public Locale getDefaultLocale() {
		return Locale.forLanguageTag(getString("jira.i18n.default.locale").replace('_', '-'));
	}

	@Override
	public Locale getLocale() {
		// Always the default locale, where Jira gives the logged-in user's own locale.
		return getDefaultLocale();
	}

	@Override
	public Set<Locale> getInstalledLocales() {
		// Only the default locale counts as installed, whatever language packs Jira would report.
		return Collections.singleton(getDefaultLocale());
	}

	@Override
	public I18nHelper getI18nHelper() {
		return this;
	}

	@Override
	public I18nHelper getInstance(Locale locale) {
		// The locale, like the user in the next overload, is ignored and this one helper is
		// returned; Jira returns a helper that translates for the locale given.
		return this;
	}

	@Override
	public I18nHelper getInstance(ApplicationUser user) {
		return this;
	}

	@Override
	public String getText(String key) {
		return i18n.getProperty(key, key);
	}

	@Override
	public String getText(String key, String value1, String value2) {
		return MessageFormat.format(getText(key), value1, value2);
	}

	@Override
	public String getHomePath() {
		return home.getAbsolutePath();
	}

	@Override
	public String getAttachmentPath() {
		return new File(home, "data/attachments").getAbsolutePath();
	}

	@Override
	public String getDefaultAttachmentPath() {
		return getAttachmentPath();
	}

	@Override
	public VelocityRequestContext getJiraVelocityRequestContext() {
		return this;
	}

	@Override
	public String getCanonicalBaseUrl() {
		return getString("jira.baseurl");
	}

	@Override
	public String baseUrl() {
		return getString("jira.baseurl");
	}

	@Override
	public boolean isEnabled(String featureKey) {
		return features.contains(featureKey);
	}

	@Override
	public String getServerId() {
		return getString("jira.sid.key");
	}

	/** Jira's own licence of the data file ("license"), for the applications it names. */
	@Override
	public Option<LicenseDetails> getLicense(ApplicationKey key) {
		return Option.option(license != null && license.applications.contains(key.value()) ? license : null);
	}

	@Override
	public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields, List<String> orderBy) {
		Comparator<GenericValue> order = (a, b) -> 0;
		for (String field : orderBy) {
			// Order entries are used as plain field names and always sort ascending, so an OfBiz
			// suffix such as " DESC" is not understood; the filter below compares values by their
			// string form, so 10 and "10" match.
			order = order.thenComparing(v -> (Comparable) v.get(field), Comparator.nullsLast(Comparator.naturalOrder()));
		}
		return ofbiz.getOrDefault(entityName, Collections.emptyList()).stream()
				.filter(v -> fields.entrySet().stream().allMatch(e -> String.valueOf(e.getValue()).equals(String.valueOf(v.get(e.getKey())))))
				.sorted(order).collect(Collectors.toList());
	}

	@Override
	public GenericValue findByPrimaryKey(String entityName, Map<String, ?> fields) {
		return findByAnd(entityName, fields, Collections.emptyList()).stream().findFirst().orElse(null);
	}

	// issue parts

	@Override
	public List<Comment> getComments(Issue issue) {
		return Collections.unmodifiableList(data(issue).comments);
	}

	@Override
	public List<Worklog> getByIssue(Issue issue) {
		return Collections.unmodifiableList(data(issue).worklogs);
	}

	@Override
	public List<ChangeHistoryItem> getAllChangeItems(Issue issue) {
		// Returns the issue's own list rather than a copy, so whatever a caller adds to it stays
		// in the data.
		return data(issue).history;
	}

	@Override
	public List<IssueLink> getInwardLinks(Long issueId) {
		return Collections.unmodifiableList(getIssueObject(issueId).inward);
	}

	@Override
	public List<IssueLink> getOutwardLinks(Long issueId) {
		return Collections.unmodifiableList(getIssueObject(issueId).outward);
	}

	@Override
	public RemoteIssueLinkListResult getRemoteIssueLinksForIssue(ApplicationUser user, Issue issue) {
		return new RemoteIssueLinkListResult(data(issue).remoteLinks);
	}

	@Override
	public Attachment getAttachment(Long id) {
		Attachment attachment = attachments.get(id);
		if (attachment == null) {
			throw new AttachmentNotFoundException(id);
		}
		return attachment;
	}

	@Override
	public <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException {
		try (InputStream in = new FileInputStream(AttachmentUtils.getAttachmentFile(attachment))) {
			return consumer.withInputStream(in);
		}
	}

	/** Copies the file under the attachment path and adds it to the issue. */
	@Override
	public synchronized ChangeItemBean createAttachment(CreateAttachmentParamsBean params) throws AttachmentException {
		// New ids continue from the highest attachment id, starting at 10000 when there are none,
		// instead of coming from a database sequence as in Jira.
		long id = attachments.keySet().stream().mapToLong(Long::longValue).max().orElse(9999) + 1;
		try {
			attach(data(params.getIssue()), id, params.getFile(), params.getFilename(), params.getContentType(),
					params.getAuthor() == null ? null : params.getAuthor().getKey(), new Timestamp(System.currentTimeMillis()));
		} catch (IOException e) {
			throw new AttachmentException("Cannot store " + params.getFilename(), e);
		}
		return () -> String.valueOf(id);
	}

	@Override
	public Thumbnail getThumbnail(Attachment attachment) {
		return attachment.getMimetype() != null && attachment.getMimetype().startsWith("image/") ? new Thumbnail(attachment.getId()) : null;
	}

	@Override
	public ThumbnailedImage toThumbnailedImage(Thumbnail thumbnail) {
		long id = thumbnail == null ? 0 : thumbnail.getAttachmentId();
		return thumbnail == null ? null : () -> baseUrl() + "/secure/thumbnail/" + id + "/_thumb_" + id + ".png";
	}

	// the records of the data file

	/** An issue type, status, priority or resolution. */
	static final class Constant implements IssueType, Status, Priority, Resolution {

		String id;
		String name;
		String description;
		String iconUrl;

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public String getIconUrl() {
			return iconUrl;
		}

		@Override
		public String getNameTranslation() {
			// No translation: the data file's name is returned for every locale, where Jira looks
			// up the constant's translations.
			return name;
		}

		@Override
		public String getNameTranslation(String locale) {
			return name;
		}

		@Override
		public String getDescTranslation() {
			return description;
		}

		@Override
		public String getDescTranslation(String locale) {
			return description;
		}
	}

	private static final class Role implements ProjectRole {

		Long id;
		String name;

		@Override
		public Long getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** The users and groups in one role of one project. */
	private static final class Actors implements ProjectRoleActors {

		List<String> users = new ArrayList<>();
		List<String> groups = new ArrayList<>();

		@Override
		public Set<ApplicationUser> getUsers() {
			Set<ApplicationUser> result = new LinkedHashSet<>();
			users.forEach(u -> result.add(jira.getUserByName(u)));
			groups.forEach(g -> result.addAll(jira.getUsersInGroup(g)));
			return result;
		}
	}

	private static final class Level implements IssueSecurityLevel {

		Long id;
		String name;
		String description;

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return description;
		}
	}

	static final class ProjectData implements Project {

		Long id;
		String key;
		String name;
		String lead;
		Long avatarId;
		boolean browseAnyone;
		List<String> issueTypes = new ArrayList<>();
		List<ComponentData> components = new ArrayList<>();
		List<VersionData> versions = new ArrayList<>();
		Map<Long, Actors> roles = new HashMap<>();

		@Override
		public Long getId() {
			return id;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Avatar getAvatar() {
			return () -> avatarId;
		}

		@Override
		public ApplicationUser getProjectLead() {
			return jira.getUserByName(lead);
		}

		@Override
		public Collection<Version> getVersions() {
			return Collections.unmodifiableList(versions);
		}

		@Override
		public Collection<ProjectComponent> getProjectComponents() {
			return Collections.unmodifiableList(components);
		}
	}

	private static final class ComponentData implements ProjectComponent {

		Long id;
		Long projectId;
		String name;
		String description;
		String lead;
		long assigneeType;

		@Override
		public Long getId() {
			return id;
		}

		@Override
		public Long getProjectId() {
			return projectId;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public String getLead() {
			return lead;
		}

		@Override
		public long getAssigneeType() {
			return assigneeType;
		}
	}

	private static final class VersionData implements Version {

		Long id;
		String name;
		String description;
		Date startDate;
		Date releaseDate;

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public Date getStartDate() {
			return startDate;
		}

		@Override
		public Date getReleaseDate() {
			return releaseDate;
		}
	}

	private static final class SystemField implements NavigableField {

		private final String id;
		private final String name;

		SystemField(String id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getNameKey() {
			return "issue.field." + id.toLowerCase();
		}
	}

	/** A custom field; its type key is the data file's type under the system prefix; its context, the issue types named (none: all). */
	static final class CustomFieldData implements CustomField, CustomFieldType {

		Long id;
		String name;
		String type;
		List<String> issueTypes = new ArrayList<>();

		@Override
		public String getId() {
			return "customfield_" + id;
		}

		@Override
		public Long getIdAsLong() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getNameKey() {
			return name;
		}

		@Override
		public String getUntranslatedName() {
			return name;
		}

		@Override
		public CustomFieldType getCustomFieldType() {
			return this;
		}

		@Override
		public String getKey() {
			return type.contains(":") ? type : TYPE_PREFIX + type;
		}

		@Override
		public Object getValue(Issue issue) {
			return issue.getCustomFieldValue(this);
		}

		@Override
		public String getViewHtml(FieldLayoutItem fieldLayoutItem, CustomFieldParams params, Issue issue, Map<String, Object> displayParams) {
			Object value = getValue(issue);
			return value == null ? "" : StringEscapeUtils.escapeHtml(value.toString());
		}
	}

	private static final class CommentData implements Comment {

		Long id;
		String author;
		String body;
		String groupLevel;
		Long roleLevelId;
		Timestamp created;

		@Override
		public String getAuthor() {
			return author;
		}

		@Override
		public String getAuthorFullName() {
			return jira.getUserByName(author).getDisplayName();
		}

		@Override
		public String getBody() {
			return body;
		}

		@Override
		public Date getCreated() {
			return created;
		}

		@Override
		public String getGroupLevel() {
			return groupLevel;
		}

		@Override
		public ProjectRole getRoleLevel() {
			return roleLevelId == null ? null : jira.getProjectRole(roleLevelId);
		}
	}

	private static final class WorklogData implements Worklog {

		Long id;
		String author;
		String comment;
		Timestamp created;
		Timestamp startDate;
		Long timeSpent;

		@Override
		public Long getId() {
			return id;
		}

		@Override
		public String getAuthor() {
			return author;
		}

		@Override
		public String getAuthorFullName() {
			return jira.getUserByName(author).getDisplayName();
		}

		@Override
		public String getComment() {
			return comment;
		}

		@Override
		public Date getCreated() {
			return created;
		}

		@Override
		public Date getStartDate() {
			return startDate;
		}

		@Override
		public Long getTimeSpent() {
			return timeSpent;
		}
	}

	private static final class LinkType implements IssueLinkType {

		String name;
		String inward;
		String outward;
		boolean subTask;

		@Override
		public String getInward() {
			return inward;
		}

		@Override
		public String getOutward() {
			return outward;
		}

		@Override
		public boolean isSubTaskLinkType() {
			return subTask;
		}
	}

	private static final class Link implements IssueLink {

		private final LinkType type;
		private final IssueData source;
		private final IssueData destination;

		Link(LinkType type, IssueData source, IssueData destination) {
			this.type = type;
			this.source = source;
			this.destination = destination;
		}

		@Override
		public Issue getSourceObject() {
			return source;
		}

		@Override
		public Issue getDestinationObject() {
			return destination;
		}

		@Override
		public IssueLinkType getIssueLinkType() {
			return type;
		}
	}

	private static final class JiraLicense implements LicenseDetails, LicensedApplications {
		private String description, organisation, sen;
		private boolean evaluation;
		private int userLimit;
		private List<String> applications;

		@Override
		public LicensedApplications getLicensedApplications() {
			return this;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public String getOrganisation() {
			return organisation;
		}

		@Override
		public String getSupportEntitlementNumber() {
			return sen;
		}

		@Override
		public boolean isEvaluation() {
			return evaluation;
		}

		@Override
		public Set<ApplicationKey> getKeys() {
			return applications.stream().map(ApplicationKey::valueOf).collect(Collectors.toSet());
		}

		@Override
		public int getUserLimit(ApplicationKey key) {
			// The same limit is returned for every application key, whereas Jira's licence sets a
			// limit per application.
			return userLimit;
		}
	}

	private static final class Filter {

		Long id;
		String jql;
	}

	private static final class Workflow {

		List<Transition> transitions = new ArrayList<>();
	}

	private static final class Transition {

		int id;
		String name;
		String from;
		String to;
	}

	/**
	 * An issue of the data file. Constants, users, versions and components are named by id or name;
	 * custom field values ("fields", by field name) are turned into the Java types of their field type.
	 */
	static final class IssueData implements MutableIssue {

		Long id;
		String key;
		String summary;
		String description;
		String environment;
		String type;
		String status;
		String priority;
		String resolution;
		String assignee;
		String reporter;
		String creator;
		String parent;
		Timestamp created;
		Timestamp updated;
		Timestamp due;
		Timestamp resolved;
		Long originalEstimate;
		Long estimate;
		Long timeSpent;
		long votes;
		Long securityLevel;
		List<String> components = new ArrayList<>();
		List<String> fixVersions = new ArrayList<>();
		List<String> affectedVersions = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		List<String> watchers = new ArrayList<>();
		Map<String, JsonElement> fields = new LinkedHashMap<>();
		List<CommentData> comments = new ArrayList<>();
		List<WorklogData> worklogs = new ArrayList<>();
		List<JsonElement> attachments = new ArrayList<>();
		List<Map<String, String>> links = new ArrayList<>();
		List<RemoteIssueLink> remoteLinks = new ArrayList<>();
		List<ChangeHistoryItem> history = new ArrayList<>();
		/** Development tools' data for dev-status: instance type → lists (repositories with commits, branches, ...). */
		JsonObject development = new JsonObject();
		transient ProjectData project;
		final transient Map<Long, Object> values = new HashMap<>();
		final transient List<Attachment> files = new ArrayList<>();
		final transient List<IssueLink> outward = new ArrayList<>();
		final transient List<IssueLink> inward = new ArrayList<>();

		@Override
		public Long getId() {
			return id;
		}

		@Override
		public String getKey() {
			return key;
		}

		/** The key: the plug-in names an issue by its toString() (the post-functions' issue list). */
		@Override
		public String toString() {
			return key;
		}

		@Override
		public String getSummary() {
			return summary;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public String getEnvironment() {
			return environment;
		}

		@Override
		public Timestamp getCreated() {
			return created;
		}

		@Override
		public Timestamp getUpdated() {
			return updated;
		}

		@Override
		public Timestamp getDueDate() {
			return due;
		}

		@Override
		public Timestamp getResolutionDate() {
			return resolved;
		}

		@Override
		public String getAssigneeId() {
			return assignee;
		}

		@Override
		public ApplicationUser getAssigneeUser() {
			return jira.getUserByName(assignee);
		}

		@Override
		public String getReporterId() {
			return reporter;
		}

		@Override
		public ApplicationUser getReporter() {
			return jira.getUserByName(reporter);
		}

		@Override
		public ApplicationUser getReporterUser() {
			return getReporter();
		}

		@Override
		public String getCreatorId() {
			return creator;
		}

		@Override
		public IssueType getIssueType() {
			return jira.getIssueType(type);
		}

		@Override
		public IssueType getIssueTypeObject() {
			return getIssueType();
		}

		@Override
		public String getIssueTypeId() {
			return type;
		}

		@Override
		public Status getStatus() {
			return jira.constant(jira.statuses, status);
		}

		@Override
		public Priority getPriority() {
			return jira.constant(jira.priorities, priority);
		}

		@Override
		public Resolution getResolution() {
			return jira.constant(jira.resolutions, resolution);
		}

		@Override
		public Long getProjectId() {
			return project.id;
		}

		@Override
		public Project getProjectObject() {
			return project;
		}

		@Override
		public Collection<ProjectComponent> getComponents() {
			return project.components.stream().filter(c -> components.contains(c.name)).collect(Collectors.toList());
		}

		@Override
		public Collection<Version> getAffectedVersions() {
			return project.versions.stream().filter(v -> affectedVersions.contains(v.name)).collect(Collectors.toList());
		}

		@Override
		public Collection<Version> getFixVersions() {
			return project.versions.stream().filter(v -> fixVersions.contains(v.name)).collect(Collectors.toList());
		}

		@Override
		public Set<Label> getLabels() {
			return labels.stream().map(Label::new).collect(Collectors.toCollection(LinkedHashSet::new));
		}

		@Override
		public Long getParentId() {
			return parent == null ? null : getParentObject().getId();
		}

		@Override
		public Issue getParentObject() {
			return jira.getIssueObject(parent);
		}

		@Override
		public boolean isSubTask() {
			return parent != null;
		}

		@Override
		public Collection<Issue> getSubTaskObjects() {
			return jira.issues.stream().filter(i -> key.equals(i.parent)).collect(Collectors.toList());
		}

		@Override
		public Long getEstimate() {
			return estimate;
		}

		@Override
		public Long getOriginalEstimate() {
			return originalEstimate;
		}

		@Override
		public Long getTimeSpent() {
			return timeSpent;
		}

		@Override
		public Long getVotes() {
			return votes;
		}

		@Override
		public Long getWatches() {
			return (long) watchers.size();
		}

		@Override
		public Long getSecurityLevelId() {
			return securityLevel;
		}

		@Override
		public Collection<Attachment> getAttachments() {
			return Collections.unmodifiableList(files);
		}

		@Override
		public Object getCustomFieldValue(CustomField customField) {
			return values.get(customField.getIdAsLong());
		}
	}
}
