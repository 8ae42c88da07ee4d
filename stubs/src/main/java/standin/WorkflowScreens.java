/*
 * Serves a few of Jira's workflow admin pages and the issue transition dispatcher for the data
 * file's transitions. Jira saves post functions in the workflow descriptor; here the added
 * functions live only in a map keyed by transition id and are gone when the server restarts.
 */
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.FunctionDescriptor;

/**
 * Stands in for Jira's workflow screens for the plug-in's {@code <workflow-function>} modules: a transition of the data
 * file's workflow with the functions added to it (admin/workflows/ViewWorkflowTransition.jspa), adding one through its
 * factory's input view (admin/workflows/AddWorkflowTransitionFunctionParams.jspa; the arguments are kept in memory), editing
 * the count-th through its edit view (EditWorkflowTransitionPostFunctionParams.jspa) and deleting it
 * (DeleteWorkflowTransitionPostFunction.jspa), and a transition on an issue that runs them
 * (WorkflowUIDispatcher.jspa?id=issueId&amp;action=transitionId).
 */
final class WorkflowScreens extends HttpServlet {

    private final JiraStandIn host;
    /** Transition id → the functions added to it, in order. */
    private final Map<String, List<FunctionDescriptor>> functions = new ConcurrentHashMap<>();

    private WorkflowScreens(JiraStandIn host) {
        this.host = host;
    }

    static void install(JiraStandIn host, ServletContextHandler context) {
        ServletHolder screens = new ServletHolder(new WorkflowScreens(host));
        context.addServlet(screens, "/secure/admin/workflows/*");
        context.addServlet(screens, "/secure/WorkflowUIDispatcher.jspa");
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        String page = request.getRequestURI().substring(request.getRequestURI().lastIndexOf('/') + 1);
        String transition = request.getParameter(page.startsWith("WorkflowUIDispatcher") ? "action" : "workflowTransition");
        String name = transition == null ? null : JiraData.transitions().get(transition);
        List<FunctionDescriptor> added = name == null ? List.of() : functions.getOrDefault(transition, List.of());
        int count = NumberUtils.toInt(request.getParameter("count"));
        FunctionDescriptor function = count > 0 && count <= added.size() ? added.get(count - 1) : null;
        Element module = module(request.getParameter("pluginModuleKey"));
        boolean admin = ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, user);
        response.setContentType("text/html;charset=UTF-8");
        try {
            if (page.startsWith("WorkflowUIDispatcher") && user != null && name != null) {
                dispatch(request.getParameter("id"), transition, response);
            } else if (!admin) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Jira administrators only");
            } else if (page.equals("ViewWorkflowTransition.jspa")) {
                view(transition, name, request, response);
            } else if (page.startsWith("AddWorkflowTransitionFunctionParams") && name != null && module != null) {
                parameters(module, null, transition, name, request, response);
            } else if (page.startsWith("EditWorkflowTransitionPostFunctionParams") && function != null) {
                parameters(module(function.getArgs().get("module.key")), function, transition, name, request, response);
            } else if (page.equals("DeleteWorkflowTransitionPostFunction.jspa") && function != null && request.getMethod().equals("POST")) {
                added.remove(function);
                response.sendRedirect("ViewWorkflowTransition.jspa?workflowTransition=" + transition);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (ReflectiveOperationException | WorkflowException e) {
            throw new IOException(e);
        }
    }

    /**
     * The transition's functions with their views, edit links and delete buttons, and links to add each kind, or with no
     * transition the list of transitions.
     */
    private void view(String transition, String name, HttpServletRequest request, HttpServletResponse response) throws IOException,
            ReflectiveOperationException {
        StringBuilder page = new StringBuilder("<html><body>");
        if (name == null) {
            page.append("<h1>Transitions</h1>");
            JiraData.transitions().forEach((id, t) -> page.append("<p><a href=\"ViewWorkflowTransition.jspa?workflowTransition=").append(id)
                    .append("\">").append(escape(t)).append("</a></p>"));
        } else {
            page.append("<h1>").append(escape(name)).append(": post functions</h1><ol>");
            int count = 0;
            for (FunctionDescriptor function : functions.getOrDefault(transition, List.of())) {
                Element module = module(function.getArgs().get("module.key"));
                String at = "?workflowTransition=" + transition + "&amp;count=" + ++count;
                page.append("<li>").append(ActionServlet.merge(resource(module, "view"), factory(module).getVelocityParams("view", function), request))
                        .append(" <a href=\"EditWorkflowTransitionPostFunctionParams!default.jspa").append(at).append("\">Edit</a>")
                        .append("<form method=\"post\" action=\"DeleteWorkflowTransitionPostFunction.jspa").append(at)
                        .append("\"><input type=\"submit\" value=\"Delete\"></form></li>");
            }
            page.append("</ol>");
            for (Element module : host.elements("workflow-function")) {
                page.append("<p><a href=\"AddWorkflowTransitionFunctionParams!default.jspa?workflowTransition=").append(transition)
                        .append("&amp;pluginModuleKey=").append(module.getAttribute("key")).append("\">Add ")
                        .append(escape(module.getAttribute("name"))).append("</a></p>");
            }
        }
        response.getWriter().write(page.append("</body></html>").toString());
    }

    /**
     * GET: the factory's input view in a form, or its edit view of the function; POST: the factory's descriptor parameters
     * added to the transition, or put into the function's arguments.
     */
    private void parameters(Element module, FunctionDescriptor edited, String transition, String name, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ReflectiveOperationException {
        WorkflowPluginFactory factory = factory(module);
        String view = edited == null ? "input-parameters" : "edit-parameters";
        if (request.getMethod().equals("POST")) {
            FunctionDescriptor function = edited == null ? new FunctionDescriptor() : edited;
            function.setType("class");
            function.getArgs().putAll(factory.getDescriptorParams(new HashMap<>(request.getParameterMap())));
            function.getArgs().put("class.name", JiraStandIn.children(module, "function-class").get(0).getTextContent().trim());
            function.getArgs().put("module.key", module.getAttribute("key"));
            if (edited == null) {
                functions.computeIfAbsent(transition, t -> new CopyOnWriteArrayList<>()).add(function);
            }
            response.sendRedirect("ViewWorkflowTransition.jspa?workflowTransition=" + transition);
            return;
        }
        response.getWriter().write("<html><body><h1>" + escape(name) + (edited == null ? ": add " : ": edit ")
                + escape(module.getAttribute("name")) + "</h1><form method=\"post\" action=\""
                + escape(request.getRequestURI().replace("!default", "") + "?" + request.getQueryString()) + "\">"
                + ActionServlet.merge(resource(module, view), factory.getVelocityParams(view, edited), request)
                + "<input type=\"submit\" value=\"" + (edited == null ? "Add" : "Update") + "\"></form></body></html>");
    }

    /** Runs the transition on the issue, then the functions added to it with Jira's transient variables. */
    private void dispatch(String issueId, String transition, HttpServletResponse response) throws IOException,
            ReflectiveOperationException, WorkflowException {
        MutableIssue issue = issueId == null ? null : ComponentAccessor.getIssueManager().getIssueObject(Long.valueOf(issueId));
        if (issue == null || !JiraData.transition(issue, transition)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No such issue, or the transition does not start at its status");
            return;
        }
        // Only the issue goes into the transient variables, and the property set passed to execute
        // is null. Jira also passes the workflow context, entry, store and more, so a function
        // that reads those gets null here.
        Map<String, Object> transientVars = new HashMap<>();
        transientVars.put("issue", issue);
        List<FunctionDescriptor> run = functions.getOrDefault(transition, List.of());
        for (FunctionDescriptor function : run) {
            ((FunctionProvider) host.instantiate(Class.forName((String) function.getArgs().get("class.name"))))
                    .execute(transientVars, function.getArgs(), null);
        }
        // Jira sends the user back to the issue after a transition, but this writes a one-line
        // page naming the new status and how many functions ran.
        response.getWriter().write("<html><body><p>" + issue.getKey() + " is now " + escape(issue.getStatus().getName()) + "; "
                + run.size() + " post functions ran.</p></body></html>");
    }

    private Element module(Object key) {
        return host.elements("workflow-function").stream().filter(m -> m.getAttribute("key").equals(key)).findFirst().orElse(null);
    }

    private WorkflowPluginFactory factory(Element module) throws ReflectiveOperationException {
        return (WorkflowPluginFactory) host.instantiate(Class.forName(module.getAttribute("class")));
    }

    private static String resource(Element module, String name) {
        return JiraStandIn.children(module, "resource").stream().filter(r -> r.getAttribute("name").equals(name)).findFirst()
                .orElseThrow().getAttribute("location");
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }
}
