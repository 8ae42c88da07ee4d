/*
 * Handles %{set(name,value)} placeholders. It resolves the value part and strips surrounding
 * quotes. It then stores the value under the name in the mapping manager and renders nothing in
 * place of the placeholder.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SetFunctionMappingProcessor extends BasicMappingProcessor implements MappingProcessor {
	/**
	 * Logger
	 */
	protected static final Logger LOGGER = Logger.getLogger(SetFunctionMappingProcessor.class);

	/**
	 * Constant START_POSITION
	 */
	private static final int START_POSITION = 6;

	/**
	 * @param placeHolder
	 *            Place holder
	 * @param mM
	 *            Mapping manager
	 * @param cc
	 *            Component container
	 */
	public SetFunctionMappingProcessor(String placeHolder, MappingManager mM, ComponentContainer cc) {
		super(placeHolder, mM, cc);
	}

	// %{set(name,value)}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.MappingProcessor#resolve()
	 */
	@Override
	public Object resolve() {
		// Takes the text after the last comma up to the closing ")}", so a value containing a
		// comma is cut at that comma, while the name may contain commas.
		String valueString = this.getPlaceHolder().substring(this.getPlaceHolder().lastIndexOf(',') + 1, this.getPlaceHolder().length() - 2);
		Object finalValue = super.preResolve(valueString);
		
		//correct quotes
		finalValue = XporterBuilderUtils.correctQuotes(finalValue.toString());
		
		Pattern p2 = Pattern.compile("\\s*(\'|\"|\u201c|\u201d){1}(.*)(\'|\"|\u201c|\u201d){1}\\s*");
		Matcher m2 = p2.matcher(finalValue.toString());
		// When a quote pair is found, the text between the first and last quote is kept, so 'Done'
		// becomes Done.
		if (m2.find()) {
			finalValue = m2.group(2);
		}
		// START_POSITION 6 skips "%{set(", so "%{set(total,'5')}" stores 5 under total.
		this.getMappingManager().updateValue(this.getPlaceHolder().substring(START_POSITION, this.getPlaceHolder().lastIndexOf(',')), finalValue);
		// Empty string so the set placeholder leaves no text in the output.
		return "";
	}

}
