/*
 * Holds one status change of an issue. The author and date are fixed at construction, and the old
 * and new status lists start empty and are filled through the getters.
 */
package com.soldara.jiraxporter.mapping.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * One status change of an issue: who made it, when, and the statuses before and after.
 */
public class StatusTransitionEntry {

	private final String author;
	private final String createdDate;
	/**
	 * The getters return these lists themselves, so callers add the statuses straight into the
	 * entry.
	 */
	private final List<String> oldValue = new ArrayList<>();
	private final List<String> newValue = new ArrayList<>();

	/**
	 * @param author key of the user who changed the status
	 * @param created time of the change, used when createdDate is null
	 * @param createdDate formatted time of the change
	 */
	public StatusTransitionEntry(String author, String created, String createdDate) {
		this.author = author;
		// The formatted date wins when present. With createdDate null and created set,
		// getCreatedDate returns created.
		this.createdDate = createdDate != null ? createdDate : created;
	}

	public String getAuthor() {
		return author;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public List<String> getOldValue() {
		return oldValue;
	}

	public List<String> getNewValue() {
		return newValue;
	}
}
