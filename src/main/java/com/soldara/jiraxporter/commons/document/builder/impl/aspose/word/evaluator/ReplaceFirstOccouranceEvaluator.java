/*
 * Replacing callback for Aspose find-and-replace that puts the given text, with control characters
 * stripped by MappingHelper, in place of the first match only and leaves every later match
 * unchanged.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator;

import com.aspose.words.IReplacingCallback;
import com.aspose.words.ReplaceAction;
import com.aspose.words.ReplacingArgs;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;

import org.apache.log4j.Logger;

public class ReplaceFirstOccouranceEvaluator implements IReplacingCallback {

	private static final Logger LOGGER = Logger.getLogger(ReplaceFirstOccouranceEvaluator.class);

	private String replaceText;
	/**
	 * Counts calls across the whole replace run; it is never reset, so one instance replaces at
	 * most one match in its lifetime.
	 */
	private int matches = 0;

	public ReplaceFirstOccouranceEvaluator(String text) {
		this.replaceText = text;
		this.matches = 0;
	}

	@Override
	public int replacing(ReplacingArgs e) {

		LOGGER.debug("Start ReplaceFirstOccouranceEvaluator replacing.");

		this.matches++;

		if (this.matches == 1) {

			e.setReplacement(MappingHelper.removeControlCharacters(this.replaceText));

			LOGGER.debug("End ReplaceFirstOccouranceEvaluator replacing.");
			return ReplaceAction.REPLACE;
		} else {
			LOGGER.debug("End ReplaceFirstOccouranceEvaluator replacing.");
			return ReplaceAction.SKIP;
		}
	}
}
