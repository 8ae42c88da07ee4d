/*
 * Implements a Jira workflow post function that renders the transitioning issue through a
 * configured template and then delivers the resulting document. execute reads the function
 * arguments and builds the document into a UUID-named file in the plugin temporary folder. It
 * resolves ${...} and $name mappings in the configured file name with getFields and applyMappings.
 * It then either sends the file to a file server or copies it to the resolved path, and can also
 * attach it to the issue. The temporary file is the hand-off between these steps, and
 * deleteTempFile removes it at the end; the static helpers take all their state as arguments.
 */
package com.soldara.jiraxporter.workflow;

import com.aspose.words.Document;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.commons.document.builder.api.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.FieldModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.PatternProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.resources.XporterLoadResourceHandler;
import com.soldara.jiraxporter.commons.document.builder.impl.common.utils.XporterDocumentUtils;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.export.api.integration.fileserver.FileServer;
import com.soldara.jiraxporter.export.api.integration.fileserver.FileServerLookup;
import com.soldara.jiraxporter.mapping.XporterFieldRetriever;
import com.soldara.jiraxporter.rest.services.XporterTemplatesService;
import com.soldara.jiraxporter.security.AsymmetricCipherImpl;
import com.soldara.jiraxporter.utils.FieldMapper;
import com.soldara.jiraxporter.utils.LicenseManager;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Jira invokes execute with the transition variables and the arguments saved in this function's
 * configuration.
 */
public class CreateDocumentFunction extends AbstractJiraFunctionProvider {

	private static final org.apache.log4j.Logger LOGGER = Logger
			.getLogger(CreateDocumentFunction.class);
	/**
	 * Shared codec used to decode the filename and attachFilename arguments, which may be stored
	 * Base64-encoded.
	 */
	private static final Base64 B64 = new Base64();
	/**
	 * Charset name used when decoding those names and when encoding text before applyMappings
	 * loads it as a document.
	 */
	private static final String UTF_8 = "UTF-8";
	/**
	 * Cipher singleton obtained when the function object is constructed.
	 */
	private final AsymmetricCipherImpl asyncCipher = AsymmetricCipherImpl
			.getInstance();

	/**
	 * Every exception, including a missing template or argument, is caught by the outer catch and
	 * only logged, so a failing export does not abort the workflow transition.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps)
			throws WorkflowException {
		try {
			// Skip the post function when the license is not valid
			if (!LicenseManager.getInstance()
					.isLicenseKeyValidOrCommercialExpiredLicense()) {
				LOGGER.warn("Invalid Xporter for JIRA Licensing. Skipping post function.");
				return;
			}
			LOGGER.debug("Enter in POST FUNCTION");

			MutableIssue issue = getIssue(transientVars);

			// The outputFormat, toAttach, toAttachAnotherName, attachFilename, template and
			// filename arguments are needed here; a missing one makes toString throw, and the
			// outer catch logs it.
			String outputFormat = args.get("outputFormat").toString();
			String toAttach = args.get("toAttach").toString();
			String toAttachWithAnotherFilename = args.get("toAttachAnotherName").toString();
			// Decode attachFilename
			String attachFilename = Base64.isBase64(args.get("attachFilename").toString())
					? new String(B64.decode((String) args.get("attachFilename")), UTF_8).toString()
					: (String) args.get("attachFilename");
			String template = args.get("template").toString();
			String uploadFile = null;
			Integer serverName = null;
			// uploadFile and server are optional. A missing uploadFile argument or a non-numeric
			// server lands in the catch, which turns uploading off and clears the server id; an
			// empty server string also gives null.
			try {
				uploadFile = args.get("uploadFile").toString();
				serverName = (args.get("server") == null || "".equals(args
						.get("server"))) ? null : Integer
						.parseInt((String) args.get("server"));
			} catch (Exception e) {
				uploadFile = "off";
				serverName = null;
			}
			// Decode File Name
			String fileNameOriginal = Base64.isBase64(args.get("filename").toString())
					? new String(B64.decode((String) args.get("filename")), UTF_8).toString()
					: (String) args.get("filename");
			// fileNameOriginal keeps the unresolved pattern for the folder check further down,
			// while fileName is rewritten once its mappings are resolved.
			String fileName = Base64.isBase64(args.get("filename").toString())
					? new String(B64.decode((String) args.get("filename")), UTF_8).toString()
					: (String) args.get("filename");
			
			
			LOGGER.debug("POST FUNCTION Params:");
			LOGGER.debug("Filename: " + fileName + ", " + "Template: "
					+ template + ", " + "OutputFormat: " + outputFormat + ", "
					+ "isToAttach: " + toAttach + ", " + "uploadFile: "
					+ uploadFile + ", " + "ServerName: " + serverName);

			// With attaching off and no output path there is nowhere to deliver the document, so
			// the function stops before rendering anything.
			if ("off".equals(toAttach)
					&& (fileName == null || "".equals(fileName.trim()))) {
				LOGGER.error("Unable to export issue using the xporter Post Function. At least on of the input parameters should be filled: Attach(On) or the file name path.");
				return;
			}

			// Generate random filename
			String tempFile = (UUID.randomUUID().toString()) + "."
					+ outputFormat.toLowerCase();

			// The temporary path is concatenated directly with file names below, so it has to end
			// with a separator; mkdir creates only the last folder level. With output format PDF,
			// for example, the temporary name is a random UUID followed by .pdf.
			String jiraTMPPath = XporterTemplatesService.buildTMPPath();
			File jiraTMPDir = new File(jiraTMPPath);
			if (!jiraTMPDir.exists())
				jiraTMPDir.mkdir();

			ApplicationUser appUser = getCallerUser(transientVars, args);
			// The caller is re-read from the user manager by username for the document builder,
			// while appUser itself is used for field mapping and as the attachment author.
			ApplicationUser user = null != appUser ? ComponentAccessor
					.getUserManager().getUserByName(appUser.getUsername())
					: null;
			XporterTemplate xporterTemplate;
			// A null result from either lookup makes the getFilename call below throw, which
			// abandons the export through the outer catch.
			if (null != args.get("templateId")) {
				// Look up the template by its file UID
				xporterTemplate = StaticAccessor
						.getXporterTemplateAOService().getByFileUid(
								args.get("templateId").toString());
			} else {
				// Look up the template by its file name
				xporterTemplate = StaticAccessor
						.getXporterTemplateAOService().getByFileName(template);
			}

			// Build document generation parameters based on sent values
			XporterDocGenParameters xporterDocGenParameters = new XporterDocGenParameters(
					issue.toString(), xporterTemplate.getFilename(),
					outputFormat, true, "", "", "", null, "false", false,
					issue.getKey(), null);
			// The parameters are marked as coming from a post function before the builder is
			// looked up with them.
			xporterDocGenParameters.setFromPostFunctions(true);

			loadExportAttachmentsConfiguration();

			// Mappings are taken from the template file so the builder resolves only what the
			// template uses; the single transitioning issue is the whole issue list.
			List<String> usedMappings = XporterUtils
					.getTemplateUsedMappings(xporterDocGenParameters
							.getTemplate());
			List<Issue> issuesList = new ArrayList<>();
			issuesList.add(issue);
			ProcessParameters processParams = ProcessParameters.create(XporterExecutionContext.DOCUMENT_POST_FUNCTION, new ExportProgressInfo(UUID.randomUUID().toString()));
			DocumentBuilder dBuilder = StaticAccessor.getDocumentBuildLookup()
					.lookup(XporterUtils
							.getTemplateExtension(xporterTemplate.getFilename()), outputFormat, user,
							issuesList, xporterDocGenParameters, null,
							usedMappings, processParams);
			// The rendered bytes go to the temporary file, which is the single source for the
			// upload, the local copy and the attachment.
			generateFile(tempFile, jiraTMPPath,
					dBuilder.convert(processParams));

			// Read just created file
			InputStream uploadFileInputStream = new FileInputStream(new File(
					jiraTMPPath + tempFile));

			// Built from the builder's component container so that applyMappings loads the name
			// text with the same resource handling as the document.
			XporterLoadResourceHandler xporterLoadResourceHandler = new XporterLoadResourceHandler(
					dBuilder.getComponentContainer());

			// Resolve field mappings used in the file name
			if (fileName != null && !"".equals(fileName.trim())) {
				// Fields are gathered for mappings found in the name itself as well as in the
				// template, then substituted. For example, ${Key}.docx with Key mapped to PRJ-7
				// becomes PRJ-7.docx.
				Map<String, Object> fields = getFields(issue, appUser,
						fileName, xporterDocGenParameters, false, dBuilder.getProperties());
				// Afterwards, only the last backslash-separated segment is sanitized, and carriage
				// returns and form feeds are stripped from the whole name.
				fileName = applyMappings(fileName, fields, false, issue,
						xporterDocGenParameters, xporterLoadResourceHandler,
						dBuilder.getComponentContainer());
				// Sanitize filename
				fileName = filenameValidate(fileName).replaceAll("\r", "")
						.replaceAll("\f", "");
				LOGGER.debug("Transformed filename: " + fileName);
			}

			// Upload and local copy exclude each other. With upload on, the resolved name goes to
			// the file server picked by the server id, and a null lookup result skips sending.
			if ("on".equalsIgnoreCase(uploadFile)) {
				FileServer fileServer = new FileServerLookup().lookup(
						serverName, fileName, jiraTMPPath + tempFile,
						xporterDocGenParameters, dBuilder.getProperties(), false, dBuilder.getComponentContainer());
				if (null != fileServer) {
					fileServer.sendFile();
				}
			} else {
				// Create the file in the configured path
				try {
					// The resolved path must stay under the fixed folder part of the configured
					// pattern, so mapped values containing separators or .. cannot move the file
					// elsewhere. This failure, like any copy error, is only logged, and attaching
					// still runs.
					if (!isInsideConfiguredFolder(fileNameOriginal, fileName)) {
						LOGGER.error("Unable to copy the result file to the file configurated, the resolved path is outside the configured folder: "
								+ fileName);
						throw new IOException("Resolved path outside configured folder: " + fileName);
					}
					// Create phisycally the file
					FileOutputStream configureFile = new FileOutputStream(
							fileName);
					// Copy the report to the new physical file
					IOUtils.copy(
							new FileInputStream(new File(jiraTMPPath + tempFile)),
							configureFile);
					configureFile.close();
				} catch (Exception e) {
					LOGGER.error(
							"Unable to copy the result file to the file configurated: "
									+ fileName, e);
				}

			}

			// The attachment name is worked out in two stages: first a default from the last
			// segment of the resolved file name, or the temporary name when there is none, then an
			// optional custom name.
			if ("on".equalsIgnoreCase(toAttach)) {
				LOGGER.debug("Is to attach file to Issue.");
				String defaultFileName = "";
				// Derive the default attachment name from the output file name
				if (fileName != null && !"".equalsIgnoreCase(fileName)) {
					// Mappings are applied again to the already resolved name. If the name has no
					// File.separator, the whole name is the default; on Unix, /out/PRJ-7.docx
					// gives PRJ-7.docx.
					fileName = applyMappings(fileName,
							getFields(issue, appUser, fileName, xporterDocGenParameters,
									false, dBuilder.getProperties()), false, issue,
							xporterDocGenParameters, xporterLoadResourceHandler,
							dBuilder.getComponentContainer());
					if (fileName.contains(File.separator))
						defaultFileName = fileName.substring(
								fileName.lastIndexOf(File.separator) + 1, fileName.length());
					else
						defaultFileName = fileName;

				} else {
					defaultFileName = tempFile;
				}

				String finalAttachFileName = "";
				// A toAttachAnotherName value of on selects the default name. Any other value uses
				// attachFilename, falling back to the default when that argument is empty.
				if ("on".equalsIgnoreCase(toAttachWithAnotherFilename)) {
					LOGGER.debug("Using the same file name.");
					finalAttachFileName = defaultFileName;
				} else {
					LOGGER.debug("Using a custom file name.");
					finalAttachFileName = applyMappings(attachFilename,
							getFields(issue, appUser, attachFilename, xporterDocGenParameters,
									false, dBuilder.getProperties()),
							false, issue, xporterDocGenParameters,
							xporterLoadResourceHandler, dBuilder.getComponentContainer());
					// Default file name
					if ("".equals(attachFilename)) {
						LOGGER.debug("No custom file name defined, using the same file name...");
						finalAttachFileName = defaultFileName;
					} else
						finalAttachFileName = applyMappings(attachFilename,
								getFields(issue, appUser, attachFilename, xporterDocGenParameters,
										false, dBuilder.getProperties()),
								false, issue, xporterDocGenParameters,
								xporterLoadResourceHandler, dBuilder.getComponentContainer());
					LOGGER.debug("Custom file name: " + finalAttachFileName);
				}

				// An empty final name skips attaching and logs an error instead.
				if (finalAttachFileName != null
						&& !"".equals(finalAttachFileName)) {
					LOGGER.debug("Attaching the file to current issue");
					File fileToAttach = new File(jiraTMPPath + tempFile);
					// The content type is derived from the output file type together with the
					// template's extension.
					String contentType = XporterUtils.getContentType(
							xporterDocGenParameters.getFileType(),
							XporterUtils
									.getTemplateExtension(xporterDocGenParameters
											.getTemplate()));
					LOGGER.debug("ContentType: " + contentType);
					LOGGER.debug("Is to attach filte to Issue.");
					LOGGER.debug("File name: " + finalAttachFileName);

					String attachFileNameNoPath = finalAttachFileName;
					// Keeps only the text after the last File.separator character.
					if (attachFileNameNoPath.contains(File.separator)) {
						int barIndex = attachFileNameNoPath
								.lastIndexOf(File.separator);
						if (barIndex != -1)
							attachFileNameNoPath = attachFileNameNoPath
									.substring(barIndex + 1, attachFileNameNoPath.length());
					}

					// The attachment is created from the temporary file under the path-free name,
					// or under the temporary name if that is empty, with appUser as the author.
					CreateAttachmentParamsBean newAttach = new CreateAttachmentParamsBean.Builder(
							fileToAttach,
							attachFileNameNoPath != null
									&& !"".equals(attachFileNameNoPath) ? attachFileNameNoPath
									: tempFile, contentType, appUser, issue)
							.build();
					ComponentAccessor.getAttachmentManager().createAttachment(
							newAttach);
				} else
					LOGGER.error("Unable to attach file to current issue due to file name issues. Please see the post function configuration.");
			}
			uploadFileInputStream.close();
			// The temporary file is removed only after every delivery step above has read it.
			deleteTempFile(tempFile, jiraTMPPath);
		} catch (Exception e) {
			LOGGER.error("Error performing post function", e);
		}
	}

	/**
	 * Delete the temporary file - just created
	 * 
	 * @param tempFile
	 */
	public static void deleteTempFile(String tempFile, String jiraTMPPath) {
		// Never throws: a file that does not exist is ignored, and failed or throwing deletes are
		// only logged.
		try {
			File toDeleteFile = new File(jiraTMPPath + tempFile);
			if (toDeleteFile.exists()) {
				if (toDeleteFile.delete())
					LOGGER.debug("Temporary file successfuly deleted: "
							+ jiraTMPPath + tempFile);
				else
					LOGGER.error("Unable to delete temporary file: "
							+ jiraTMPPath + tempFile);
			}
		} catch (Exception e) {
			LOGGER.error("Unable to delete temporary file : " + jiraTMPPath
					+ tempFile + " ,at the end of the post function", e);
		}
	}

	/**
	 * Get fields supposing that there is no exception while processing this
	 * 
	 * @param issue
	 * @param user
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getFields(MutableIssue issue, ApplicationUser user,
			String docText, XporterDocGenParameters xporterDocGenParameters,
			Boolean fromSendReportPostFunction, Map<String, Object> properties) {

		// Build
		Map<String, Object> fields = new HashMap<String, Object>();
		// The bracketed pattern matches ${name}. The bare pattern matches $ followed by letters
		// and digits, and that run may be empty, so a lone $ or the $ of ${ yields an empty name.
		String rxFieldsWithBrackets = "\\$\\{([^\\{\\}]+)\\}";
		String rxFieldsNoBrackets = "\\$[a-zA-Z0-9]*";

		try {
			// Names found in the text are added once each to the template's used mappings, so a
			// single FieldMapper call resolves both. For example, text ${Key}_$Summary adds Key,
			// the empty name and Summary.
			Map<String, XporterFieldRetriever.Mapper> fieldsRetriever = XporterFieldRetriever
					.getFieldRetriever();
			List<String> usedMappings = XporterUtils
					.getTemplateUsedMappings(xporterDocGenParameters
							.getTemplate());

			Matcher m1 = Pattern.compile(rxFieldsWithBrackets).matcher(docText);
			while (m1.find()) {
				// Takes the text between the first { and the last }, which for this pattern equals
				// group 1.
				String textMapping = m1.group(0).substring(
						m1.group(0).indexOf("{") + 1, m1.group(0).lastIndexOf("}"));
				if (!usedMappings.contains(textMapping))
					usedMappings.add(textMapping);
			}

			Matcher m2 = Pattern.compile(rxFieldsNoBrackets).matcher(docText);
			while (m2.find()) {
				String textMapping = m2.group(0).replace("$", "");
				if (!usedMappings.contains(textMapping))
					usedMappings.add(textMapping);
			}

			fields = FieldMapper.getDefaultMappings(issue, user, null,
					usedMappings, fieldsRetriever, xporterDocGenParameters, properties);
		}
		// This should not happen...
		catch (XporterInterruptException e) {
			LOGGER.info("This is not supposed to happen.");
		}
		return fields;
	}

	/**
	 * Delegates to the full overload with keepHTML false, which is passed on to
	 * processFieldHelper.
	 */
	public static String applyMappings(String text, Map<String, Object> fields,
			Boolean fromSendReportPostFunction, MutableIssue issue,
			XporterDocGenParameters xporterDocGenParameters,
			XporterLoadResourceHandler xporterLoadResourceHandler, ComponentContainer componentContainer) {
		return applyMappings(text, fields, fromSendReportPostFunction, issue,
				xporterDocGenParameters, xporterLoadResourceHandler, componentContainer, false);
	}
	
	/**
	 * Replacement runs in three passes over a plain-text copy: function mappings inside ${...},
	 * then plain ${name}, then $name. On any exception the method returns whatever result held
	 * last, which is the unchanged input if loading the text as a document fails.
	 */
	public static String applyMappings(String text, Map<String, Object> fields,
			Boolean fromSendReportPostFunction, MutableIssue issue,
			XporterDocGenParameters xporterDocGenParameters,
			XporterLoadResourceHandler xporterLoadResourceHandler, ComponentContainer componentContainer, boolean keepHTML) {

		String result = text;
		String rxFieldsWithBrackets = "\\$\\{([^\\{\\}]+)\\}";
		// The bare pattern takes letters and digits only. Whitespace, braces, other non-word
		// characters and underscores end the name, so $Key_x yields Key.
		String rxFieldsNoBrackets = "\\$([^\\{\\}\\s\\W\\_]+)";

		// Extract Fields using the regex
		Matcher m1 = Pattern.compile(rxFieldsWithBrackets).matcher(result);
		ArrayList<String> fieldOnText = new ArrayList<String>();
		LinkedHashSet<String> fieldsOnDocument = new LinkedHashSet<String>();
		HashMap<String, ArrayList<FunctionField>> functionFieldsOnDocument = new HashMap<String, ArrayList<FunctionField>>();

		while (m1.find()) {
			fieldOnText.add(m1.group(0));
		}

		// The ${...} occurrences collected above are normalized into a document field set and a
		// function field map.
		XporterBuilderUtils.normalizeFieldList(fieldOnText, fieldsOnDocument,
				functionFieldsOnDocument);

		Map<CustomField, String[]> customFieldMap = FieldMapper
				.getCustomfieldmap();

		List<String> customFieldsNameList = new ArrayList<String>();
		for (Map.Entry<CustomField, String[]> curEntry : customFieldMap.entrySet())
			for (String fieldName : curEntry.getValue()) {
				customFieldsNameList.add(fieldName);
			}

		// Replace Function Fields with the respective data
		try {
			// Text correction to properly be imported to a Aspose Document
			String textReviewd = text.replaceAll("\r\n", "<br/>").replaceAll(
					"\n", "<br/>");
			InputStream stream = new ByteArrayInputStream(
					textReviewd.getBytes(UTF_8));

			// Line breaks were turned into <br/> so the loader treats the text as markup, using
			// the handler's resource-loading options.
			Document documentFromText = new Document(
					stream, XporterDocumentUtils.getLoadingOptionsForResourceLoading(xporterLoadResourceHandler));
			// Update extra parameter to indicate to skip the mapping
			// processing for dynamic mappings.
			xporterDocGenParameters.setRenderingToEmailFields(true);
			// The document's trimmed plain text becomes the working copy that every replacement
			// edits, while m1 still scans the original text.
			String resultAfterProcessFunctionFields = documentFromText
					.getText().trim();

			// The same field map serves as both data arguments of the processing model used to
			// parse each placeholder.
			DataProcessingModel dataProcessing = new DataProcessingModel(null,
					fields, fields, componentContainer);

			PatternProcessor pp = new PatternProcessor(dataProcessing);

			// Extract mappings to use regular expression
			m1.reset();
			// Because the matcher was built over the original text, the reset rescans those
			// placeholders while replacements go into the working copy.
			while (m1.find()) {
				// Resolve function mappings like ${...}
				FieldModel fm = (FieldModel) pp.extractFieldData(m1.group(0));
				// Placeholders for which the processor reports no field name are left for the
				// later passes.
				if (null != fm.getFieldName()) {
					try {
						// A field missing from the map throws on toString. That lands in the
						// catch, which erases the placeholder from the result.
						String processFunctionResult = (String) XporterUtils
								.processFieldHelper(fm,
										fields.get(fm.getFieldName())
												.toString(), componentContainer, fields, keepHTML);
						resultAfterProcessFunctionFields = resultAfterProcessFunctionFields
								.replaceAll(
										Pattern.quote(m1.group(0)),
										Matcher.quoteReplacement(processFunctionResult));
					} catch (Exception ex) {
						// Log Error information
						LOGGER.error("Error replacing function mapping...Maybe this mapping does not exist!");
						resultAfterProcessFunctionFields = resultAfterProcessFunctionFields
								.replaceAll(Pattern.quote(m1.group(0)), "");
					}
				}
			}

			// Restore the mapping processing for dynamic mappings.
			xporterDocGenParameters.setRenderingToEmailFields(false);

			// Replace Non-Function Fields - like ${key} or $key
			m1.reset();
			// Second pass: each ${name} whose name is a key in the map has every occurrence
			// replaced by that value's text at once. Unknown names are left as written.
			while (m1.find()) {
				if (null != fields.get(m1.group(1))) {
					resultAfterProcessFunctionFields = resultAfterProcessFunctionFields
							.replaceAll(Pattern.quote(m1.group(0)),
									Matcher.quoteReplacement(fields.get(m1.group(1)).toString()));
				}
			}

			result = resultAfterProcessFunctionFields;
			// The bare-form scan runs over the output of the first two passes, so text produced by
			// earlier replacements can itself match. For example, with Key mapped to PRJ-7, Report
			// $Key becomes Report PRJ-7.
			Matcher m2 = Pattern.compile(rxFieldsNoBrackets).matcher(result);
			while (m2.find()) {
				String key = "$" + m2.group(1);
				if (null != fields.get(m2.group(1))) {
					resultAfterProcessFunctionFields = resultAfterProcessFunctionFields
							.replaceAll(Pattern.quote(key),
									Matcher.quoteReplacement(fields.get(m2.group(1)).toString()));
				}
			}

			result = resultAfterProcessFunctionFields;
		} catch (UnsupportedEncodingException e) {
			LOGGER.debug(
					"UnsupportedEncodingException while replacing Function Fields in post function",
					e);
		} catch (Exception e) {
			LOGGER.debug(
					"Exception while replacing Function Fields in post function",
					e);
		}
		return result;
	}

	/**
	 * The base folder is the configured name cut at its first $, then after its last / or \. For
	 * example, /exports/${Key}.docx gives /exports/: a resolved /exports/PRJ-7.docx passes, while
	 * /exports/../etc/x fails after canonicalization. With no separator the base is the working
	 * directory, and Path.startsWith compares whole name elements, so /exportsX is not inside
	 * /exports.
	 */
	private static boolean isInsideConfiguredFolder(String configuredName,
			String resolvedName) throws IOException {
		int mappingIndex = configuredName.indexOf('$');
		String fixedPart = mappingIndex == -1 ? configuredName
				: configuredName.substring(0, mappingIndex);
		int separatorIndex = Math.max(fixedPart.lastIndexOf('/'),
				fixedPart.lastIndexOf('\\'));
		String baseDir = separatorIndex == -1 ? "" : fixedPart.substring(0,
				separatorIndex + 1);
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(resolvedName).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}

	/**
	 * Only the text after the last backslash has runs of \ : " * ? < > | replaced by a single
	 * underscore; the prefix is kept as is. C:\out\a?b.docx becomes C:\out\a_b.docx, and a name
	 * without a backslash is cleaned in full. The input needs at least one character other than a
	 * backslash, otherwise split returns no elements and indexing throws.
	 */
	public static String filenameValidate(String result) {
		String[] splits = StringUtils.split(result, "\\");
		String newFilename = splits[splits.length - 1].replaceAll("[\\\\:\"*?<>|]+", "_");
		return result.substring(0, result.lastIndexOf("\\") + 1) + newFilename;
	}

	/**
	 * Orders strings by decreasing length, with equal lengths counting as equal; a, abc, ab sorts
	 * to abc, ab, a.
	 */
	public static class FIELDSORDENATORBYLENGTH implements Comparator<String> {

		@Override
		public int compare(String s1, String s2) {
			return s1.length() > s2.length() ? -1
					: (s1.length() == s2.length()) ? 0 : 1;
		}
	}

	/**
	 * Returns the stored EXPORT_ATTACHMENTS setting, or the string false when the setting or its
	 * value is absent.
	 */
	public static String loadExportAttachmentsConfiguration() {
		XporterSetting exportAttachs = StaticAccessor.getXporterSettingsAOService()
				.getByKey("EXPORT_ATTACHMENTS");
		if (exportAttachs != null && exportAttachs.getSettingValue() != null)
			return exportAttachs.getSettingValue();
		else
			return "false";
	}

	/**
	 * Writes the rendered bytes to the temporary path, creating or overwriting the file.
	 */
	private void generateFile(String tempFile, String jiraTMPPath,
			byte[] reportData) throws XporterInterruptException, IOException {
		File f = new File(jiraTMPPath + tempFile);

		// Writing file
		FileOutputStream fos = new FileOutputStream(f.getAbsolutePath());
		fos.write(reportData);
		fos.close();
	}
}
