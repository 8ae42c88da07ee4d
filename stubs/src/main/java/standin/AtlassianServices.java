package standin;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bulkedit.BulkOperationManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.plugin.issuelink.IssueLinkRendererModuleDescriptor;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.upm.api.license.PluginLicenseManager;

/**
 * The stand-ins of the plug-in framework's services (SAL, UPM, application links, events, scheduler, plug-in
 * accessor, mail, bulk operations, translations), registered into ComponentAccessor for the stand-in host.
 */
public final class AtlassianServices {

    private static File outbox;

    private AtlassianServices() {
    }

    /**
     * Registers the services; mail sent later is written into jiraHome/outbox. The host then adds plug-ins
     * (PluginAccessor.addPlugin), application links (ApplicationLinkService.addApplicationLink) and, when it says
     * so, the default SMTP server (setDefaultSmtpServer). baseUrl is part of the host's call; these services do not need it.
     */
    public static void register(File jiraHome, String baseUrl) {
        outbox = new File(jiraHome, "outbox");
        ComponentAccessor.register(I18nResolver.class, new I18nResolver());
        ComponentAccessor.register(UserManager.class, new UserManager());
        ComponentAccessor.register(PluginLicenseManager.class, new PluginLicenseManager());
        ComponentAccessor.register(ApplicationLinkService.class, new ApplicationLinkService());
        ComponentAccessor.register(EventPublisher.class, new EventPublisher());
        ComponentAccessor.register(SchedulerService.class, new SchedulerService());
        ComponentAccessor.register(MailQueue.class, new MailQueue());
        ComponentAccessor.register(BulkOperationManager.class, new BulkOperationManager());
        ComponentAccessor.register(TranslationManager.class, new TranslationManager());
        PluginAccessor plugins = new PluginAccessor();
        plugins.addModuleDescriptor(new DefaultIssueLinkRenderer());
        ComponentAccessor.register(PluginAccessor.class, plugins);
    }

    /** Defines the default SMTP server with that sender address, or with null leaves none defined. */
    public static void setDefaultSmtpServer(String defaultFrom) {
        MailFactory.getServerManager().setDefaultSMTPMailServer(defaultFrom == null ? null : new SMTPMailServer(defaultFrom, outbox));
    }

    /** Jira's own renderer of remote issue links of any application: the link's title, linked, and its summary. */
    private static final class DefaultIssueLinkRenderer implements IssueLinkRendererModuleDescriptor {

        @Override
        public boolean handlesApplicationType(String applicationType) {
            return false;
        }

        @Override
        public boolean isDefaultHandler() {
            return true;
        }

        @Override
        public String getInitialHtml(RemoteIssueLink link) {
            return getFinalHtml(link);
        }

        @Override
        public String getFinalHtml(RemoteIssueLink link) {
            return "<a class=\"link-title\" href=\"" + escape(link.getUrl()) + "\">" + escape(link.getTitle())
                    + "</a> <span class=\"link-summary\">" + escape(link.getSummary()) + "</span>";
        }

        private static String escape(String text) {
            return StringEscapeUtils.escapeHtml(StringUtils.defaultString(text));
        }
    }
}
