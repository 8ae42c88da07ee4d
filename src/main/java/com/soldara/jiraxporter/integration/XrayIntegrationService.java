/*
 * Reports whether the test-step service is currently available.
 */
package com.soldara.jiraxporter.integration;

public interface XrayIntegrationService {

  public boolean isActive();

}
