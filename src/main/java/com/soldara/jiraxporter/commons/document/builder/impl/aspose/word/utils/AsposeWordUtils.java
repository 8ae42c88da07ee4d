/*
 * Reads template-wide information out of an Aspose Words document and makes small structural
 * changes to it. Mappings and "${prop(...)}" macros are both found by scanning the document's full
 * text. getProperties must run before resolveProperties, because resolveProperties deletes the
 * macros it would read. The section helpers walk the node tree upwards or sideways and give null
 * when no section is found.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

import com.aspose.words.Document;
import com.aspose.words.Node;
import com.aspose.words.Section;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Template-wide helpers for Word documents: used mappings, "${prop(key,value)}" properties and
 * sections.
 */
public final class AsposeWordUtils {

	/**
	 * Group 1 of a match is used as the property key and group 2 as its value.
	 */
	private static final Pattern PROPERTY = Pattern.compile(XporterMacroPatternConstants.PROP_MACRO_CONST);

	private AsposeWordUtils() {
	}

	/**
	 * @param distinct whether each mapping is listed once
	 * @return the names inside every "${...}" of the document text, headers and footers included
	 */
	public static List<String> getUsedMappings(Document doc, boolean distinct) {
		List<String> mappings = XporterUtils.getMappingsFromString(doc.getText());
		// LinkedHashSet keeps the first occurrence in text order, so [A, B, A] becomes [A, B].
		return distinct ? new ArrayList<String>(new LinkedHashSet<String>(mappings)) : mappings;
	}

	/**
	 * @return key to value of every "${prop(key,value)}" in the document
	 */
	public static Map<String, Object> getProperties(Document doc) {
		Map<String, Object> properties = new HashMap<String, Object>();
		Matcher matcher = PROPERTY.matcher(doc.getText());
		while (matcher.find()) {
			// A repeated key keeps its last value. The value is trimmed and the key is not, so
			// "${prop(k, x )}" gives k to "x".
			properties.put(matcher.group(1), matcher.group(2).trim());
		}
		return properties;
	}

	/**
	 * Removes the property macros (read before through {@link #getProperties(Document)}) so they do
	 * not reach the document.
	 */
	public static void resolveProperties(Document doc, Map<String, List<Map<String, Object>>> data, DataProcessingModel dataProcessing) {
		// Every match is replaced with an empty string, so after this call getProperties finds
		// nothing.
		doc.getRange().replace(PROPERTY, "");
	}

	/**
	 * @return the section holding the node, or null when the node is not inside a section
	 */
	public static Section findSectionByNode(Node node) {
		Node current = node;
		// Climbs parent links until a Section or the root is reached, so a null node also gives
		// null.
		while (current != null && !(current instanceof Section)) {
			current = current.getParentNode();
		}
		return (Section) current;
	}

	/**
	 * @return the section after the given one, or null for the last section
	 */
	public static Section findNextSection(Section section) {
		Node next = section.getNextSibling();
		// A next sibling that is not a Section, including no sibling at all, gives null.
		return next instanceof Section ? (Section) next : null;
	}

	/**
	 * Gives the section that now holds the processed node the column count its template section
	 * had, for nodes that were moved into a section created by a section break.
	 */
	public static void applySectionColumns(ProcessingNodeModel pnm) {
		Section section = findSectionByNode(pnm.getNode());
		// A node that is not inside any section is left alone.
		if (section != null) {
			section.getPageSetup().getTextColumns().setCount(pnm.getSectionColumnsCount());
		}
	}
}
