/*
 * Serves two HTML pages from the plug-in descriptor. The issue view, at /browse/KEY, needs BROWSE
 * permission and answers 404 otherwise; it renders each web-panel whose conditions pass through
 * that panel's first resource, then lists every web-item outside admin_plugins_menu. The admin
 * page, at /secure/admin, needs ADMINISTER and answers 403 otherwise; it lists only the
 * admin_plugins_menu web-items.
 */
package standin;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jsoup.nodes.Entities;
import org.w3c.dom.Element;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.message.I18nResolver;

/**
 * Jira's issue page {@code /browse/<KEY>} (the issue with the descriptor's web-panels and web-items whose conditions pass)
 * and the administration's add-ons menu {@code /secure/admin} (the web-items of the admin_plugins_menu sections).
 */
class IssuePages extends HttpServlet {

    private final JiraStandIn host;

    private IssuePages(JiraStandIn host) {
        this.host = host;
    }

    static void install(JiraStandIn host, ServletContextHandler context) {
        ServletHolder pages = new ServletHolder(new IssuePages(host));
        context.addServlet(pages, "/browse/*");
        context.addServlet(pages, "/secure/admin");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        boolean admin = request.getPathInfo() == null;
        Issue issue = admin ? null : ComponentAccessor.getIssueManager().getIssueObject(request.getPathInfo().substring(1));
        if (admin ? !ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, user)
                : issue == null || !ComponentAccessor.getPermissionManager().hasPermission(Permissions.BROWSE, issue, user)) {
            response.sendError(admin ? 403 : 404);
            return;
        }
        Map<String, Object> context = new HashMap<>();
        context.put("user", user);
        context.put("helper", new JiraHelper(context));
        I18nResolver i18n = ComponentAccessor.getComponent(I18nResolver.class);
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.print("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + (admin ? "Administration" : issue.getKey())
                + "</title></head><body style=\"font-family:sans-serif;margin:1em 2em\">\n");
        if (!admin) {
            context.put("issue", issue);
            context.put("project", issue.getProjectObject());
            out.print("<h1>" + issue.getKey() + " " + Entities.escape(issue.getSummary()) + "</h1>\n<p>" + issue.getProjectObject().getName()
                    + " | " + issue.getIssueType().getName() + " | " + issue.getStatus().getName() + " | " + issue.getPriority().getName()
                    + " | reporter " + issue.getReporter().getDisplayName() + "</p>\n");
            for (Element panel : host.elements("web-panel")) {
                if (shows(panel, context)) {
                    Map<String, Object> values = new HashMap<>(context);
                    for (Element provider : JiraStandIn.children(panel, "context-provider")) {
                        ContextProvider created = create(provider);
                        created.init(Map.of());
                        values.putAll(created.getContextMap(context));
                    }
                    out.print("<h2>" + label(panel, i18n) + "</h2>\n");
                    ActionServlet.render(JiraStandIn.children(panel, "resource").get(0).getAttribute("location"), values, request, response);
                }
            }
        }
        String projectKey = admin ? "" : URLEncoder.encode(issue.getProjectObject().getKey(), StandardCharsets.UTF_8);
        out.print("<ul>\n");
        for (Element item : host.elements("web-item")) {
            if (item.getAttribute("section").startsWith("admin_plugins_menu") == admin && shows(item, context)) {
                String link = JiraStandIn.children(item, "link").get(0).getTextContent().trim().replace("$projectKeyEncoded", projectKey);
                out.print("<li><a href=\"" + request.getContextPath() + link + "\">" + label(item, i18n) + "</a></li>\n");
            }
        }
        out.print("</ul>\n</body></html>\n");
    }

    /** Whether each of the module's conditions, created by the host and given no parameters, lets it show. */
    private boolean shows(Element module, Map<String, Object> context) {
        for (Element condition : JiraStandIn.children(module, "condition")) {
            Condition created = create(condition);
            // Conditions and context providers are always initialised with an empty map, whereas
            // Jira passes the module's param elements, so a condition that reads its parameters
            // sees none here.
            created.init(Map.of());
            if (!created.shouldDisplay(context)) {
                return false;
            }
        }
        return true;
    }

    private static String label(Element module, I18nResolver i18n) {
        return i18n.getText(JiraStandIn.children(module, "label").get(0).getAttribute("key"));
    }

    /** The module's class, created by the host with constructor injection. */
    @SuppressWarnings("unchecked")
    private <T> T create(Element module) {
        try {
            return (T) host.instantiate(Class.forName(module.getAttribute("class")));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
