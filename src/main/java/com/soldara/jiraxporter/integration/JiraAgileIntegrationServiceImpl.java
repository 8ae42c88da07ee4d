/*
 * Finds a sprint manager bean inside another plugin's Spring context at runtime.
 * getGreenHopperAppCtx scans the OSGi bundles for the one whose symbolic name equals JIRA_AGILE,
 * then returns that bundle's service whose Spring context service-name property equals the same
 * value. getSprintManager casts the result to an ApplicationContext and looks up the bean by name.
 * If OSGi, the bundle or the service is missing, the result is null.
 */
package com.soldara.jiraxporter.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.springframework.context.ApplicationContext;

public class JiraAgileIntegrationServiceImpl implements JiraAgileIntegrationService {

  /**
   * Used twice: as the bundle symbolic name and as the expected value of the Spring service-name
   * property.
   */
  private static final String JIRA_AGILE = "com.pyxis.greenhopper.jira";

  private static final Logger LOGGER = Logger.getLogger(JiraAgileIntegrationServiceImpl.class);

  @SuppressWarnings("unchecked")
  public Object getSprintManager() throws InvalidSyntaxException {
    ApplicationContext appCtx = (ApplicationContext) getGreenHopperAppCtx();
    if (appCtx != null ){
      // With a context present but no bean of this name, Spring's getBean throws rather than
      // returning null.
      return appCtx.getBean("sprintManagerImpl");
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private Object getGreenHopperAppCtx() throws InvalidSyntaxException {
    OsgiContainerManager osgi = (OsgiContainerManager) ComponentAccessor.getComponentOfType(OsgiContainerManager.class);
    if (osgi == null) {
      LOGGER.debug("OSGI Not Found");
      return null;
    }
    Bundle[] bundles = osgi.getBundles();
    for (int i = 0; i < bundles.length; i++) {
      Bundle bundle = bundles[i];
      if (JIRA_AGILE.equals(bundle.getSymbolicName())) {
        BundleContext bctx = bundle.getBundleContext();
        ServiceReference[] refs = null;
        try {
          // A null class and a null filter request every registered service; any exception leaves
          // refs null, so this bundle's scan is skipped.
          refs = bctx.getAllServiceReferences(null, null);
        } catch (Exception e) {
          LOGGER.debug("Jira Agile plugin is not installed", e);
        }
        if (refs != null) {
          for (int j = 0; j < refs.length; j++) {
            Object prop = refs[j].getProperty("org.springframework.context.service.name");
            if (JIRA_AGILE.equals(prop)) {
              // Returns the first matching service; later bundles are not examined.
              return bctx.getService(refs[j]);
            }
          }
        }
      }
    }
    return null;
  }

}
