package com.atlassian.jira.ofbiz;

import java.util.List;
import java.util.Map;
import org.ofbiz.core.entity.GenericValue;

/**
 * Stand-in for Jira's OfBiz entity delegator.
 */
public interface OfBizDelegator {

	List<GenericValue> findByAnd(String entityName, Map<String, ?> fields, List<String> orderBy);

	GenericValue findByPrimaryKey(String entityName, Map<String, ?> fields);
}
