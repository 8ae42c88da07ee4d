/*
 * Evaluates a placeholder as a script expression. It strips the two-character opening and the
 * closing brace, then resolves nested custom attributes. It rewraps the text so the merged mapping
 * can substitute fields, and runs the result through XporterBuilderUtils.executeJavascript. The
 * output is returned as the most specific number type it parses as.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * Javascript mapping processor
 */
public class JavascriptMappingProcessor extends BasicMappingProcessor implements MappingProcessor {
	/**
	 * Logger
	 */
	protected static final Logger LOGGER = Logger.getLogger(JavascriptMappingProcessor.class);

	/**
	 * @param placeHolder
	 *            Place holder
	 * @param mM
	 *            Mapping manager
	 * @param cc
	 *            Component container
	 */
	public JavascriptMappingProcessor(String placeHolder, MappingManager mM, ComponentContainer cc) {
		super(placeHolder, mM, cc);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.MappingProcessor#resolve()
	 */
	@Override
	public Object resolve() {
		String renderResult = "";
		// Drops the first two characters and the last one, so "%{1+2}" gives "1+2"; a placeholder
		// shorter than three characters throws here.
		String preProcessedField = this.getPlaceHolder().substring(2, this.getPlaceHolder().length() - 1);

		// Check for custom attributes inside
		preProcessedField = (String) preResolve(preProcessedField);

		// Rewrapped in %{...} before the mappings are applied; the same three characters are
		// stripped again before the script runs.
		preProcessedField = "%{" + preProcessedField + "}";

		String processedFields = XporterBuilderUtils.applyMappings(preProcessedField,
						this.getMappingManager().getMergedMapping());
		renderResult = XporterBuilderUtils.executeJavascript(processedFields.substring(2, processedFields.length() - 1));
		Long newLongValue = null;
		BigDecimal newFloatValue = null;
		// Tries Long first, then BigDecimal, then falls back to the raw string: "7" returns Long
		// 7, "7.5" returns BigDecimal 7.5 and "abc" returns "abc".
		try {
			newLongValue = Long.valueOf(renderResult);
			return newLongValue;
		} catch (Exception e) {
			try {
				newFloatValue = new BigDecimal(renderResult);
				return newFloatValue;
			} catch (Exception e1) {
				return renderResult;
			}
		}
	}
}
