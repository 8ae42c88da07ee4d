/*
 * Renders a wiki-formatted field value to HTML for document output. resolve first checks whether
 * any ${...} reference in the function's field name has a non-empty value under a marker-prefixed
 * key. If so, it resolves that text and applies inline-style rewrites; otherwise it looks up the
 * mapped value and hands it to process. process shields noformat blocks and links behind random
 * anchors and marks images. It then renders the wiki text through the resource manager, adapts
 * tags for cells and restores the shielded parts.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Wiki mapping processor
 */
public class WikiMappingProcessor extends FunctionMappingProcessor {

	/**
	 * Logger
	 */
	protected static final Logger LOGGER = Logger.getLogger(WikiMappingProcessor.class);

	/**
	 * @param placeHolder
	 *            Place holder
	 * @param mM
	 *            Mapping manager
	 * @param cc
	 *            Component container
	 * @param ff
	 *            Field function
	 */
	public WikiMappingProcessor(String placeHolder, MappingManager mM, ComponentContainer cc, FunctionField ff) {
		super(placeHolder, mM, cc, ff);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.MappingProcessor#resolve()
	 */
	@Override
	public Object resolve() {
		boolean hasSpecialWiki = false;
		String originalFieldName = this.getFunctionField().getFieldName();
		String value = originalFieldName;

		// Non-greedy match, so "${a} and ${b}" yields two references rather than one spanning
		// both.
		Pattern p = Pattern.compile("\\$\\{(.*?)\\}");
		Matcher m = p.matcher(originalFieldName);

		while (m.find()) {
			String curFieldName = XporterBuilderUtils.getFieldName(m.group());

			// add wiki_difference word
			// key=wiki_difference + field
			String wikiFieldName = m.group().replaceAll(Pattern.quote(curFieldName),
							"#fe1e1491d5c320d4632fbe4f51fe3e42#" + curFieldName);

			// Only a mapping value that is neither null nor empty switches to the prefixed key;
			// each time, the first occurrence of the reference in value is replaced.
			if ((null != this.getMappingManager().getValue(XporterBuilderUtils.getFieldName(wikiFieldName)))
							&& (!"".equals(this.getMappingManager().getValue(XporterBuilderUtils.getFieldName(wikiFieldName))))) {
				hasSpecialWiki = true;
				value = value.replaceFirst(Pattern.quote(m.group()), Matcher.quoteReplacement(wikiFieldName));
			}
		}

		// Without a prefixed value, value stays the raw field name text unless the mapping holds a
		// value for it, and it is then rendered by process.
		if (!hasSpecialWiki) {
			if (null != this.getMappingManager().getValue(originalFieldName)) {
				value = this.getMappingManager().getValue(XporterBuilderUtils.getFieldName(originalFieldName)).toString();
			}
			return process(value);
		} else {
			String tempValue = preProcessHtml((String) preResolve(value));
			// All newlines are removed and one is put back after each </p>, leaving one paragraph
			// per line.
			tempValue = tempValue.replaceAll("\n", "");
			return tempValue.replaceAll("</p>", "</p>\n");
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.MappingProcessor#process(String)
	 */
	@Override
	public Object process(String value) {
		// Key used in the image placeholders written at the end of rendering.
		String modifiedKey = XporterBuilderUtils.getFieldName(this.getFunctionField().getFieldName());

		if (value != null) {
			String copyOfValue = value;
			LOGGER.debug("Replacing with wiki");
			LOGGER.debug("value before wiki replace" + "\n" + "\n" + copyOfValue);
			String noFORMATSTART = "<div style='border: 1px solid #cccccc;border-radius: 3px 3px 3px 3px;margin: 9px 0;background: #f5f5f5; "
							+ "line-height: 1.33333333333333;padding: 9px 12px;display: block;'><font face='Courier New' size='3'>"
							+ "<span style='display:block;margin: 0;padding: 0;white-space: pre;word-break: normal;max-height: 30em;"
							+ "overflow: auto;word-wrap:normal;'>";

			String noFORMATEND = "</span></font></div>";
			List<String> newLinkContents = new ArrayList<String>();
			List<String> randomLinkAnchors = new ArrayList<String>();

			// newLinkContents and randomLinkAnchors are passed empty; the later restore loop pairs
			// them index by index, so they must stay the same length.
			copyOfValue = this.getComponentContainer().getResourceManager().normalizeLinks(value, copyOfValue, newLinkContents,
							randomLinkAnchors, this.getMappingManager().getMergedMapping());

			// DOTALL lets a noformat block span lines; the non-greedy group stops at the next
			// closing tag.
			Pattern p = Pattern.compile("\\{noformat\\}(.*?)\\{noformat\\}", Pattern.DOTALL);
			Matcher m = p.matcher(copyOfValue);

			ArrayList<String> noFormatOccurences = new ArrayList<String>();
			ArrayList<String> randomAnchors = new ArrayList<String>();

			while (m.find()) {
				noFormatOccurences.add(m.group(1).replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>"));

				// Each block is swapped for a UUID before rendering, so the wiki renderer never
				// sees its contents; its newlines become <br/> now because the content is
				// reinserted as HTML.
				String random = UUID.randomUUID().toString();
				randomAnchors.add(random);
				copyOfValue = copyOfValue.replace(m.group(0), random);
			}

			// Mark image wiki tags so they survive the rendering
			String processedValue = copyOfValue.replaceAll("!(.*?)!", "!cBxAc$1cAxBc");

			// Generate the html with original wiki source
			String renderResult = this.getComponentContainer().getResourceManager().renderWikiFieldToHTML(processedValue);

			// Runs before the noformat and link contents are put back, so its tag rewrites and
			// newline removal leave them untouched.
			renderResult = excelCellCompatibility(renderResult);

			for (int x = 0; x < noFormatOccurences.size(); x++) {
				// Each anchor is replaced by its block wrapped in the preformatted box markup,
				// matched by list position.
				renderResult = renderResult.replace(randomAnchors.get(x), noFORMATSTART + noFormatOccurences.get(x) + noFORMATEND);
			}

			for (int x = 0; x < newLinkContents.size(); x++) {
				renderResult = renderResult.replace(randomLinkAnchors.get(x), newLinkContents.get(x));
			}

			// After render with original wiki source, we replace the images
			// with the custom code
			renderResult = renderResult.replaceAll("!cBxAc(.*?)cAxBc", "!{" + "|" + "_" + modifiedKey
							+ "_" + "|$1" + "}");

			// Example: "!logo.png!" with key desc has become "!{|_desc_|logo.png}" by this point.
			return renderResult;
		}

		// A null value is returned unchanged.
		return value;
	}

	/**
	 * Convert renderResult field to be excel cell compatible
	 * @param renderResult
	 * @return renderResult
	 */
	private String excelCellCompatibility(String renderResult) {
		
		String result = renderResult;
		
		// Emphasis and citation become <i>, and headings become <font> runs sized from 24px down
		// to 12px, with h4 to h6 also bold.
		result = result.replaceAll("<em>","<i>");
		
		result = result.replaceAll("</em>","</i>");
		
		result = result.replaceAll("<cite>","<i>");

		result = result.replaceAll("</cite>","</i>");

		result = result.replaceAll("<h1>","<font style='line-height:30px; font-size:24px; color:#333;'>");

		result = result.replaceAll("</h1>","</font>");

		result = result.replaceAll("<h2>","<font style='line-height:30px; font-size:20px; color:#333;'>");

		result = result.replaceAll("</h2>","</font>");

		result = result.replaceAll("<h3>","<font style='line-height:24px; font-size:16px; color:#333;'>");

		result = result.replaceAll("</h3>","</font>");

		result = result.replaceAll("<h4>","<font style='line-height:20px; font-size:16px; color:#333;'><b>");

		result = result.replaceAll("</h4>","</b></font>");

		result = result.replaceAll("<h5>","<font style='line-height:20px; font-size:14px; color:#333;'><b>");

		result = result.replaceAll("</h5>","</b></font>");

		result = result.replaceAll("<h6>","<font style='line-height:20px; font-size:12px; color:#707070;'><b>");

		result = result.replaceAll("</h6>","</b></font>");		
		
		// Tabs are removed; after that, a newline survives only when directly followed by an
		// opening <ul or <ol tag, so "</p>\n<ul>" keeps it while "</p>\n<p>" loses it.
		result = result.replaceAll("\t","");
		
		//maintain the new line in li's or ul's
		result = result.replaceAll("(\n)(?!<(u|o)l[^>]*>)","");
		
		return result;
	}

	/**
	 * Process HTML
	 * @param html
	 * @return html
	 */
	private String preProcessHtml(String html) {

		// Replace rendered wiki classes with inline styles
		String htmlCopy = html;

		// Matches only these exact class attribute strings, including their quote style, and swaps
		// them for inline styles.
		htmlCopy = htmlCopy
						.replaceAll(
										"<div class=\"preformattedContent panelContent\">",
										"<div style=\"border: 1px solid #cccccc;border-radius: 3px 3px 3px 3px;margin: 9px 0;background: #f5f5f5; line-height: 1.33333333333333;padding: 9px 12px;display: block;\">");
		htmlCopy = htmlCopy.replaceAll("<del>", "<strike>");
		htmlCopy = htmlCopy.replaceAll("</del>", "</strike>");
		htmlCopy = htmlCopy.replaceAll("<ins>", "<u>");
		htmlCopy = htmlCopy.replaceAll("</ins>", "</u>");
		htmlCopy = htmlCopy.replaceAll("<table class='confluenceTable'>",
						"<table style='border-collapse:collapse;margin:5px 0 5px 2px;width:auto;'>");
		htmlCopy = htmlCopy
						.replaceAll("<th class='confluenceTh'>",
										"<th style='background: #f0f0f0; border: 1px solid #ccc; padding: 3px 4px 3px 4px; text-align: center;'>");
		htmlCopy = htmlCopy.replaceAll("<td class='confluenceTd'>", "<td style='border:1px solid #ccc;padding:3px 4px 3px 4px;'>");

		return htmlCopy;
	}
}
