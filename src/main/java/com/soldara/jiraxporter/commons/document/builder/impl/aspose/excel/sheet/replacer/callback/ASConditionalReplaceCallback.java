/*
 * Evaluates a conditional block of worksheet rows. The zone's first and last rows hold the opening
 * and closing markers, and the zone's parameter string holds the condition. Field tokens in the
 * condition are first replaced by their resolved values, then the condition is evaluated through
 * XporterBuilderUtils. If it is true, the inner rows are filled by a StaticZoneProcessor and the
 * two marker rows are deleted. If it is false, every row of the zone is deleted. Either way the
 * returned ZoneProcessed carries the change in row count and whether the block was removed.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.Cells;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.StaticZoneProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.BasicZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Data, context data, shared variables, process parameters and the mapping manager are held by the
 * parent class and read back through its getters.
 */
public class ASConditionalReplaceCallback extends
		ASCodeBlockReplaceCallback implements ASCallback {

	private static final Logger LOGGER = Logger.getLogger(ASConditionalReplaceCallback.class);

	public ASConditionalReplaceCallback(final MappingManager mappingManager,
										final List<Map<String, Object>> dataFromContext,
										final List<Map<String, Object>> data, Map<String, Object> sharedVariables,
                                        ProcessParameters processParameters) {
		super(mappingManager, dataFromContext, data, sharedVariables, processParameters);
	}

	/**
	 * Hands all the work to buildConditionalZone and returns its result unchanged.
	 */
	@Override
	public ZoneProcessed process(final Worksheet sheet,
                                 final ComponentContainer componentContainer,
                                 final Zone zone,
                                 ExportProgressInfo epi) throws Exception {
		LOGGER.debug("Start processing Conditional Zone.");
		ZoneProcessed processedZone = ZoneProcessed.create();
		processedZone = buildConditionalZone(sheet, componentContainer, zone, epi);
		LOGGER.debug("Conditional Zone processed.");
		return processedZone;
	}

	/**
	 * Returns a fresh ZoneProcessed with no row change and no removal flag when the zone has no
	 * parameters or they are empty. In that case the sheet is left untouched.
	 */
	private ZoneProcessed buildConditionalZone(final Worksheet sheet,
                                               final ComponentContainer componentContainer,
			                                   final Zone conditionalZone,
                                               ExportProgressInfo epi) throws Exception {
		
		boolean validCondition;
		ZoneProcessed zoneProcessed = null;

		zoneProcessed = ZoneProcessed.create();
		
		//get if clause
		if (conditionalZone.getParameters() != null && conditionalZone.getParameters().length() > 0) {
			// Drops the first two characters and the last one of the parameter string. For
			// example, "%{x > 1}" (length 8) becomes substring(2, 7), which is "x > 1".
			String ifClauseparam = conditionalZone.getParameters().substring(2, conditionalZone.getParameters().length() - 1);

			// Recognises set(...) expressions, %{...} blocks, ${...} fields with or without a
			// "name:" macro form, and the #{break} and #{continue} tokens.
			Matcher fieldsMatcher = Pattern
					.compile(
							"((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))"
									+ "|(\\%\\{(.*)\\})"
									+ "|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})" // check
																							// macro
																							// :
									+ "|(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})"
									+ "|(\\$\\{(.*?)\\})"
									+ "|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})"
									+ "|\\#\\{break\\}|\\#\\{continue\\}")
					.matcher(ifClauseparam);

			// This first pass only counts matches, so the lookup helper is created only when the
			// condition contains at least one token.
			int count = 0;
			while (fieldsMatcher.find()) {
				count++;
			}

			if (count > 0) {
				MappingProcessorLookup mappingProcessorLookup = new MappingProcessorLookup();
				
				/*Matcher if clause parameter fields */
				fieldsMatcher = Pattern
						.compile(
								"((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))"
										+ "|(\\%\\{(.*)\\})"
										+ "|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})" // check
																								// macro
																								// :
										+ "|(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})"
										+ "|(\\$\\{(.*?)\\})"
										+ "|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})"
										+ "|\\#\\{break\\}|\\#\\{continue\\}")
						.matcher(ifClauseparam);

				/*Process if clause parameter fields */
				while (fieldsMatcher.find()) {
					// The second matcher is bound to the original condition text, so each match is
					// found there while replaceFirst rewrites the working copy. Resolved values
					// are therefore never rescanned. Pattern.quote makes the token literal, and
					// quoteReplacement stops "$" or "\" in a resolved value from being read as
					// group references.
					ifClauseparam = ifClauseparam.replaceFirst(Pattern.quote(fieldsMatcher.group()),
                                                               Matcher.quoteReplacement(mappingProcessorLookup.lookup(
                                                                       fieldsMatcher.group(),
                                                                       getMappingManager(),
                                                                       componentContainer).resolve().toString()));
				}
			}

			// The substituted condition is rewrapped in "%{...}" before it is passed to evaluate.
			ifClauseparam = "%{" + ifClauseparam + "}";

			/*Verify if clause is valid or invalid*/
			validCondition = XporterBuilderUtils.evaluate(ifClauseparam, super.getMappingManager());

			if (validCondition) {

				// Leaves out the top and bottom rows, so for Yi=5 and Yf=9 only rows 6 to 8 are
				// handed to the static processor.
				Zone conditionResultZone =
						new BasicZone(conditionalZone.getXi(), conditionalZone.getXf(), conditionalZone.getYi()+1, conditionalZone.getYf()-1);

				StaticZoneProcessor staticZoneProcessor =
						StaticZoneProcessor.createStaticInsideIterProcessor(sheet,
                                                                            conditionResultZone,
                                                                            getDataFromContext(),
                                                                            componentContainer,
                                                                            getSharedVariables(),
                                                                            getMappingManager(),
                                                                            getData(),
                                                                            getProcessParameters(),
                                                                            epi);

				// The processed zone's total rows and removed flag decide the next steps. The
				// marker rows are deleted only after this call, because the inner zone coordinates
				// assume they are still present.
				ZoneProcessed staticProcessedZone = staticZoneProcessor.process();

				//remove header and footer
				removeHeaderFooter(sheet, conditionalZone, staticProcessedZone);

				// Remove Empty blocks
				if (staticProcessedZone.isRemoved()) {

					// The static content reported itself empty, so the remaining rows of the block
					// are deleted as well. The row change becomes minus the zone height, which is
					// -5 for a five-row zone.
					zoneProcessed.setTotalRows(removeEmptyBlock(sheet, conditionalZone));
                    zoneProcessed.setRemoved(true);

				} else {
					// Subtracts the two deleted marker rows. If the static processor reports 3,
					// the block contributes 1.
					zoneProcessed.setTotalRows(staticProcessedZone.getTotalRows()-2);
				}
			//If NOT VALID
			} else {

					/*
					 * If not valid remove all block
					 */
					zoneProcessed.setTotalRows(removeBlock(sheet, conditionalZone));
                    // The false branch above has deleted the whole zone, so it is marked removed
                    // with a negative row change from removeBlock.
                    zoneProcessed.setRemoved(true);
			}
		}
		return zoneProcessed;

	}
	
	/**
	 * Both calls delete at the same index, because after the first deletion the next row moves up
	 * into Yi. Two consecutive rows are removed this way.
	 */
	private int removeEmptyBlock(final Worksheet sheet, final Zone conditionalZone) {
        Cells cells = sheet.getCells();
		cells.deleteRow(conditionalZone.getYi());
        cells.deleteRow(conditionalZone.getYi());
		return -1*conditionalZone.getHeight();
	}

	/**
	 * After the top row is deleted, every later row shifts up by one. The bottom marker's index is
	 * therefore Yf plus the row change reported by the static processor, minus one. For Yi=5, Yf=9
	 * and a change of 0, row 5 is deleted and then row 8, which was originally row 9.
	 */
	private void removeHeaderFooter(final Worksheet sheet, final Zone conditionalZone,
			final ZoneProcessed staticProcessedZone) {
		Cells cells = sheet.getCells();
		cells.deleteRow(conditionalZone.getYi());

		cells.deleteRow(conditionalZone.getYf()
                        + staticProcessedZone.getTotalRows() - 1);
	}

	/**
	 * Deletes height rows starting at Yi, markers included, and returns the negated height as the
	 * row change. A zone of height 4 returns -4.
	 */
	private int removeBlock(final Worksheet sheet, final Zone conditionalZone) {
        Cells cells = sheet.getCells();
        cells.deleteRows(conditionalZone.getYi(), conditionalZone.getHeight());
		return -1*conditionalZone.getHeight();
	}
}
