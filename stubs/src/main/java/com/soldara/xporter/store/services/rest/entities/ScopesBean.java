package com.soldara.xporter.store.services.rest.entities;

/** Stand-in for the template store's ScopesBean: a scope a template is made for (its id is the plug-in's scope id). */
public class ScopesBean {

	public Long id;
	public String name;

	public Long getId() { return id; }
}
