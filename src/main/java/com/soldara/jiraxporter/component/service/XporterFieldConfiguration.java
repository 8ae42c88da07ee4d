/*
 * Looks up the template expression configured for one field name.
 */
package com.soldara.jiraxporter.component.service;

public interface XporterFieldConfiguration {

    String getFieldConfig(String fieldName);
}
