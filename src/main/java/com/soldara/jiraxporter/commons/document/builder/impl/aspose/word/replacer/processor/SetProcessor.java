/*
 * Reads the set model from the processing node and converts its value according to the type. It
 * then adds the value to the local variables of the shared DataProcessingModel and deletes the
 * statement's text from the node's range.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.SetModel;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * ${set(variable, value)}: stores the value as a local variable, read by later mappings, and
 * removes the statement from the paragraph. A number is stored as a Long, a text or an already
 * resolved field as it is, and a %{...} script as its result.
 */
public class SetProcessor implements IStatementProcessor {

	private static final Logger LOGGER = Logger.getLogger(SetProcessor.class);

	private DataProcessingModel dataProcessing;

	/**
	 * The document processor is not needed: the statement only changes the local variables and its
	 * own paragraph.
	 */
	public SetProcessor(DocumentProcessor docProcessor, DataProcessingModel dataProcessing) {
		this.dataProcessing = dataProcessing;
	}

	@Override
	public void process(ProcessingNodeModel pnm, ExportProgressInfo epi) {
		LOGGER.debug("Start set processing.");
		SetModel setModel = (SetModel) pnm.getStatementData();
		try {
			Object value = setModel.getVariableValue();
			switch (setModel.getType()) {
				case Value:
					// The trimmed text is parsed as a Long, so " 42 " becomes 42. Text that is not
					// a whole number throws NumberFormatException, which is caught below: nothing
					// is stored and the statement stays in the paragraph.
					value = Long.valueOf(value.toString().trim());
					break;
				case Javascript:
					value = new JavascriptProcessor().processExpression(value.toString());
					break;
				default:
					break;
			}
			// The variable is stored before the text is removed, so it is already set even if the
			// removal fails.
			dataProcessing.addLocalVar(setModel.getVariableName(), value);
			// The original expression is compiled as a regex, and each of its matches in the
			// node's range is replaced with nothing.
			pnm.getNode().getRange().replace(Pattern.compile(setModel.getOriginalExpression()), "");
		} catch (Exception e) {
			// Every failure is logged and swallowed, so one bad set statement never stops the rest
			// of the document.
			LOGGER.error("Error processing set statement", e);
		}
		LOGGER.debug("End set processing.");
	}
}
