package com.riadalabs.jira.plugins.insight.channel.external.api.facade;

import com.riadalabs.jira.plugins.insight.common.exception.InsightException;
import com.riadalabs.jira.plugins.insight.services.model.StatusTypeBean;

/** Stand-in for Insight's ConfigureFacade: the configured object statuses. */
public interface ConfigureFacade {

	StatusTypeBean loadStatusTypeBean(int id) throws InsightException;
}
