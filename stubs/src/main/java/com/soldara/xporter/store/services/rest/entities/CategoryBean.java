package com.soldara.xporter.store.services.rest.entities;

/** Stand-in for the template store's CategoryBean: a template category, passed on to the UI. */
public class CategoryBean {

	public Long id;
	public String name;
}
