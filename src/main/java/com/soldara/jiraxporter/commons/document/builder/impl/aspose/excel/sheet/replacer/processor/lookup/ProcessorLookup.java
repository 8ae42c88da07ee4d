/*
 * Picks the processor that will write the value of one placeholder in one cell, testing in a fixed
 * order: link prefix first, then the parsed duration function, then html or wiki, and a
 * multi-field processor for everything else. Every processor gets the same sheet, cell, container
 * and mapping manager. Each gets a fresh MappingProcessorLookup created in this call, so no state
 * carries from one lookup to the next.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.lookup;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.DurationFormatFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.FieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.HTMLWikiFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.JavascriptMappingFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.LinkFunctionFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.MultiFieldProcessor;

import org.apache.log4j.Logger;

/**
 * Chooses the cell processor of a placeholder, the Excel twin of {@link MappingProcessorLookup}:
 * links, html/wiki (JavaScript content apart) and duration functions get their own processor, and
 * every other placeholder is written into the cell text through the mapping processors.
 */
public class ProcessorLookup {

	private static final Logger LOGGER = Logger.getLogger(ProcessorLookup.class);

	public FieldProcessor lookup(String placeholder, Worksheet sheet, Cell cell, ComponentContainer componentContainer, MappingManager mappingManager) {
		// The short form always passes ignoreJS as false, so a script-valued html/wiki field goes
		// to the JavaScript processor.
		return lookup(placeholder, sheet, cell, componentContainer, mappingManager, false);
	}

	/**
	 * @param ignoreJS whether html/wiki of a "%{...}" script is taken as a plain html/wiki field
	 */
	public FieldProcessor lookup(String placeholder, Worksheet sheet, Cell cell, ComponentContainer componentContainer, MappingManager mappingManager, boolean ignoreJS) {
		LOGGER.debug("Lookup for: " + placeholder);
		MappingProcessorLookup mappingProcessorLookup = new MappingProcessorLookup();
		// This is a plain prefix test made before any parsing. A link placeholder therefore never
		// reaches getFunction and is matched even if it would not parse as a function.
		if (placeholder.startsWith("${link:")) {
			return new LinkFunctionFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
		}
		// f is null for a placeholder that has no function. Each test below checks for null first,
		// so such a placeholder falls through to MultiFieldProcessor.
		FunctionField f = XporterBuilderUtils.getFunction(placeholder);
		if (f != null && FunctionField.DURATION_FUNCTION.equals(f.getFunctionName())) {
			return new DurationFormatFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, f);
		}
		if (f != null && (FunctionField.HTML_FUNCTION.equals(f.getFunctionName()) || FunctionField.WIKI_FUNCTION.equals(f.getFunctionName()))) {
			// The choice turns on the function's field name starting with "${%{". With ignoreJS
			// true, the same placeholder goes to HTMLWikiFieldProcessor instead.
			return !ignoreJS && f.getFieldName().startsWith("${%{")
					? new JavascriptMappingFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, f)
					: new HTMLWikiFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, f);
		}
		// Placeholders with no function, or with a function name other than duration, html or
		// wiki, all end up here.
		return new MultiFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
	}
}
