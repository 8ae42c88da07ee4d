package com.atlassian.jira.bulkedit;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.jira.bulkedit.operation.BulkOperation;

/** Stand-in for Jira's BulkOperationManager: the bulk operations plug-ins have added, by name. */
public class BulkOperationManager {

    private final Map<String, Class<? extends BulkOperation>> operations = Collections.synchronizedMap(new LinkedHashMap<>());

    public void addBulkOperation(String operationName, Class<? extends BulkOperation> operationClass) {
        operations.put(operationName, operationClass);
    }

    /** Stand-in only: what the host's bulk-change wizard lists. */
    public Map<String, Class<? extends BulkOperation>> getBulkOperations() {
        return operations;
    }
}
