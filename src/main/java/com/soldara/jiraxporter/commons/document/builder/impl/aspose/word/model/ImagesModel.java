/*
 * Extends the base expression model with settings for a group of images: size limits, a sort
 * order, a map key, a pattern and an alignment.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SortBy;

public class ImagesModel extends BaseModel{
	/**
	 * Width and height are boxed Integers and may be null. Alignment is a primitive int that
	 * defaults to 0.
	 */
	private Integer maxWidth;
	private Integer maxHeight;
	private SortBy sortby;
	private String mapKey;
	private String pattern;
	private int alignment;
	
	
	public Integer getMaxWidth() {
		return maxWidth;
	}
	public void setMaxWidth(Integer maxWidth) {
		this.maxWidth = maxWidth;
	}
	public Integer getMaxHeight() {
		return maxHeight;
	}
	public void setMaxHeight(Integer maxHeight) {
		this.maxHeight = maxHeight;
	}
	public SortBy getSortby() {
		return sortby;
	}
	public void setSortby(SortBy sortby) {
		this.sortby = sortby;
	}
	public String getMapKey() {
		return mapKey;
	}
	public void setMapKey(String mapKey) {
		this.mapKey = mapKey;
	}
	public String getPattern() {
		return pattern;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	public int getAlignment() {
		return alignment;
	}
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}
}
