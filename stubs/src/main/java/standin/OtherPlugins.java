package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.springframework.context.support.StaticApplicationContext;

import com.almworks.jira.structure.api.StructureComponents;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.riadalabs.jira.plugins.insight.InsightStandIn;
import com.riadalabs.jira.plugins.insight.common.exception.InsightException;
import com.riadalabs.jira.plugins.insight.services.model.ObjectBean;
import com.soldara.raven.XrayStandIn;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.service.TestStepService;

/**
 * Stand-in for the other plug-ins as Jira holds them: the data file's "plugins" (key to version) in the plug-in
 * accessor and as OSGi bundles, its "xray", "insight" and "structure" stand-ins in ComponentAccessor, and as OSGi
 * services Xray's TestStepService and Jira Software's Spring context with its sprint manager ("sprints").
 */
final class OtherPlugins implements OsgiContainerManager {

    private static OtherPlugins installed;

    private final Map<String, String> versions = new LinkedHashMap<>();
    private final Map<ServiceReference<?>, Object> services = new LinkedHashMap<>();
    /** One context for all bundles: each sees every service, as in OSGi. */
    private final BundleContext context = proxy(BundleContext.class, (self, method, args) -> switch (method.getName()) {
        // The filter string in the second argument is ignored, unlike OSGi, which returns only the
        // references that match it; when nothing matches, this gives an empty array where OSGi
        // gives null.
        case "getServiceReferences", "getAllServiceReferences" -> services.keySet().stream()
                .filter(ref -> args[0] == null || args[0].equals(((String[]) ref.getProperty("objectClass"))[0]))
                .toArray(ServiceReference[]::new);
        case "getService" -> services.get(args[0]);
        case "createFilter" -> FrameworkUtil.createFilter((String) args[0]);
        default -> null;
    });

    /** Reads the blocks of the data file and registers the stand-ins of the plug-ins there. */
    static void install(JsonObject data) {
        installed = new OtherPlugins();
        data.getAsJsonObject("plugins").entrySet().forEach(e -> installed.versions.put(e.getKey(), e.getValue().getAsString()));
        ComponentAccessor.register(OsgiContainerManager.class, installed);
        if (data.has("xray")) {
            XrayStandIn xray = XrayStandIn.load(data.get("xray"));
            ComponentAccessor.register(XrayStandIn.class, xray);
            installed.service(TestStepService.class.getName(), xray, null);
        }
        if (data.has("insight")) {
            ComponentAccessor.register(InsightStandIn.class, InsightStandIn.load(data.get("insight")));
        }
        if (data.has("structure")) {
            ComponentAccessor.register(StructureComponents.class, StructureComponents.load(data.get("structure")));
        }
        if (data.has("sprints")) {
            List<Sprint> sprints = new ArrayList<>();
            data.getAsJsonArray("sprints").forEach(name -> sprints.add(new Sprint(name.getAsString())));
            StaticApplicationContext jiraSoftware = new StaticApplicationContext();
            jiraSoftware.getBeanFactory().registerSingleton("sprintManagerImpl", new Object() {
                /** Jira Software's sprint manager: all sprints (reached by reflection). */
                ServiceOutcome<Collection<Sprint>> getAllSprints() {
                    return () -> sprints;
                }
            });
            jiraSoftware.refresh();
            installed.service("org.springframework.context.ApplicationContext", jiraSoftware, "com.pyxis.greenhopper.jira");
        }
    }

    /** Installs the data file's plug-ins in the plug-in accessor. */
    static void addPlugins(PluginAccessor accessor) {
        installed.versions.forEach((key, version) -> accessor.addPlugin(new Plugin(key, version)));
    }

    /** The OSGi bundle context handed to the plug-in's BundleContextAware components. */
    static BundleContext bundleContext() {
        return installed.context;
    }

    /**
     * A plug-in's custom field value of the data file as that plug-in holds it (Insight object ids as ObjectBeans,
     * sprint names as Sprints, an Xray status object as ExecStatusBarBean), else null.
     */
    static Object value(String type, JsonElement json) {
        List<Object> values = new ArrayList<>();
        if (type.startsWith("com.riadalabs.")) {
            for (JsonElement id : json.getAsJsonArray()) {
                try {
                    values.add(ComponentAccessor.getOSGiComponentInstanceOfType(InsightStandIn.class).loadObjectBean(id.getAsInt()));
                } catch (InsightException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return values;
        }
        if (type.endsWith(":gh-sprint")) {
            json.getAsJsonArray().forEach(name -> values.add(new Sprint(name.getAsString())));
            return values;
        }
        return type.startsWith("com.soldara.plugins.xray:") && json.isJsonObject() ? new Gson().fromJson(json, ExecStatusBarBean.class) : null;
    }

    @Override
    public Bundle[] getBundles() {
        // Each bundle answers only getSymbolicName and getBundleContext, so the version kept for
        // its key is not given as the bundle's version, as an OSGi bundle gives its own.
        return versions.keySet().stream().map(key -> proxy(Bundle.class, (self, method, args) -> switch (method.getName()) {
            case "getSymbolicName" -> key;
            case "getBundleContext" -> context;
            default -> null;
        })).toArray(Bundle[]::new);
    }

    /** Registers an OSGi service under a class name, with a Spring context's name when it is one. */
    private void service(String className, Object service, String springContextName) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("objectClass", new String[] {className});
        properties.put("org.springframework.context.service.name", springContextName);
        // The reference carries only objectClass and the Spring context name, which may be null,
        // whereas an OSGi framework also sets service.id and other properties on every
        // registration.
        services.put(proxy(ServiceReference.class, (self, method, args) -> switch (method.getName()) {
            case "getProperty" -> properties.get(args[0]);
            case "getPropertyKeys" -> properties.keySet().toArray(new String[0]);
            default -> null;
        }), service);
    }

    /** An OSGi interface answering by the handler; equal only to itself; false or null where the handler has no answer. */
    private static <T> T proxy(Class<T> type, InvocationHandler answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getName().equals("equals") || method.getName().equals("hashCode")) {
                return method.getName().equals("equals") ? self == args[0] : System.identityHashCode(self);
            }
            Object answer = answers.invoke(self, method, args);
            return answer == null && method.getReturnType() == boolean.class ? Boolean.FALSE : answer;
        }));
    }
}
