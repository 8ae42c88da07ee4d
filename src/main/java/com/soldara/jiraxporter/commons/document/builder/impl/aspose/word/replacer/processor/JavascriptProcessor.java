/*
 * Evaluates a JavaScript statement found in a template and writes its result into the document
 * node where the statement stood. process takes the JsModel from the processing node, runs its
 * expression through processExpression, then replaces the statement's original text in the node's
 * range with the result. processExpression builds a fresh javax.script engine and empty bindings
 * on every call, so no variables carry over from one expression to the next.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator.ReplaceFirstOccouranceEvaluator;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.StringHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.JsModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

import org.apache.log4j.Logger;

public class JavascriptProcessor implements IStatementProcessor {
    private static final Logger LOGGER = Logger.getLogger(JavascriptProcessor.class);

    @Override
    public void process(ProcessingNodeModel pnm, ExportProgressInfo epi) {
        LOGGER.debug("Start Javascript processing.");
        JsModel jsModel = (JsModel) pnm.getStatementData();
        // By the time this runs, ParagraphProcessor has already replaced the expression with its
        // resolved value if it contained nested mappings.
        Object expression = processExpression(jsModel.getExpression());
        try {
            // The original expression was stored by ParagraphProcessor already passed through
            // MappingHelper.escapeMapping, so it is compiled here as the pattern for the statement
            // text. An evaluation failure reaches this point as an empty string, so the statement
            // is replaced by nothing.
            pnm.getNode().getRange().replace(Pattern.compile(jsModel.getOriginalExpression()), new ReplaceFirstOccouranceEvaluator(expression.toString()), true);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        LOGGER.debug("End Javascript processing.");
    }

    public Object processExpression(String expression) {
        LOGGER.debug("Start processExpression.");
        try {
            ScriptEngineManager mgr = new ScriptEngineManager();
            // The lookup runs on every call; nothing is cached between expressions.
            ScriptEngine jsEngine = mgr.getEngineByName("JavaScript");

            if (jsEngine == null) {
                // fall back to Nashorn when no engine is registered as "JavaScript"
                jsEngine = new ScriptEngineManager(null).getEngineByName("nashorn");
            }

            SimpleBindings bindings = new SimpleBindings();

            LOGGER.debug("End processExpression.");
            // The returned Object is whatever the engine produces (number, string and so on);
            // process turns it into replacement text with toString.
            return jsEngine.eval(StringHelper.correctQuotes(expression), bindings);
        } catch (Exception e) {
            LOGGER.error("processExpression: " + e.getMessage());
            // Any failure ends here with an empty string, including when neither engine name is
            // found and jsEngine.eval throws a NullPointerException.
            return "";
        }
    }
}
