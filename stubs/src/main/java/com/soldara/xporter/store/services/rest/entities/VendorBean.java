package com.soldara.xporter.store.services.rest.entities;

/** Stand-in for the template store's VendorBean: who made a template, passed on to the UI. */
public class VendorBean {

	public Long id;
	public String name;
}
