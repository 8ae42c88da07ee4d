package standin;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.servlet.Servlet;

import org.apache.commons.lang.StringUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;
import com.atlassian.jira.component.ComponentAccessor;

/**
 * Stands in for the servers outside Jira that the plug-in calls: Jira's own REST called back on jira.baseurl
 * (JiraRestServlet), the template store (StoreServlet, context /store), Confluence (ConfluenceServlet, context
 * /confluence, reached through an application link) and an FTP server (Apache MINA FtpServer).
 */
public final class OutsideServers {

    /** The system property the plug-in reads for the template store's base URL. */
    public static final String STORE_URL_PROPERTY = "xporter.store.url";
    /** The credentials the stand-in servers take. */
    public static final String FTP_USER = "ftpuser";
    public static final String FTP_PASSWORD = "ftppass";
    public static final String CONFLUENCE_USER = "confluence";
    public static final String CONFLUENCE_PASSWORD = "confluence";
    public static final String TEMPO_API_TOKEN = "tempo-token";

    private static volatile int ftpPort;

    private OutsideServers() {
    }

    /** The port the FTP server listens on (127.0.0.1), once install has run. */
    public static int getFtpPort() {
        return ftpPort;
    }

    /**
     * Adds the callback REST to the Jira context and the store and Confluence contexts, links Confluence and starts
     * the FTP server, which stops with the handlers.
     */
    public static void install(ServletContextHandler jira, ContextHandlerCollection contexts, File jiraHome) throws Exception {
        String root = StringUtils.removeEnd(ComponentAccessor.getApplicationProperties().getString("jira.baseurl"), jira.getContextPath());
        ServletHolder rest = new ServletHolder(new JiraRestServlet());
        for (String path : new String[] {"/activity", "/rest/dev-status/1.0/issue/*", "/rest/servicedeskapi/request/*",
                "/plugins/servlet/tempo-getWorklog/*"}) {
            jira.addServlet(rest, path);
        }
        jira.addServlet(new ServletHolder(new QrCodeServlet()), "/qrcode");
        String store = System.getProperty(STORE_URL_PROPERTY);
        contexts.addHandler(context("/store", new StoreServlet(store), "/JiraXporterStore/*"));
        contexts.addHandler(context("/confluence", new ConfluenceServlet(new File(jiraHome, "confluence")), "/rest/api/*"));
        ComponentAccessor.getComponent(ApplicationLinkService.class).addApplicationLink(new ApplicationLink(
                new ApplicationId(UUID.nameUUIDFromBytes("confluence".getBytes(StandardCharsets.UTF_8)).toString()), "Confluence",
                URI.create(root + "/confluence"), ConfluenceApplicationType.class));
        FtpServer ftp = ftpServer(new File(jiraHome, "ftp"));
        contexts.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
            @Override
            public void lifeCycleStopped(LifeCycle event) {
                ftp.stop();
            }
        });
    }

    private static ServletContextHandler context(String path, Servlet servlet, String mapping) {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(path);
        context.addServlet(new ServletHolder(servlet), mapping);
        return context;
    }

    /** Starts an FTP server on 127.0.0.1 and a free port, with one user who may write under home. */
    private static FtpServer ftpServer(File home) throws FtpException {
        home.mkdirs();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(List.of(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        ftpPort = factory.getListener("default").getPort();
        return server;
    }
}
