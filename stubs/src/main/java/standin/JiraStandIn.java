/*
 * Boots a local host for the plug-in. start() parses /atlassian-plugin.xml, loads the data file,
 * registers host services, creates the Active Objects tables and runs their upgrade tasks. It then
 * builds every descriptor component through resolve() and instantiate(), which share the
 * components map, so each class is made once and reused for later constructor parameters. Public
 * components are registered with ComponentAccessor and SAL upgrade tasks run. Jetty then mounts
 * the login filter, servlet filters, servlets, REST packages and *.jspa actions under /jira before
 * the plugin-enabled event and the onStart() calls.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.nio.file.Files;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.servlet.ServletContainer;

/**
 * The start: a stand-in host that plays Jira for the plug-in. It reads the plug-in's descriptor
 * (atlassian-plugin.xml) from the classpath, creates the Active Objects tables and the components by
 * constructor injection, and serves the plug-in's modules with Jetty on 127.0.0.1 under /jira.
 */
public class JiraStandIn {

    private final File jiraHome;
    private final int port;
    private final Map<Class<?>, Object> components = new LinkedHashMap<>();
    private final List<Class<?>> componentClasses = new ArrayList<>();
    private H2ActiveObjects activeObjects;
    private Server server;
    private Document descriptor;

    public JiraStandIn(File jiraHome, int port) {
        this.jiraHome = jiraHome;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        JiraStandIn host = new JiraStandIn(new File(System.getProperty("jira.home", "target/jira-home")),
                Integer.getInteger("jira.port", 2990));
        host.start();
        System.out.println("Jira stand-in up at " + host.getBaseUrl() + " (jira.home " + host.jiraHome.getAbsolutePath() + "), FTP on 127.0.0.1:"
                + OutsideServers.getFtpPort() + "; Ctrl-C stops it");
        host.server.join();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port + "/jira";
    }

    public int getPort() {
        return port;
    }

    /** The component the host created for the given type (a class of the descriptor or an interface it implements). */
    public <T> T getComponent(Class<T> type) {
        return type.cast(resolve(type));
    }

    public void start() throws Exception {
        jiraHome.mkdirs();
        try (InputStream in = JiraStandIn.class.getResourceAsStream("/atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        // the plug-in reads the store's base URL once: point it at the store stand-in before anything loads
        System.setProperty(OutsideServers.STORE_URL_PROPERTY, "http://127.0.0.1:" + port + "/store/JiraXporterStore");
        JiraData.load(new File(JiraStandIn.class.getResource("/data/jira-data.json").toURI()), jiraHome, getBaseUrl());
        AtlassianServices.register(jiraHome, getBaseUrl());
        AtlassianServices.setDefaultSmtpServer(ComponentAccessor.getApplicationProperties().getString("mail.smtp.from"));
        activeObjects = new H2ActiveObjects(jiraHome);
        ComponentAccessor.register(ActiveObjects.class, activeObjects);
        createTables();
        Plugin plugin = new Plugin(descriptor.getDocumentElement().getAttribute("key"),
                descriptor.getElementsByTagName("version").item(0).getTextContent().trim());
        ComponentAccessor.getPluginAccessor().addPlugin(plugin);
        OtherPlugins.addPlugins(ComponentAccessor.getPluginAccessor());
        for (Element component : elements("component")) {
            componentClasses.add(Class.forName(component.getAttribute("class")));
        }
        for (Class<?> type : componentClasses) {
            resolve(type);
            System.out.println("component " + type.getName());
        }
        for (Element component : elements("component")) {
            if ("true".equals(component.getAttribute("public"))) {
                Class<Object> type = (Class<Object>) Class.forName(component.getAttribute("interface"));
                ComponentAccessor.register(type, resolve(type));
            }
        }
        runUpgradeTasks();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/jira");
        context.addFilter(new FilterHolder(new LoginFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element filter : elements("servlet-filter")) {
            FilterHolder holder = new FilterHolder((Filter) instantiate(Class.forName(filter.getAttribute("class"))));
            for (Element pattern : children(filter, "url-pattern")) {
                context.addFilter(holder, pattern.getTextContent().trim(), EnumSet.of(DispatcherType.REQUEST));
            }
        }
        for (Element servlet : elements("servlet")) {
            ServletHolder holder = new ServletHolder((Servlet) instantiate(Class.forName(servlet.getAttribute("class"))));
            for (Element pattern : children(servlet, "url-pattern")) {
                context.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        for (Element rest : elements("rest")) {
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
            config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
            config.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES, new AnonymousFilterFactory());
            // JSON first for a caller who takes any type: a method without @Produces would otherwise answer XML or octets
            config.getProperties().put(ResourceConfig.PROPERTY_CONTAINER_REQUEST_FILTERS, List.of((ContainerRequestFilter) request -> {
                String accept = StringUtils.defaultString(request.getHeaderValue("Accept"), "*/*");
                if (accept.contains("*/*")) {
                    request.getRequestHeaders().putSingle("Accept", "application/json, " + accept);
                }
                return request;
            }));
            for (Element pkg : children(rest, "package")) {
                for (Class<?> resource : classesOf(pkg.getTextContent().trim())) {
                    if (resource.isAnnotationPresent(Path.class)) {
                        config.getSingletons().add(instantiate(resource));
                    }
                }
            }
            context.addServlet(new ServletHolder(new ServletContainer(config)),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        Map<String, Map.Entry<Class<?>, Map<String, String>>> actions = new LinkedHashMap<>();
        for (Element webwork : elements("webwork1")) {
            for (Element group : children(webwork, "actions")) {
                for (Element action : children(group, "action")) {
                    Map<String, String> views = new LinkedHashMap<>();
                    children(action, "view").forEach(view -> views.put(view.getAttribute("name"), view.getTextContent().trim()));
                    actions.put(action.getAttribute("alias"), Map.entry(Class.forName(action.getAttribute("name")), views));
                }
            }
        }
        context.addServlet(new ServletHolder(new ActionServlet(actions, this::instantiate)), "*.jspa");
        IssuePages.install(this, context);
        WorkflowScreens.install(this, context);
        SearchViews.install(this, context);
        ContextHandlerCollection contexts = new ContextHandlerCollection(context);
        OutsideServers.install(context, contexts, jiraHome);
        server.setHandler(contexts);
        server.start();
        ComponentAccessor.getComponent(EventPublisher.class).publish(new PluginEnabledEvent(plugin));
        for (Object component : components.values()) {
            if (component instanceof LifecycleAware lifecycle) {
                lifecycle.onStart();
            }
        }
    }

    /** Runs the SAL upgrade tasks above the build number done before, in build-number order, each once. */
    private void runUpgradeTasks() throws Exception {
        // The SAL build number already done is kept here in a file under jira.home, not in plug-in
        // settings as a real SAL host keeps it, so deleting data/upgrade-build makes every task
        // run again.
        File done = new File(jiraHome, "data/upgrade-build");
        int build = done.exists() ? Integer.parseInt(Files.readString(done.toPath()).trim()) : 0;
        List<PluginUpgradeTask> tasks = new ArrayList<>();
        components.values().stream().filter(PluginUpgradeTask.class::isInstance).forEach(task -> tasks.add((PluginUpgradeTask) task));
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        for (PluginUpgradeTask task : tasks) {
            if (task.getBuildNumber() > build) {
                task.doUpgrade();
                build = task.getBuildNumber();
                Files.writeString(done.toPath(), String.valueOf(build));
            }
        }
    }

    public void stop() throws Exception {
        for (Object component : components.values()) {
            if (component instanceof LifecycleAware lifecycle) {
                lifecycle.onStop();
            }
        }
        if (server != null) {
            server.stop();
        }
        if (activeObjects != null) {
            activeObjects.close();
        }
    }

    private void createTables() throws Exception {
        List<Class<? extends net.java.ao.RawEntity<?>>> entities = new ArrayList<>();
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (Element ao : elements("ao")) {
            for (Element entity : children(ao, "entity")) {
                entities.add((Class<? extends net.java.ao.RawEntity<?>>) Class.forName(entity.getTextContent().trim()));
            }
            for (Element task : children(ao, "upgradeTask")) {
                tasks.add((ActiveObjectsUpgradeTask) instantiate(Class.forName(task.getTextContent().trim())));
            }
        }
        activeObjects.upgrade(tasks);
        activeObjects.migrate(entities.toArray(new Class[0]));
    }

    /** Finds or creates what a constructor parameter of the given type needs. */
    private Object resolve(Class<?> type) {
        for (Map.Entry<Class<?>, Object> created : components.entrySet()) {
            if (type.isAssignableFrom(created.getKey())) {
                return created.getValue();
            }
        }
        for (Class<?> candidate : componentClasses) {
            if (type.isAssignableFrom(candidate)) {
                Object component = instantiate(candidate);
                components.put(candidate, component);
                return component;
            }
        }
        Object host = ComponentAccessor.getComponent(type);
        if (host == null) {
            throw new IllegalStateException("no component or host service for " + type.getName());
        }
        return host;
    }

    /**
     * Creates a class as Spring does: its only constructor, else the no-argument one, else the widest,
     * whatever its visibility; then calls afterPropertiesSet() on an InitializingBean.
     */
    Object instantiate(Class<?> type) {
        try {
            Constructor<?>[] constructors = type.getDeclaredConstructors();
            Constructor<?> constructor = Arrays.stream(constructors).filter(c -> constructors.length > 1 && c.getParameterCount() == 0)
                    .findFirst().orElseGet(() -> Arrays.stream(constructors).max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow());
            Object[] args = Arrays.stream(constructor.getParameterTypes()).map(this::resolve).toArray();
            if (!Modifier.isPublic(constructor.getModifiers()) || !Modifier.isPublic(type.getModifiers())) {
                constructor.setAccessible(true);
            }
            Object created = constructor.newInstance(args);
            if (created instanceof InitializingBean bean) {
                bean.afterPropertiesSet();
            }
            if (created instanceof BundleContextAware aware) {
                aware.setBundleContext(OtherPlugins.bundleContext());
            }
            return created;
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    /** The classes of a package that lies in classpath folders. */
    private static List<Class<?>> classesOf(String pkg) throws Exception {
        List<Class<?>> found = new ArrayList<>();
        for (URL url : Collections.list(JiraStandIn.class.getClassLoader().getResources(pkg.replace('.', '/')))) {
            for (String name : new File(url.toURI()).list()) {
                if (name.endsWith(".class") && !name.contains("$")) {
                    found.add(Class.forName(pkg + "." + name.substring(0, name.length() - 6)));
                }
            }
        }
        return found;
    }

    /**
     * Signs in by the session, by HTTP Basic or by os_username/os_password, against the data file's users; the login
     * page {@code /login.jsp} asks for them and then goes on to its {@code os_destination}.
     */
    private static final class LoginFilter implements Filter {

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            ApplicationUser user = (ApplicationUser) request.getSession().getAttribute("standin.user");
            String username = request.getParameter("os_username");
            String password = request.getParameter("os_password");
            String header = request.getHeader("Authorization");
            if (header != null && header.startsWith("Basic ")) {
                String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                username = pair[0];
                password = pair.length > 1 ? pair[1] : "";
            }
            if (username != null) {
                user = JiraData.authenticate(username, password);
                request.getSession().setAttribute("standin.user", user);
            }
            if (request.getRequestURI().equals(request.getContextPath() + "/login.jsp")) {
                String destination = StringUtils.defaultIfEmpty(request.getParameter("os_destination"), "/secure/admin");
                if (user != null) {
                    ((HttpServletResponse) res).sendRedirect(request.getContextPath() + destination);
                } else {
                    res.setContentType("text/html;charset=UTF-8");
                    res.getWriter().write("<form method=\"post\"><input name=\"os_username\"><input type=\"password\" name=\"os_password\">"
                            + "<input type=\"hidden\" name=\"os_destination\" value=\"" + StringEscapeUtils.escapeHtml(destination)
                            + "\"><input type=\"submit\" value=\"Log in\"></form>");
                }
                return;
            }
            JiraAuthenticationContext authentication = ComponentAccessor.getJiraAuthenticationContext();
            authentication.setLoggedInUser(user);
            try {
                chain.doFilter(req, res);
            } finally {
                authentication.setLoggedInUser(null);
            }
        }

        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void destroy() {
        }
    }

    /** REST resources need a signed-in user unless they or their class are @AnonymousAllowed, as in Jira. */
    private static final class AnonymousFilterFactory implements ResourceFilterFactory {

        @Override
        public List<ResourceFilter> create(AbstractMethod method) {
            if (method.isAnnotationPresent(AnonymousAllowed.class) || method.getResource().isAnnotationPresent(AnonymousAllowed.class)) {
                return null;
            }
            ContainerRequestFilter signedIn = request -> {
                if (ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() == null) {
                    throw new WebApplicationException(Response.Status.UNAUTHORIZED);
                }
                return request;
            };
            return List.of(new ResourceFilter() {
                @Override
                public ContainerRequestFilter getRequestFilter() {
                    return signedIn;
                }

                @Override
                public ContainerResponseFilter getResponseFilter() {
                    return null;
                }
            });
        }
    }

    /** The descriptor's top-level modules of that kind. */
    List<Element> elements(String tag) {
        return children(descriptor.getDocumentElement(), tag);
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element element && element.getTagName().equals(tag)) {
                found.add(element);
            }
        }
        return found;
    }
}
