package standin;

import static org.apache.commons.lang.StringEscapeUtils.escapeHtml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bulkedit.operation.BulkOperation;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.views.util.SearchRequestViewBodyWriterUtil;
import com.atlassian.jira.plugin.issueview.IssueView;
import com.atlassian.jira.plugin.searchrequestview.AbstractSearchRequestView;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.sal.api.message.I18nResolver;

/**
 * Jira's pages around the plug-in's export menus: the bulk-change wizard (the search's issues to tick and the
 * operations plug-ins added; the choice kept in the session's BulkEditBean), search request views
 * ({@code /sr/<module-key>?jqlQuery=}), issue views ({@code /si/<module-key>/<KEY>}) and webwork command aliases.
 * It also installs the data file's Structure plug-in.
 */
final class SearchViews extends HttpServlet {

    static final String WIZARD = "/secure/BulkChooseOperation.jspa";

    private final JiraStandIn host;
    /** command alias path → the action's path with the command */
    private final Map<String, String> commands = new HashMap<>();

    private SearchViews(JiraStandIn host) {
        this.host = host;
    }

    static void install(JiraStandIn host, ServletContextHandler context) throws IOException {
        ComponentAccessor.register(SearchRequestViewBodyWriterUtil.class, new SearchRequestViewBodyWriterUtil() {
        });
        SearchViews views = new SearchViews(host);
        ServletHolder holder = new ServletHolder(views);
        for (String path : List.of("/sr/*", "/si/*", WIZARD)) {
            context.addServlet(holder, path);
        }
        for (Element webwork : host.elements("webwork1")) {
            for (Element group : JiraStandIn.children(webwork, "actions")) {
                for (Element action : JiraStandIn.children(group, "action")) {
                    for (Element command : JiraStandIn.children(action, "command")) {
                        String path = "/secure/" + command.getAttribute("alias") + ".jspa";
                        views.commands.put(path, "/secure/" + action.getAttribute("alias") + "!" + command.getAttribute("name") + ".jspa");
                        context.addServlet(holder, path);
                    }
                }
            }
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String path = request.getServletPath();
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        try {
            if (commands.containsKey(path)) {
                request.getRequestDispatcher(commands.get(path)).forward(request, response);
            } else if (path.equals("/si")) {
                // The first segment is matched against the module's own key attribute, not the
                // plug-in key and module key pair that Jira's /si/ URLs carry; segments after the
                // issue key are ignored.
                String[] keys = request.getPathInfo().split("/");
                Element module = module("issue-view", keys[1]);
                Issue issue = ComponentAccessor.getIssueManager().getIssueObject(keys.length > 2 ? keys[2] : "");
                if (module == null || issue == null || !ComponentAccessor.getPermissionManager().hasPermission(Permissions.BROWSE, issue, user)) {
                    response.sendError(404);
                    return;
                }
                IssueView view = (IssueView) host.instantiate(Class.forName(module.getAttribute("class")));
                view.init(null);
                response.setContentType(module.getAttribute("contentType"));
                view.writeHeaders(issue, null, null);
                response.getWriter().write(Objects.toString(view.getContent(issue, null), ""));
            } else if (path.equals("/sr")) {
                Element module = module("search-request-view", request.getPathInfo().substring(1));
                SearchService.ParseResult parsed = parse(request, user);
                if (module == null || !parsed.isValid()) {
                    response.sendError(module == null ? 404 : 400);
                    return;
                }
                response.setContentType(module.getAttribute("contentType"));
                StringWriter out = new StringWriter();
                ((AbstractSearchRequestView) host.instantiate(Class.forName(module.getAttribute("class"))))
                        .writeSearchResults(new SearchRequest(parsed.getQuery()), null, out);
                if (out.getBuffer().length() > 0) {
                    response.getWriter().write(out.toString());
                }
            } else {
                wizard(request, response, user);
            }
        } catch (ServletException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * GET lists the search's issues to tick and the operations; POST keeps the choice in the session and goes on to
     * the chosen operation's details ({@code <OperationName>Details.jspa}).
     */
    private void wizard(HttpServletRequest request, HttpServletResponse response, ApplicationUser user) throws Exception {
        List<Issue> found = search(request, user);
        if (user == null || found == null) {
            response.sendError(user == null ? 401 : 400);
            return;
        }
        List<String> ticked = Arrays.asList(Objects.requireNonNullElse(request.getParameterValues("issue"), new String[0]));
        BulkEditBean bean = new BulkEditBean(found, found.stream().filter(i -> ticked.contains(i.getKey())).toList());
        I18nResolver i18n = ComponentAccessor.getComponent(I18nResolver.class);
        if ("POST".equals(request.getMethod())) {
            if (!ActionServlet.xsrfToken(request).equals(request.getParameter("atl_token"))) {
                response.sendError(403, "XSRF Security Token Missing");
                return;
            }
            Class<? extends BulkOperation> chosen = ComponentAccessor.getBulkOperationManager().getBulkOperations().get(request.getParameter("operation"));
            BulkOperation operation = chosen == null ? null : (BulkOperation) host.instantiate(chosen);
            if (operation == null || bean.getSelectedIssues().isEmpty() || !operation.canPerform(bean, user)) {
                response.sendError(400, operation == null || bean.getSelectedIssues().isEmpty() ? "choose issues and an operation"
                        : i18n.getText(operation.getCannotPerformMessageKey()));
                return;
            }
            request.getSession().setAttribute(BulkEditBean.class.getName(), bean);
            response.sendRedirect(request.getContextPath() + "/secure/" + operation.getOperationName() + "Details.jspa");
            return;
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><h1>Bulk change</h1><form method=\"post\">")
                .append("<input type=\"hidden\" name=\"atl_token\" value=\"").append(ActionServlet.xsrfToken(request))
                .append("\"><input type=\"hidden\" name=\"jqlQuery\" value=\"").append(escapeHtml(Objects.toString(request.getParameter("jqlQuery"), ""))).append("\">");
        for (Issue issue : found) {
            page.append("<p><label><input type=\"checkbox\" name=\"issue\" value=\"").append(issue.getKey()).append("\" checked> ")
                    .append(issue.getKey()).append(' ').append(escapeHtml(issue.getSummary())).append("</label></p>");
        }
        for (Map.Entry<String, Class<? extends BulkOperation>> entry : ComponentAccessor.getBulkOperationManager().getBulkOperations().entrySet()) {
            BulkOperation operation = (BulkOperation) host.instantiate(entry.getValue());
            page.append("<p><label><input type=\"radio\" name=\"operation\" value=\"").append(escapeHtml(entry.getKey())).append("\"> ")
                    .append(escapeHtml(i18n.getText(operation.getNameKey()))).append("</label> ").append(escapeHtml(i18n.getText(operation.getDescriptionKey()))).append("</p>");
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(page.append("<p><button>Next</button></p></form></body></html>").toString());
    }

    private static SearchService.ParseResult parse(HttpServletRequest request, ApplicationUser user) {
        return ComponentAccessor.getComponent(SearchService.class).parseQuery(user, Objects.toString(request.getParameter("jqlQuery"), ""));
    }

    /** The issues the request's jqlQuery finds for the user, or null when it does not parse. */
    private static List<Issue> search(HttpServletRequest request, ApplicationUser user) throws Exception {
        SearchService.ParseResult parsed = parse(request, user);
        return parsed.isValid() ? ComponentAccessor.getComponent(SearchService.class).search(user, parsed.getQuery(), PagerFilter.getUnlimitedFilter()).getIssues() : null;
    }

    private Element module(String tag, String key) {
        return host.elements(tag).stream().filter(module -> module.getAttribute("key").equals(key)).findFirst().orElse(null);
    }
}
