/*
 * Holds the optional size of an image mapping. Boxed Integers let a size that was not given stay
 * null, so it is not confused with 0.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

/**
 * Image from a URL, !{URL|width=N|height=N}. Width and height are null when not given.
 */
public class ImageModel extends BaseModel {
	private Integer width;
	private Integer height;

	public ImageModel() {
	}

	public ImageModel(Integer width, Integer height) {
		this.width = width;
		this.height = height;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}
}
