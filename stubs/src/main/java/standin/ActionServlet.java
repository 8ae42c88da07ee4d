package standin;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import webwork.action.Action;
import webwork.action.ActionContext;
import webwork.action.ActionSupport;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.sal.api.message.I18nResolver;

/**
 * Jira's webwork dispatcher for the plug-in's {@code <webwork1>} actions: {@code /secure/<alias>.jspa} and
 * {@code <alias>!<command>.jspa}, the whole path being the servlet path as in Jira; request parameters set through
 * setters, the result rendered with the action's Velocity {@code <view>}.
 */
public class ActionServlet extends HttpServlet {

    private static final VelocityEngine VELOCITY = new VelocityEngine();

    static {
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        VELOCITY.init(properties);
    }

    /** alias → the action's class and its views by result name. */
    private final Map<String, Map.Entry<Class<?>, Map<String, String>>> actions;
    private final Function<Class<?>, Object> factory;

    public ActionServlet(Map<String, Map.Entry<Class<?>, Map<String, String>>> actions, Function<Class<?>, Object> factory) {
        this.actions = actions;
        this.factory = factory;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getServletPath().substring(request.getServletPath().lastIndexOf('/') + 1).replace(".jspa", "");
        String alias = name.contains("!") ? name.substring(0, name.indexOf('!')) : name;
        String command = name.contains("!") ? name.substring(name.indexOf('!') + 1) : null;
        Map.Entry<Class<?>, Map<String, String>> action = actions.get(alias);
        if (action == null) {
            response.sendError(404, "no action " + alias);
            return;
        }
        ActionContext.setRequest(request);
        ActionContext.setResponse(response);
        ActionContext.setParameters(request.getParameterMap());
        try {
            Object instance = factory.apply(action.getKey());
            setParameters(instance, request);
            Method method = instance.getClass().getMethod(command == null ? "execute" : "do" + Character.toUpperCase(command.charAt(0)) + command.substring(1));
            Method target = method;
            for (Class<?> type = instance.getClass(); command == null && target == method; type = type.getSuperclass()) {
                target = Arrays.stream(type.getDeclaredMethods()).filter(m -> m.getName().equals("doExecute")).findFirst().orElse(method);
            }
            if (target.isAnnotationPresent(RequiresXsrfCheck.class) && !xsrfToken(request).equals(request.getParameter("atl_token"))) {
                response.sendError(403, "XSRF Security Token Missing");
                return;
            }
            if (command != null && instance instanceof ActionSupport support) {
                support.setCommand(command);
            }
            String result = command == null ? ((Action) instance).execute() : (String) method.invoke(instance);
            if (Action.NONE.equals(result) || response.isCommitted()) {
                return;
            }
            String view = action.getValue().get(result);
            if (view == null) {
                response.sendError(500, "no view for result " + result + " of " + alias);
                return;
            }
            Map<String, Object> context = new HashMap<>();
            context.put("action", instance);
            render(view, context, request, response);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            ActionContext.setRequest(null);
            ActionContext.setResponse(null);
        }
    }

    /** Renders a Velocity view with the host's objects beside the given ones: req, i18n, baseurl, atl_token. */
    static void render(String view, Map<String, Object> values, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(merge(view, values, request));
    }

    /** The Velocity view rendered with the host's objects beside the given ones. */
    static String merge(String view, Map<String, ?> values, HttpServletRequest request) {
        VelocityContext context = new VelocityContext(new HashMap<>(values));
        context.put("req", request);
        context.put("i18n", ComponentAccessor.getComponent(I18nResolver.class));
        context.put("baseurl", request.getContextPath());
        context.put("atl_token", xsrfToken(request));
        StringWriter out = new StringWriter();
        VELOCITY.mergeTemplate(view.startsWith("/") ? view.substring(1) : view, "UTF-8", context, out);
        return out.toString();
    }

    /**
     * The token here is a random UUID kept in the HTTP session, while Jira issues its XSRF token
     * in the atlassian.xsrf.token cookie.
     */
    static String xsrfToken(HttpServletRequest request) {
        Object token = request.getSession().getAttribute("atl_token");
        if (token == null) {
            token = UUID.randomUUID().toString();
            request.getSession().setAttribute("atl_token", token);
        }
        return (String) token;
    }

    private static void setParameters(Object action, HttpServletRequest request) throws Exception {
        for (PropertyDescriptor property : Introspector.getBeanInfo(action.getClass()).getPropertyDescriptors()) {
            String[] values = request.getParameterValues(property.getName());
            Method setter = property.getWriteMethod();
            if (values == null || setter == null) {
                continue;
            }
            Class<?> type = setter.getParameterTypes()[0];
            Object value = type == String[].class ? values
                    : type == Integer.class || type == int.class ? Integer.valueOf(values[0])
                    : type == Long.class || type == long.class ? Long.valueOf(values[0])
                    : type == Boolean.class || type == boolean.class ? Boolean.valueOf(values[0])
                    : type == String.class ? values[0] : null;
            if (value != null) {
                setter.invoke(action, value);
            }
        }
    }
}
