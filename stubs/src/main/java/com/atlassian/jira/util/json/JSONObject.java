package com.atlassian.jira.util.json;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Stand-in for Jira's JSONObject, over a gson object.
 */
public class JSONObject {

	private final JsonObject json = new JsonObject();

	/**
	 * A null value is stored here as a JSON null, whereas Jira's JSONObject removes the key when
	 * given null.
	 */
	public JSONObject put(String key, Object value) throws JSONException {
		json.add(key, new Gson().toJsonTree(value));
		return this;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
