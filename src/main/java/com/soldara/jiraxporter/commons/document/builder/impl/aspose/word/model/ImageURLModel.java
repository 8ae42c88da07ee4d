/*
 * Image model for a picture given by URL; it keeps the URL and its own copy of the expression
 * text.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public class ImageURLModel extends ImageModel{

	private String url;
	private String originalExpression;
	
	public ImageURLModel(){
	}
	
	/**
	 * Passes the size limits to the parent constructor and stores the expression as this class's
	 * original expression.
	 */
	public  ImageURLModel(String url, Integer maxWidth, Integer maxHeight, String expression){
		super(maxWidth, maxHeight);
		this.url = url;
		this.originalExpression = expression;
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns this class's own field, which the four-argument constructor fills.
	 */
	@Override
	public String getOriginalExpression() {
		return originalExpression;
	}

	@Override
	public void setOriginalExpression(String originalExpression) {
		this.originalExpression = originalExpression;
	}
	
	
}
