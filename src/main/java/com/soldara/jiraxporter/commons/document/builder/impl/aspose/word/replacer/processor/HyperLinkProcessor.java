/*
 * Turns hyperlink statements into Aspose Words hyperlinks. process splits the statement's
 * expression into a title and an address, then hands both to ReplaceWithHyperlinkEvaluator along
 * with the placeholder pattern for the node's range. insertLink is a separate helper that writes a
 * blue, underlined hyperlink at a given node.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Node;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator.ReplaceWithHyperlinkEvaluator;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.LinkModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class HyperLinkProcessor implements IStatementProcessor {
    private static final Logger LOGGER = Logger.getLogger(HyperLinkProcessor.class);
    private DataProcessingModel dataProcessing;

    public HyperLinkProcessor(DataProcessingModel dataProcessing) {
        this.dataProcessing = dataProcessing;
    }

    @Override
    public void process(ProcessingNodeModel pnm, ExportProgressInfo epi) {
        LOGGER.debug("Start HyperLink processing.");

        LinkModel linkModel = (LinkModel) pnm.getStatementData();
        Pattern linkPattern = Pattern.compile("title=(.*)\\|href=(.*)");
        Matcher linkMatcher = linkPattern.matcher(linkModel.getExpression());
        String title, href;
        if (linkMatcher.matches()) {
            title = linkMatcher.group(1);
            href = linkMatcher.group(2);

            try {
                // The original expression serves as the search pattern; failures are only logged.
                pnm.getNode().getRange().replace(Pattern.compile(linkModel.getOriginalExpression()), new ReplaceWithHyperlinkEvaluator(title, href, dataProcessing), false);
            } catch (Exception ex) {
                LOGGER.error(ex.getMessage());
            }
        }
        LOGGER.debug("End HyperLink processing.");


    }

    /**
     * Writes a hyperlink at node, where false marks href as an address rather than a bookmark
     * name. Errors are logged, not thrown.
     */
    public void insertLink(Node node, String title, String href) {
        try {
            LOGGER.debug("Start insertLink.");

            DocumentBuilder builder = new DocumentBuilder((Document) node.getDocument());
            builder.moveTo(node);

            // Blue, underlined link styling
            builder.pushFont();
            builder.getFont().setColor(Color.BLUE);
            builder.getFont().setUnderline(1);
            builder.getFont().setStyleIdentifier(85);
            builder.insertHyperlink(title, href, false);
            // Restores the font saved by pushFont, so text written later by this builder is not
            // styled like the link.
            builder.popFont();
            LOGGER.debug("End insertLink.");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
        }
    }
}
