/*
 * Contract for obtaining the sprint manager as an untyped object.
 */
package com.soldara.jiraxporter.integration;

import org.osgi.framework.InvalidSyntaxException;

public interface JiraAgileIntegrationService {

  public Object getSprintManager() throws InvalidSyntaxException;

}
