/*
 * Routes each GET by servlet path plus path info. The Tempo worklog path is matched before the
 * login check and is guarded only by its token. Every other path needs a logged-in user, or it
 * gets a 401 with a Basic challenge. The activity path is then served as the feed. Dev-status
 * paths look up the issue by its numeric issueId, defaulting to 0. Other paths take the key
 * between "/request/" and "/sla". A missing or unbrowsable issue gets a 404. JSON answers are
 * built from plain maps and written with Gson, the feed through Abdera, and the Tempo XML by hand.
 * All data is read through the issue manager cast to JiraData, so these paths require that manager
 * to be a JiraData.
 */
package standin;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stands in for the REST that the plug-in calls back on jira.baseurl, over the Jira stand-in's data: the activity
 * stream's Atom feed (/activity), dev-status (from the issue's "development" block of the data file), Service Desk
 * SLAs (/rest/servicedeskapi, from custom fields of the SLA type holding the remaining milliseconds) and Tempo's
 * worklog servlet (billed hours = hours logged; the token is OutsideServers.TEMPO_API_TOKEN).
 */
final class JiraRestServlet extends HttpServlet {

    private static final String SLA_FIELD_TYPE = "com.atlassian.servicedesk:sd-sla-field";
    private static final Abdera ABDERA = new Abdera();
    /** dev-status data types → the lists of an issue's development block (JiraData) their detail holds, the counted one first. */
    private static final Map<String, List<String>> DEV_LISTS = Map.of("branch", List.of("branches"), "repository", List.of("repositories"),
            "pullrequest", List.of("pullRequests", "branches", "repositories"), "review", List.of("reviews"), "build", List.of("projects"));

    /** One entry of the activity stream. */
    private record Activity(Issue issue, Date date, String username, String title, String content, String category) {
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath() + StringUtils.defaultString(request.getPathInfo());
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (path.startsWith("/plugins/servlet/tempo-getWorklog")) {
            tempoWorklogs(request, response);
            return;
        }
        if (user == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        if (path.equals("/activity")) {
            activity(request, response, user);
            return;
        }
        Issue issue = path.startsWith("/rest/dev-status/")
                ? ComponentAccessor.getIssueManager().getIssueObject(Long.valueOf(StringUtils.defaultIfEmpty(request.getParameter("issueId"), "0")))
                : ComponentAccessor.getIssueManager().getIssueObject(StringUtils.substringBetween(path, "/request/", "/sla"));
        if (issue == null || !ComponentAccessor.getPermissionManager().hasPermission(Permissions.BROWSE, issue, user)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Object json;
        JsonObject development = ((JiraData) ComponentAccessor.getIssueManager()).data(issue).development;
        if (path.endsWith("/summary")) {
            Map<String, Object> summary = new HashMap<>();
            for (Map.Entry<String, List<String>> type : DEV_LISTS.entrySet()) {
                Map<String, Object> byInstance = new HashMap<>();
                int total = 0;
                for (Map.Entry<String, JsonElement> instance : development.entrySet()) {
                    JsonArray items = list(instance.getValue(), type.getValue().get(0));
                    int count = type.getKey().equals("repository") ? items.asList().stream().mapToInt(r -> list(r, "commits").size()).sum()
                            : items.size();
                    if (count > 0) {
                        byInstance.put(instance.getKey(), Map.of("count", count));
                        total += count;
                    }
                }
                summary.put(type.getKey(), Map.of("overall", Map.of("count", total), "byInstanceType", byInstance));
            }
            json = Map.of("errors", List.of(), "summary", summary);
        } else if (path.endsWith("/detail")) {
            JsonElement instance = development.get(request.getParameter("applicationType"));
            List<String> lists = DEV_LISTS.getOrDefault(request.getParameter("dataType"), List.of());
            json = Map.of("errors", List.of(), "detail", instance == null || lists.isEmpty() ? List.of()
                    : List.of(lists.stream().collect(Collectors.toMap(name -> name, name -> list(instance, name)))));
        } else {
            json = Map.of("values", ComponentAccessor.getCustomFieldManager().getCustomFieldObjects(issue).stream()
                    .filter(f -> SLA_FIELD_TYPE.equals(f.getCustomFieldType().getKey()) && f.getValue(issue) != null)
                    .map(f -> Map.of("name", f.getName(), "ongoingCycle", Map.of("remainingTime", Map.of("millis", Long.valueOf(f.getValue(issue).toString())))))
                    .collect(Collectors.toList()));
        }
        response.setContentType("application/json;charset=UTF-8");
        new Gson().toJson(json, response.getWriter());
    }

    /**
     * The Atom feed of the issues the streams filters name ("issue-key IS K1 K2", "key IS PROJECT", all must hold) and
     * the user may browse: their creation, the comments the user may see, work logs and changes, newest first.
     */
    private void activity(HttpServletRequest request, HttpServletResponse response, ApplicationUser user) throws IOException {
        Predicate<Issue> filter = issue -> ComponentAccessor.getPermissionManager().hasPermission(Permissions.BROWSE, issue, user);
        String[] streams = request.getParameterValues("streams");
        for (String stream : streams == null ? new String[0] : streams) {
            String[] words = stream.trim().split("\\s+");
            List<String> values = Arrays.asList(words).subList(Math.min(2, words.length), words.length);
            if (words[0].equals("issue-key")) {
                filter = filter.and(issue -> values.contains(issue.getKey()));
            } else if (words[0].equals("key")) {
                filter = filter.and(issue -> values.contains(issue.getProjectObject().getKey()));
            }
        }
        List<Activity> activities = new ArrayList<>();
        ((JiraData) ComponentAccessor.getIssueManager()).issues().stream().filter(filter).forEach(issue -> {
            String about = " " + issue.getKey() + " - " + issue.getSummary();
            activities.add(new Activity(issue, issue.getCreated(), issue.getCreatorId(), "created" + about, issue.getDescription(), "created"));
            ComponentAccessor.getCommentManager().getComments(issue).stream().filter(c -> visible(c, issue, user)).forEach(c ->
                    activities.add(new Activity(issue, c.getCreated(), c.getAuthor(), "commented on" + about, c.getBody(), "comment")));
            ComponentAccessor.getWorklogManager().getByIssue(issue).forEach(w -> activities.add(new Activity(issue, w.getCreated(),
                    w.getAuthor(), "logged " + w.getTimeSpent() / 60 + " minutes on" + about, w.getComment(), "worklog")));
            ComponentAccessor.getChangeHistoryManager().getAllChangeItems(issue).forEach(h -> activities.add(new Activity(issue,
                    h.getCreated(), h.getUserKey(), "changed " + h.getField() + " of" + about,
                    String.join(", ", h.getFroms().values()) + " -> " + String.join(", ", h.getTos().values()), "update")));
        });
        Feed feed = ABDERA.newFeed();
        feed.setId("urn:standin:activity");
        feed.setTitle("Activity Stream");
        feed.setUpdated(new Date());
        activities.stream().sorted(Comparator.comparing(Activity::date).reversed())
                .limit(Long.parseLong(StringUtils.defaultIfEmpty(request.getParameter("maxResults"), "10"))).forEach(activity -> {
                    ApplicationUser author = ComponentAccessor.getUserManager().getUserByKey(activity.username());
                    Entry entry = feed.addEntry();
                    entry.setId("urn:standin:activity:" + activity.issue().getKey() + ":" + activity.category() + ":" + activity.date().getTime()
                            + ":" + feed.getEntries().size());
                    entry.setTitle(author.getDisplayName() + " " + activity.title());
                    entry.setSummary(activity.issue().getKey() + " - " + activity.issue().getSummary());
                    entry.setContent(StringUtils.defaultString(activity.content()));
                    entry.addAuthor(author.getDisplayName(), author.getEmailAddress(), null);
                    entry.setPublished(activity.date());
                    entry.setUpdated(activity.date());
                    entry.addCategory(activity.category());
                });
        response.setContentType("application/atom+xml;charset=UTF-8");
        feed.writeTo(response.getOutputStream());
    }

    /** The named list of one instance in an issue's development block, empty where it has none. */
    private static JsonArray list(JsonElement instance, String name) {
        JsonElement list = instance.getAsJsonObject().get(name);
        return list == null ? new JsonArray() : list.getAsJsonArray();
    }

    private static boolean visible(Comment comment, Issue issue, ApplicationUser user) {
        return comment.getGroupLevel() != null ? ComponentAccessor.getGroupManager().getGroupNamesForUser(user).contains(comment.getGroupLevel())
                : comment.getRoleLevel() == null || ComponentAccessor.getComponent(ProjectRoleManager.class).getProjectRoles(user, issue.getProjectObject())
                        .stream().anyMatch(role -> role.getId().equals(comment.getRoleLevel().getId()));
    }

    /** Tempo's getWorklog servlet: the issue's work logs from dateFrom to dateTo as XML, for a caller with the API token. */
    private void tempoWorklogs(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!OutsideServers.TEMPO_API_TOKEN.equals(request.getParameter("tempoApiToken"))) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid Tempo API token");
            return;
        }
        Issue issue = ComponentAccessor.getIssueManager().getIssueObject(request.getParameter("issueKey"));
        LocalDate from = LocalDate.parse(StringUtils.defaultIfEmpty(request.getParameter("dateFrom"), "1970-01-01"));
        LocalDate to = request.getParameter("dateTo") == null ? LocalDate.MAX : LocalDate.parse(request.getParameter("dateTo"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<worklogs>\n");
        (issue == null ? List.<Worklog>of() : ComponentAccessor.getWorklogManager().getByIssue(issue)).forEach(w -> {
            LocalDate day = w.getStartDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            if (!day.isBefore(from) && !day.isAfter(to)) {
                String hours = String.valueOf(w.getTimeSpent() / 3600.0);
                xml.append("<worklog><worklog_id>").append(w.getId()).append("</worklog_id><issue_key>").append(issue.getKey())
                        .append("</issue_key><hours>").append(hours).append("</hours><billed_hours>").append(hours)
                        .append("</billed_hours><work_date>").append(day).append("</work_date><username>")
                        .append(StringEscapeUtils.escapeXml(w.getAuthor())).append("</username><work_description>")
                        .append(StringEscapeUtils.escapeXml(StringUtils.defaultString(w.getComment()))).append("</work_description></worklog>\n");
            }
        });
        response.setContentType("application/xml;charset=UTF-8");
        response.getWriter().write(xml.append("</worklogs>\n").toString());
    }
}
