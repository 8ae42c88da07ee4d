/*
 * Replacing callback that puts HTML in place of the first match of a find-and-replace and skips
 * every later match. When the match starts at the beginning of its run, the HTML is inserted at
 * that run and the matched text is replaced with nothing. Otherwise the paragraph is rebuilt by
 * hand: the text before the match, then the HTML, then the text after the match, and the original
 * paragraph is removed.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.IReplacingCallback;
import com.aspose.words.Node;
import com.aspose.words.Paragraph;
import com.aspose.words.ReplaceAction;
import com.aspose.words.ReplacingArgs;
import com.aspose.words.Run;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ReplaceWithHtmlEvaluator implements IReplacingCallback {

	private static final Logger LOGGER = Logger.getLogger(ReplaceWithHtmlEvaluator.class);
	private String html;
	private int matches = 0;

	public ReplaceWithHtmlEvaluator(String html) {
		this.html = html;
		this.matches = 0;
	}

	@Override
	public int replacing(ReplacingArgs e) {

		try {

			LOGGER.debug("Start ReplaceWithHtmlEvaluator replacing.");

			this.matches++;

			if (this.matches == 1) {

				DocumentBuilder builder = new DocumentBuilder((Document) e.getMatchNode().getDocument());

				// A positive offset means the match begins inside the run, so the text on both
				// sides of it has to be kept by hand.
				if (e.getMatchOffset() > 0) {

					// We need run up until match offset
					Paragraph copyParentParagraph = (Paragraph) e.getMatchNode().getParentNode().deepClone(true);

					// Keep a run of the same text as the first matched run
					Run newRun = (Run) e.getMatchNode().deepClone(true);
					// Example: for paragraph 'Hello ${x} end', the matched run starts at index 0;
					// with offset 6 the prefix is 'Hello '. indexOf takes the first place where
					// the run's text appears in the paragraph.
					int matchNodeIndexOnParent = copyParentParagraph.getText().indexOf(e.getMatchNode().getText());
					newRun.setText(
							copyParentParagraph.getText().substring(0, matchNodeIndexOnParent + e.getMatchOffset()));

					// Roll back to the first sibling node
					Node nodeToInsertBefore = e.getMatchNode();
					while (nodeToInsertBefore.getPreviousSibling() != null) {
						nodeToInsertBefore = nodeToInsertBefore.getPreviousSibling();
					}

					// Insert it
					e.getMatchNode().getParentNode().insertBefore(newRun, nodeToInsertBefore);

					// Insert HTML
					builder.moveTo(nodeToInsertBefore);
					builder.insertHtml(this.html, true);

					// Escaping backslashes in the pattern do not count as matched characters
					int escapedCharacters = StringUtils.countMatches(e.getMatch().pattern().toString(), "\\");
					// Pattern '\$\{x\}' has 7 characters, 3 of them backslashes, so 4 matched
					// characters are skipped. The suffix starts at 0+6+4=10, giving ' end'.
					builder.write(copyParentParagraph.getText().substring(matchNodeIndexOnParent + e.getMatchOffset()
							+ e.getMatch().pattern().toString().length() - escapedCharacters));

					// Remove paragraph
					e.getMatchNode().getParentNode().remove();

					LOGGER.debug("End ReplaceWithHtmlEvaluator replacing.");
					// SKIP, since the paragraph was rebuilt by hand and the one holding the match
					// has been removed.
					return ReplaceAction.SKIP;

				} else {
					builder.moveTo(e.getMatchNode());
					builder.insertHtml(this.html, true);

					e.setReplacement("");

					LOGGER.debug("End ReplaceWithHtmlEvaluator replacing.");
					return ReplaceAction.REPLACE;
				}
			}
		} catch (Exception ex) {
			// Errors are only logged and the match is skipped; the counter has already gone up, so
			// later matches are skipped as well.
			LOGGER.error(ex.getMessage());
		}
		LOGGER.debug("End ReplaceWithHtmlEvaluator replacing.");
		return ReplaceAction.SKIP;
	}
}
