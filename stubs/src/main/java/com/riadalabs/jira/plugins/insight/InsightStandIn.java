package com.riadalabs.jira.plugins.insight;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ConfigureFacade;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectFacade;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectTypeAttributeFacade;
import com.riadalabs.jira.plugins.insight.common.exception.InsightException;
import com.riadalabs.jira.plugins.insight.services.model.ObjectAttributeBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectTypeAttributeBean;
import com.riadalabs.jira.plugins.insight.services.model.StatusTypeBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

/** Stand-in for the Insight plug-in's facades: objects, attribute definitions and statuses held in memory (read with {@link #load}). */
public class InsightStandIn implements ObjectFacade, ObjectTypeAttributeFacade, ConfigureFacade {

	private List<ObjectBean> objects = new ArrayList<>();

	/** Object id to its attributes. */
	private Map<Integer, List<ObjectAttributeBean>> objectAttributes = new HashMap<>();

	private List<ObjectTypeAttributeBean> objectTypeAttributes = new ArrayList<>();

	private List<StatusTypeBean> statusTypes = new ArrayList<>();

	/** Reads the "insight" object of the data file. */
	public static InsightStandIn load(JsonElement json) {
		// The data comes only from this JSON through Gson, unlike the Insight plug-in, whose
		// facades read its own stored objects.
		return new Gson().fromJson(json, InsightStandIn.class);
	}

	public List<ObjectAttributeBean> findObjectAttributeBeans(int objectId) throws InsightException {
		loadObjectBean(objectId);
		return objectAttributes.getOrDefault(objectId, new ArrayList<>());
	}

	public ObjectBean loadObjectBean(int id) throws InsightException {
		return find(objects, ObjectBean::getId, id);
	}

	public ObjectTypeAttributeBean loadObjectTypeAttributeBean(int id) throws InsightException {
		return find(objectTypeAttributes, ObjectTypeAttributeBean::getId, id);
	}

	public StatusTypeBean loadStatusTypeBean(int id) throws InsightException {
		return find(statusTypes, StatusTypeBean::getId, id);
	}

	private static <T> T find(List<T> beans, ToIntFunction<T> idOf, int id) throws InsightException {
		for (T bean : beans) {
			if (idOf.applyAsInt(bean) == id) {
				return bean;
			}
		}
		throw new InsightException("No Insight entry with id " + id);
	}
}
