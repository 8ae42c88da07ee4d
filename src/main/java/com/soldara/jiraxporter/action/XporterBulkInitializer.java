/*
 * Spring lifecycle bean that registers BulkExportOperation with Jira's bulk operation manager once
 * its properties are set; destroy does nothing.
 */
package com.soldara.jiraxporter.action;

import com.atlassian.jira.component.ComponentAccessor;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class XporterBulkInitializer implements InitializingBean, DisposableBean {

    public void afterPropertiesSet() throws Exception {
        ComponentAccessor.getBulkOperationManager().addBulkOperation("bulk.export.operation.name", BulkExportOperation.class);
    }

    public void destroy() throws Exception {
    }
}
