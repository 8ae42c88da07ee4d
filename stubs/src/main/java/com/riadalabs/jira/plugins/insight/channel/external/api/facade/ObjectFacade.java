package com.riadalabs.jira.plugins.insight.channel.external.api.facade;

import com.riadalabs.jira.plugins.insight.common.exception.InsightException;
import com.riadalabs.jira.plugins.insight.services.model.ObjectAttributeBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectBean;

import java.util.List;

/** Stand-in for Insight's ObjectFacade: objects and their attribute values. */
public interface ObjectFacade {

	/**
	 * These are only two of the many lookups that the real ObjectFacade offers.
	 */
	List<ObjectAttributeBean> findObjectAttributeBeans(int objectId) throws InsightException;

	ObjectBean loadObjectBean(int id) throws InsightException;
}
