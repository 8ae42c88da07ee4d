/*
 * Fills a Word template with export data through XporterProcessor and returns the result as bytes
 * in the format that DocumentFormatManager picks for the from and to extensions. convert runs the
 * steps in a fixed order: resource callback, progress setup, property resolution, processing,
 * field update, optional watermark, save and optional attachments. On any failure other than an
 * interrupt, the error is written into the template itself, and that template is saved and
 * returned instead. The two static helpers run the same processor over a throwaway document built
 * from one string and return plain text or HTML.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word;

import com.aspose.words.Document;
import com.aspose.words.SaveFormat;
import com.aspose.words.SvgSaveOptions;
import com.soldara.jiraxporter.commons.document.builder.api.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.WordIterationHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.XporterProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.resources.XporterLoadResourceHandler;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.AsposeWordUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.EnvironmentType;
import com.soldara.jiraxporter.commons.document.builder.impl.document.DocumentBuilderBase;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AsposeWordConverter extends DocumentBuilderBase implements DocumentBuilder {

	private static final int NUMBER_3 = 3;
	private static final Logger LOGGER = Logger.getLogger(AsposeWordConverter.class);

	/**
	 * Changed in place by convert: it receives the resource callback and resolved properties and,
	 * on failure, the error text.
	 */
	private Document template;
	private ComponentContainer componentContainer;
	private Map<String, List<Map<String, Object>>> data;
	private DocumentFormatManager documentFormatManager;
	private String fromExtension;
	private String toExtension;
	/**
	 * When true, convert adds a watermark to the processed document before saving it.
	 */
	private boolean isTrialVersion = false;
	private Map<String, Object> properties;

	public AsposeWordConverter(final Document template, final ComponentContainer componentContainer,
			Map<String, List<Map<String, Object>>> data, DocumentFormatManager documentFormatManager,
			String fromExtension, String toExtension, boolean isTrialVersion, final Map<String, Object> properties) {
		this.template = template;
		this.componentContainer = componentContainer;
		this.data = data;
		this.documentFormatManager = documentFormatManager;
		this.fromExtension = fromExtension;
		this.toExtension = toExtension;
		this.isTrialVersion = isTrialVersion;
		this.properties = properties;
	}

	@Override
	public byte[] convert(ProcessParameters processParameters) throws Exception {
		Document doc = null;
		ByteArrayOutputStream cache = null;

		LOGGER.info("Word export document started...");

		try {

			// Each call gets a fresh model. The same instance goes to property resolution and
			// processing, and later supplies the component container and fields used for
			// attachments.
			DataProcessingModel dataProcessing = new DataProcessingModel(EnvironmentType.Tests);
			XporterProcessor xporter = new XporterProcessor(data, WordIterationHelper.iterationDefinition(),
					componentContainer);

			// Resolve external resources through the component container
			if (!dataProcessing.isDevelopmentEnvironment()) {
				// Skipped in the development environment, so resources there are loaded without
				// the container's handler.
				template.setResourceLoadingCallback(new XporterLoadResourceHandler(componentContainer));
			}

			// Process export logic
			// Defines progress bar max and current
			processParameters.getExportProgressInfo().setMaxProgress(90);
			// Progress starts at 5 of 90 with a divider of 1; the update before saving moves it to
			// 90.
			processParameters.getExportProgressInfo().setCurrentProgress(5);
			processParameters.getExportProgressInfo().setDivider(1);

			AsposeWordUtils.resolveProperties(template, data, dataProcessing);

			// All later steps use the returned document, not the template; the template is kept
			// only for the error path.
			doc = xporter.process(template, processParameters, dataProcessing);

			// As iteration process is finished, we will update all the Fields in the
			// document
			doc.updateFields();

			if (dataProcessing.isTestsEnvironment()) {
				// Refresh export progress after the iteration phase
				processParameters.getExportProgressInfo().updateProgress(componentContainer.getExportProgressManager());
			}

			// Adds trial version watermark
			if (isTrialVersion) {
				LOGGER.debug("Writing water mark");
				// Only trial versions get the watermark, and it is applied after the field update,
				// so it is not affected by that step.
				super.writeWaterMark(doc);
			}

			cache = new ByteArrayOutputStream();

			if (dataProcessing.isDevelopmentEnvironment()) {
				// Takes the fourth '/'-separated segment of the original file name and cuts it at
				// its first dot, e.g. 'a/b/c/report.v2.docx' gives 'report'. A name with fewer
				// than four segments throws and ends in the error path below. This copy is always
				// written as .docx, whatever the target format.
				String newFileName = template.getOriginalFileName().split("\\/")[NUMBER_3].split("\\.")[0];
				doc.save(String.format("./export/%s_EXPORT.docx", newFileName));
			}

			// Defines progress bar max and current
			if (dataProcessing.isTestsEnvironment()) {
				// Sets progress to 90 with PROCESSING status before the save; that is the last
				// progress report in convert.
				componentContainer.getExportProgressManager().updateProgress(
						processParameters.getExportProgressInfo(), 90, ExportProgressStatus.PROCESSING);
			}
			
			// conversion flow for the reports
			int saveFormat = documentFormatManager.getSaveFormat(fromExtension, toExtension);
			// SVG is saved with options so that images are embedded in the output; every other
			// format is saved from its format number alone.
			if (SaveFormat.SVG == saveFormat) {
				SvgSaveOptions svgSaveoptions = new SvgSaveOptions();
				svgSaveoptions.setExportEmbeddedImages(true);
				doc.save(cache, svgSaveoptions);
			}
			else{
				doc.save(cache, saveFormat);
			}
				
			// includeAttachments is given the stream that already holds the saved document, so
			// this must come after the save.
			if (processParameters.isToIncludeAttachments()) {
				includeAttachments(cache, dataProcessing.getComponentContainer(), dataProcessing.getFields());
			}

			return cache.toByteArray();
		}

		catch (XporterInterruptException ex) {
			// This handler comes before the generic one, so a cancel stops the process and is
			// rethrown rather than turned into an error document.
			LOGGER.info("Export canceled - processId: " + processParameters.getExportProgressInfo().getProcessId());
			processParameters.stopProcess();

			throw ex;
		}

		catch (Exception e) {
			// Any other failure is not rethrown: the caller receives the template with the error
			// written into it.
			LOGGER.error("An error has occurred while Xporter was generating the Word report.", e);

			// writes the error to the document
			super.writeError(e, template);

			// After the error was printed on the document all previous progress was lost
			// For this reason this does not need to be updated

			// second attempt 
			cache = new ByteArrayOutputStream();
			// Saves the template, not the partly processed doc, using the plain format number; if
			// this save throws, the exception leaves the method.
			template.save(cache, documentFormatManager.getSaveFormat(fromExtension, toExtension));
			LOGGER.info("Document as array. Returning value...");

			return cache.toByteArray();
		}
		finally {
			// Logged whether convert returns, rethrows the interrupt or fails in the fallback
			// save.
			LOGGER.info("Word export document finished.");
		}
	}

	@Override
	public Map<String, Object> getProperties() {
		return this.properties;
	}

	@Override
	public ComponentContainer getComponentContainer() {
		return this.componentContainer;
	}

	/**
	 * Static method used for single processes like in text based fields
	 * 
	 * @param text
	 *            Value string that we want to process
	 * @param data
	 *            Current document data context
	 * @param componentContainer
	 *            Current processing component container
	 * @return String containing the document processing results
	 * @throws Exception
	 *             Exception
	 */
	public static synchronized String processText(String text, Map<String, List<Map<String, Object>>> data,
			ComponentContainer componentContainer, ProcessParameters processParamenters) throws Exception {
		// Both static helpers are synchronized on the class, so only one call to processText or
		// processHTML runs at a time.
		Document tempDoc = new Document();
		com.aspose.words.DocumentBuilder tempBuilder = new com.aspose.words.DocumentBuilder(tempDoc);

		// The text is written into a new, empty document so the processor can treat it like a
		// template.
		tempBuilder.write(text);

		// No resource callback, progress setup or property resolution is applied here, unlike in
		// convert.
		DataProcessingModel dataProcessing = new DataProcessingModel(EnvironmentType.Tests);
		XporterProcessor xporter = new XporterProcessor(data, WordIterationHelper.iterationDefinition(),
				componentContainer);

		// Executes processes
		Document resultDoc = xporter.process(tempDoc, processParamenters, dataProcessing);

		// Form-feed characters are stripped from the extracted text so that only plain text is
		// returned.
		return resultDoc.getText().replaceAll("\f", "");
	}

	public static synchronized String processHTML(String text, Map<String, List<Map<String, Object>>> data,
			ComponentContainer componentContainer, ProcessParameters processParamenters) throws Exception {
		// Same steps as processText up to processing; only the output step differs.
		Document tempDoc = new Document();
		com.aspose.words.DocumentBuilder tempBuilder = new com.aspose.words.DocumentBuilder(tempDoc);

		tempBuilder.write(text);

		DataProcessingModel dataProcessing = new DataProcessingModel(EnvironmentType.Tests);
		XporterProcessor xporter = new XporterProcessor(data, WordIterationHelper.iterationDefinition(),
				componentContainer);

		// Executes process
		Document resultDoc = xporter.process(tempDoc, processParamenters, dataProcessing);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		resultDoc.save(baos, SaveFormat.HTML);

		// The HTML is saved in UTF-8 by default, so the bytes are decoded as UTF-8.
		return new String(baos.toByteArray(), StandardCharsets.UTF_8);
	}
}
