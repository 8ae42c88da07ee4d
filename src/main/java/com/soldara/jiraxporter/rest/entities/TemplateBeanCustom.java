/*
 * Extends the store's TemplateBean with one extra Boolean, installed, so that a single JAXB root
 * element can carry a store template together with that flag. Every inherited attribute is filled
 * by TemplateBean; this class only adds the field and its accessors.
 */
package com.soldara.jiraxporter.rest.entities;

import com.soldara.xporter.store.services.rest.entities.CategoryBean;
import com.soldara.xporter.store.services.rest.entities.ScopesBean;
import com.soldara.xporter.store.services.rest.entities.TemplateBean;
import com.soldara.xporter.store.services.rest.entities.TemplateFileBean;
import com.soldara.xporter.store.services.rest.entities.TemplateThumbnailBean;
import com.soldara.xporter.store.services.rest.entities.VendorBean;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a Template. </br> Contains the template attributes that are needed.
 * 
 *
 */
@XmlRootElement
public class TemplateBeanCustom extends TemplateBean {
	
	/**
	 * This is the only field added here. Neither constructor sets it, so it stays null until
	 * setInstalled is called.
	 */
	@XmlElement
	private Boolean installed;
	
	/**
	 * Used by JAXB for unmarshalling; it implicitly calls TemplateBean's no-argument constructor
	 * for the inherited fields.
	 */
	public TemplateBeanCustom() {
		
	}
	
	/**
	 * Passes all eighteen arguments to TemplateBean in the same order and adds nothing, so
	 * installed must be set afterwards through setInstalled.
	 */
	public TemplateBeanCustom(Long id, String self, VendorBean vendor, 
			String name, String description, String type, 
			BigDecimal price, String publishDate, String creationDate, 
			String lastUpdateDate, Boolean active, List<TemplateFileBean> files, 
			List<TemplateThumbnailBean> thumbnails, Long downloadsCount, Double rating, 
			Long reviews, List<CategoryBean> categories, List<ScopesBean> scopes) {
		super(id, self, vendor, name, 
				description, type, price, 
				publishDate, creationDate, lastUpdateDate, 
				active, files, thumbnails, 
				downloadsCount, rating, reviews, 
				categories, scopes);
		
	}

	public Boolean getInstalled() {
		return installed;
	}

	public void setInstalled(Boolean installed) {
		this.installed = installed;
	}

}
