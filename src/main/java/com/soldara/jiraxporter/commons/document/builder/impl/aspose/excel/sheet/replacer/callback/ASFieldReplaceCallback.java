/*
 * Replaces field tokens in the cells of a worksheet zone by running a FieldProcessor per token. A
 * cell that holds exactly one ${...} token and nothing around it gets a single processor. That
 * processor comes from ProcessorLookup when the token is a function, or is a SingleFieldProcessor
 * otherwise. Any other string cell is scanned with a broader token pattern, and each match gets
 * its own processor from ProcessorLookup. The returned ZoneProcessed is always fresh, so no row
 * change or removal is reported.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.FieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.SingleFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.lookup.ProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ASFieldReplaceCallback extends
		ASSingleFieldBaseReplaceCallback implements ASCallback {

	private static final Logger LOGGER = Logger.getLogger(ASFieldReplaceCallback.class);
	
	public ASFieldReplaceCallback(MappingManager mappingManager) {	
		super(mappingManager);
	}
	
	@Override
	public ZoneProcessed process(final Worksheet sheet, final ComponentContainer componentContainer, final Zone zone,
			ExportProgressInfo epi) throws Exception {
		// One lookup instance serves every cell of the zone.
		ProcessorLookup processorLookup = new ProcessorLookup();
		FieldProcessor processor = null;
		// Visits rows from Yi up to, but not including, Yi + height - 1. With Yi=2 and height 4,
		// rows 2, 3 and 4 are visited. Columns run from Xi to Xf inclusive.
		for (int i = zone.getYi(); i < zone.getYi() + zone.getHeight()-1; i++) {
			for (int j = zone.getXi(); j <= zone.getXf(); j++) {
				Cell cell = sheet.getCells().get(i, j);
				// Cells with numeric, date or empty values are skipped, so only text can contain
				// tokens.
				if (cell.getValue() instanceof String) {
					// The lazy pattern counts ${...} tokens one by one. "${a} ${b}" gives 2 and
					// "${a}" gives 1.
					Matcher fieldsMatcher = Pattern.compile("\\$\\{(.*?)\\}").matcher(cell.getValue().toString());
					int count = 0;
					while (fieldsMatcher.find()) {
						count++;
					}

					LOGGER.debug("Cell value: " + cell.getValue());
					// "${a}" takes this path. "total ${a}" also has one token but does not start
					// with "${", so it falls to the general scan, as does "${a}${b}" with two
					// tokens.
					if (count == 1 && cell.getValue().toString().startsWith("${")
							&& cell.getValue().toString().endsWith("}")) {
						// A non-null function result sends the cell through ProcessorLookup.
						// Otherwise a SingleFieldProcessor with its own MappingProcessorLookup
						// handles the plain field.
						FunctionField f = XporterBuilderUtils.getFunction(cell.getValue().toString());
						if (f != null) {
							processor = processorLookup.lookup(cell.getValue().toString(), sheet, cell,
									componentContainer, getMappingManager());
						} else {
							processor = new SingleFieldProcessor(cell.getValue().toString(), sheet, cell,
									componentContainer, getMappingManager(), new MappingProcessorLookup());
						}
						processor.execute();
						LOGGER.debug("Cell " + cell.getName() + " value: " + cell.getValue());
					} else {

						// This is the same token grammar the conditional callback uses. It adds
						// set(...) expressions, %{...} blocks, macro-style fields and the #{break}
						// and #{continue} tokens to plain ${...} fields.
						fieldsMatcher = Pattern
								.compile("((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))"
										+ "|(\\%\\{(.*)\\})" + "|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})" // check
																													// macro
																													// :
										+ "|(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})" + "|(\\$\\{(.*?)\\})"
										+ "|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})"
										+ "|\\#\\{break\\}|\\#\\{continue\\}")
								.matcher(cell.getValue().toString());
						// The matcher works on the cell text as it was read before any processor
						// ran, so each token found there is processed once, left to right.
						while (fieldsMatcher.find()) {
							LOGGER.debug("Processing field: " + fieldsMatcher.group());

							processor = processorLookup.lookup(fieldsMatcher.group(), sheet, cell, componentContainer,
									getMappingManager());

							processor.execute();
							LOGGER.debug("Cell " + cell.getName() + " value: " + cell.getValue());
						}
					}
				}
			}
		}
		// Replacement never adds or removes rows here, so an empty result is returned.
		return ZoneProcessed.create();
	}
}
