/*
 * Adds nothing to BasicMappingProcessor: it only passes the placeholder, mapping manager and
 * component container to the parent constructor, so resolve and process behave exactly as
 * inherited.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;

import org.apache.log4j.Logger;

/**
 * Multi mapping processor
 */
public class MultiMappingProcessor extends BasicMappingProcessor implements MappingProcessor {
	/**
	 * Logger
	 */
	protected static final Logger LOGGER = Logger.getLogger(MultiMappingProcessor.class);

	/**
	 * @param placeHolder
	 *            Place holder
	 * @param mM
	 *            Mapping manager
	 * @param cc
	 *            Component container
	 */
	public MultiMappingProcessor(String placeHolder, MappingManager mM, ComponentContainer cc) {
		// This class declares no state of its own beyond the shared logger.
		super(placeHolder, mM, cc);
	}
}
