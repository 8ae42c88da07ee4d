package com.riadalabs.jira.plugins.insight.channel.external.api.facade;

import com.riadalabs.jira.plugins.insight.common.exception.InsightException;
import com.riadalabs.jira.plugins.insight.services.model.ObjectTypeAttributeBean;

/** Stand-in for Insight's ObjectTypeAttributeFacade: the attribute definitions of object types. */
public interface ObjectTypeAttributeFacade {

	ObjectTypeAttributeBean loadObjectTypeAttributeBean(int id) throws InsightException;
}
