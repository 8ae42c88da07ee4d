package com.soldara.xporter.store.services.rest.entities;

/** Stand-in for the template store's TemplateThumbnailBean: a template's preview image, passed on to the UI. */
public class TemplateThumbnailBean {

	public String url;
}
