/*
 * Replacing callback that places an image loaded from a URL at the first match of a
 * find-and-replace and removes the matched text, leaving every later match unchanged.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator;

import com.aspose.words.IReplacingCallback;
import com.aspose.words.ReplaceAction;
import com.aspose.words.ReplacingArgs;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.ImageProcessor;

import org.apache.log4j.Logger;

public class ReplaceWithImageEvaluator implements IReplacingCallback {

	private static final Logger LOGGER = Logger.getLogger(ReplaceWithImageEvaluator.class);
	private ImageProcessor imageProcessor;
	private String url;
	/**
	 * Width and height are not checked here; they are passed to ImageProcessor unchanged.
	 */
	private Integer width;
	private Integer height;
	private int matches = 0;

	public ReplaceWithImageEvaluator(ImageProcessor imageProcessor, String url, Integer width, Integer height) {
		this.imageProcessor = imageProcessor;
		this.url = url;
		this.width = width;
		this.height = height;
		this.matches = 0;
	}

	@Override
	public int replacing(ReplacingArgs e) {

		LOGGER.debug("Start ReplaceWithImageEvaluator replacing.");

		this.matches++;

		if (this.matches == 1) {

			// The match node is passed both as the insert position and as the last argument.
			this.imageProcessor.insertImageFromUrl(e.getMatchNode(), this.url, this.width, this.height,
					e.getMatchNode());

			// The empty replacement removes the matched placeholder text, and the image inserted
			// above stays in its place.
			e.setReplacement("");

			LOGGER.debug("End ReplaceWithImageEvaluator replacing.");
			return ReplaceAction.REPLACE;
		} else {
			LOGGER.debug("End ReplaceWithImageEvaluator replacing.");
			return ReplaceAction.SKIP;
		}

	}

}
