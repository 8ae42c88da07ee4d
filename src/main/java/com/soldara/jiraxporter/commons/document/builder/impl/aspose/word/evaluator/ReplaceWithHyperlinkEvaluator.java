/*
 * Replacing callback that turns the first match of a find-and-replace into a link with the given
 * title and href, using HyperLinkProcessor at the match node. The matched text is then replaced
 * with nothing, and later matches are left as they are.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator;

import com.aspose.words.IReplacingCallback;
import com.aspose.words.ReplaceAction;
import com.aspose.words.ReplacingArgs;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.HyperLinkProcessor;

import org.apache.log4j.Logger;

public class ReplaceWithHyperlinkEvaluator implements IReplacingCallback {

	private static final Logger LOGGER = Logger.getLogger(ReplaceWithHyperlinkEvaluator.class);
	private String title;
	private String href;
	private DataProcessingModel dataProcessing;
	/**
	 * Never reset, so one instance handles only a single match in its lifetime.
	 */
	private int matches = 0;

	public ReplaceWithHyperlinkEvaluator(String title, String href, DataProcessingModel dataProcessing) {
		this.title = title;
		this.href = href;
		this.dataProcessing = dataProcessing;
		this.matches = 0;
	}

	@Override
	public int replacing(ReplacingArgs e) {

		LOGGER.debug("Start ReplaceWithHyperlinkEvaluator replacing.");

		this.matches++;

		if (this.matches == 1) {

			// The processor is built only for the first match, using the model passed to the
			// constructor.
			HyperLinkProcessor hyperLinkProcessor = new HyperLinkProcessor(dataProcessing);
			hyperLinkProcessor.insertLink(e.getMatchNode(), this.title, this.href);

			e.setReplacement("");

			LOGGER.debug("End ReplaceWithHyperlinkEvaluator replacing.");
			return ReplaceAction.REPLACE;
		} else {
			LOGGER.debug("End ReplaceWithHyperlinkEvaluator replacing.");
			return ReplaceAction.SKIP;
		}
	}
}
