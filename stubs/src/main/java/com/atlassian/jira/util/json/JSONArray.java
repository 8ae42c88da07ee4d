package com.atlassian.jira.util.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Stand-in for Jira's JSONArray, over a gson array; plain values come back as text.
 */
public class JSONArray {

	private final JsonArray json;

	public JSONArray(String text) throws JSONException {
		try {
			json = JsonParser.parseString(text).getAsJsonArray();
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}

	public int length() {
		return json.size();
	}

	public Object get(int index) throws JSONException {
		try {
			// Primitives come back as text and nested values as gson elements, unlike Jira.
			JsonElement element = json.get(index);
			return element.isJsonPrimitive() ? element.getAsString() : element;
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}
}
