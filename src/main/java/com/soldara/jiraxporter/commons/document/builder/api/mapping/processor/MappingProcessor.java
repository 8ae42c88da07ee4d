package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

/**
 * API for mapping processor
 */
public interface MappingProcessor {
	/**
	 * (Apply) Process mapping + pre-processor <br>
	 * <br>
	 * * Mapping apply (Example: %{simple text}) <br>
	 * * Preprocessor apply (Example: %{simple %{text}}) <br>
	 */
	public Object resolve();
	
	/**
	 * Process only apply mapping
	 */
	public Object process(String value);
}
