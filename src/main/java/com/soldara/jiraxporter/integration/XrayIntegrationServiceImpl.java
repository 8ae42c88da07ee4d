/*
 * Tracks the availability of an OSGi TestStepService and exposes it as a flag. When the container
 * hands over the bundle context, setBundleContext opens a ServiceTracker on that interface name.
 * Its customizer sets enabled when a service appears and can be fetched, and clears it when the
 * service goes away. isActive reads the flag, and destroy closes the tracker opened there.
 */
package com.soldara.jiraxporter.integration;

import com.soldara.raven.service.TestStepService;

import org.apache.log4j.Logger;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.springframework.beans.factory.DisposableBean;

public class XrayIntegrationServiceImpl implements XrayIntegrationService, BundleContextAware, DisposableBean {

  private static final Logger LOGGER = Logger.getLogger(XrayIntegrationServiceImpl.class);

  private ServiceTracker tracker = null;

  /**
   * Starts false, so isActive reports inactive until the tracker delivers a service.
   */
  private boolean enabled = false;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setBundleContext(final BundleContext bundleContext) {
    final ServiceTrackerCustomizer serviceTrackerCustomizer = new ServiceTrackerCustomizer() {
      public Object addingService(ServiceReference serviceReference) {
        LOGGER.info("addingService");
        TestStepService testStepService = null;
        try {
          // A class-loading or cast failure is caught as Throwable, leaving enabled unchanged and
          // returning null.
          testStepService = (TestStepService) bundleContext.getService(serviceReference);
          setEnabled(true);
        } catch (Throwable e) {
          LOGGER.error(
              "Xporter is not able to communicate with Xray. Please re-install the Xporter for JIRA plugin. All Xporter for JIRA configuration will be kept.");
        }
        // Under the ServiceTracker contract, returning null leaves the reference untracked, so
        // removedService is not called for it.
        return testStepService;
      }

      public void modifiedService(ServiceReference serviceReference, Object o) {
      }

      public void removedService(ServiceReference serviceReference, Object o) {
        LOGGER.info("removedService");
        // Cleared on any removal, including those triggered when destroy closes the tracker.
        setEnabled(false);
      }
    };
    // Tracks by class-name string, not by Class object.
    ServiceTracker tracker = new ServiceTracker(bundleContext, "com.soldara.raven.service.TestStepService",
        serviceTrackerCustomizer);
    tracker.open();
    this.tracker = tracker;
  }

  public void destroy() throws Exception {
    tracker.close();
  }

  public boolean isActive() {
    return isEnabled();
  }

}
