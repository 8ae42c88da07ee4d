package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.jira.component.ComponentAccessor;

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
        System.out.println("Jira stand-in up at " + host.getBaseUrl() + " (jira.home " + host.jiraHome.getAbsolutePath() + "); Ctrl-C stops it");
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
        activeObjects = new H2ActiveObjects(jiraHome);
        ComponentAccessor.register(ActiveObjects.class, activeObjects);
        createTables();
        for (Element component : elements("component")) {
            componentClasses.add(Class.forName(component.getAttribute("class")));
        }
        for (Class<?> type : componentClasses) {
            resolve(type);
            System.out.println("component " + type.getName());
        }
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/jira");
        server.setHandler(context);
        server.start();
    }

    public void stop() throws Exception {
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

    /** Creates a class by its widest constructor, whatever its visibility, as Spring does. */
    Object instantiate(Class<?> type) {
        try {
            Constructor<?> constructor = Arrays.stream(type.getDeclaredConstructors())
                    .max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
            Object[] args = Arrays.stream(constructor.getParameterTypes()).map(this::resolve).toArray();
            if (!Modifier.isPublic(constructor.getModifiers()) || !Modifier.isPublic(type.getModifiers())) {
                constructor.setAccessible(true);
            }
            return constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    private List<Element> elements(String tag) {
        return children(descriptor.getDocumentElement(), tag);
    }

    private static List<Element> children(Element parent, String tag) {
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
