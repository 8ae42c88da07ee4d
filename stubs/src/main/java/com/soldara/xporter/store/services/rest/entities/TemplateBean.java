package com.soldara.xporter.store.services.rest.entities;

import java.math.BigDecimal;
import java.util.List;

/** Stand-in for the template store's TemplateBean: a template as the store's JSON (public fields = JSON names) gives it. */
public class TemplateBean {

	public Long id;
	public String self;
	public VendorBean vendor;
	public String name;
	public String description;
	public String type;
	public BigDecimal price;
	public String publishDate;
	public String creationDate;
	public String lastUpdateDate;
	public Boolean active;
	public List<TemplateFileBean> files;
	public List<TemplateThumbnailBean> thumbnails;
	public Long downloadsCount;
	public Double rating;
	public Long reviews;
	public List<CategoryBean> categories;
	public List<ScopesBean> scopes;

	public TemplateBean() {
	}

	public TemplateBean(Long id, String self, VendorBean vendor, String name, String description, String type, BigDecimal price,
			String publishDate, String creationDate, String lastUpdateDate, Boolean active, List<TemplateFileBean> files,
			List<TemplateThumbnailBean> thumbnails, Long downloadsCount, Double rating, Long reviews, List<CategoryBean> categories,
			List<ScopesBean> scopes) {
		this.id = id;
		this.self = self;
		this.vendor = vendor;
		this.name = name;
		this.description = description;
		this.type = type;
		this.price = price;
		this.publishDate = publishDate;
		this.creationDate = creationDate;
		this.lastUpdateDate = lastUpdateDate;
		this.active = active;
		this.files = files;
		this.thumbnails = thumbnails;
		this.downloadsCount = downloadsCount;
		this.rating = rating;
		this.reviews = reviews;
		this.categories = categories;
		this.scopes = scopes;
	}

	public Long getId() { return id; }

	public String getName() { return name; }

	public String getDescription() { return description; }

	public String getType() { return type; }

	public List<TemplateFileBean> getFiles() { return files; }

	public List<ScopesBean> getScopes() { return scopes; }
}
