package com.soldara.jiraxporter.base.config;

import com.aspose.cells.Workbook;
import com.aspose.words.Document;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.AsposeExcelUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.AsposeWordUtils;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.rest.services.XporterTemplatesService;
import com.soldara.jiraxporter.utils.TemplateScopes;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Loads the pre-installed Xporter Templates and the default settings.
 * 
 */
public class XporterPostInstallEvent {

	/**
	 * Pre-installed templates scope.
	 */
	final static Map<String, Boolean> MULTISCOPES = new HashMap<String, Boolean>();

	/**
	 * Enables the template scopes with ids 2, 3, 4 and 5.
	 */
	static {
		// Every scope id gets an entry, so disabled scopes are present with false rather than
		// missing.
		for (final TemplateScopes temp : TemplateScopes.values()) {
			if (temp.getId().equalsIgnoreCase("2")
					|| temp.getId().equalsIgnoreCase("3")
					|| temp.getId().equalsIgnoreCase("4")
					|| temp.getId().equalsIgnoreCase("5")) {
				MULTISCOPES.put(temp.getId(), true);
			} else {
				MULTISCOPES.put(temp.getId(), false);
			}
		}
	}

	/**
	 * Pre-installed templates scope.
	 */
	final static Map<String, Boolean> SCOPE = new HashMap<String, Boolean>();
	/**
	 * Enables only the template scope with id 4.
	 */
	static {
		// The same rule as above applies, but only id 4 is enabled.
		for (final TemplateScopes temp : TemplateScopes.values()) {
			if (temp.getId().equalsIgnoreCase("4")) {
				SCOPE.put(temp.getId(), true);
			} else {
				SCOPE.put(temp.getId(), false);
			}
		}
	}

	/**
	 * List of pre-installed templates. The pre-installed objects are instances
	 * of PreInstalledTemplate class.
	 * 
	 * @see PreInstalledTemplate
	 */
	final static PreInstalledTemplate[] LISTOBJ = new PreInstalledTemplate[] {
			new PreInstalledTemplate(
					"Issue Details Excel",
					"Exports issue information to a excel sheet, including subtasks, linked issues and worklogs. This template only works with Xporter for JIRA 4 and above.",
					"IssueDetailsExcel.xlsx", SCOPE, "Template-preinstalled-1"),
			new PreInstalledTemplate(
					"Issue List Excel",
					"Template used to export a search filter result to a excel spreasheet with some formulas. Requires Xporter for JIRA 4 and above.",
					"IssueListExcel.xlsx", MULTISCOPES,
					"Template-preinstalled-2"),
			new PreInstalledTemplate(
					"Issue QR Code",
					"A template that exports some issue fields and a QR code with a link to the URL of the issue. The QR Code is being generated with the QR Code Generator, it is possible to customize the QR Code size, quality and colors. This template has been designed to export single issues and multiple issues. ",
					"IssueQRCode.docx", SCOPE, "Template-preinstalled-3"),
			new PreInstalledTemplate(
					"Sample Bulk Export With TOC",
					"A template that demonstrates how bulk issues can be exported with static content, i.e., with a custom cover and static content on the middle of the issues. This template generates a Table of Contents. ",
					"SampleBulkExportWithTOC.docx", MULTISCOPES,
					"Template-preinstalled-4"), };

	final static Logger LOGGER = Logger
			.getLogger(XporterPostInstallEvent.class);

	/**
	 * Prepares the pre-installed Xporter Tempaltes and adds them to the
	 * database.
	 */
	public void getListFiles() {
		// Each install catches its own exceptions, so one failed template does not stop the rest.
		for (final PreInstalledTemplate fileTempObj : LISTOBJ) {
			install(fileTempObj);
		}
	}

	/**
	 * Adds the pre-installed template to the Xporter database.
	 * 
	 * @param fileTempObj
	 *            The pre-installed template.
	 */
	public void install(final PreInstalledTemplate fileTempObj) {
		try {
			// Templates whose file name is already registered are skipped, so repeated runs add no
			// duplicates.
			if (!StaticAccessor.getXporterTemplateAOService().existsFile(
					fileTempObj.getFileName())) {
				LOGGER.info("Starting installing template");
				// The classpath resource is looked up by file name, for example
				// "defaultTemplates/IssueDetailsExcel.xlsx".
				final InputStream fileStream = this.getClass()
						.getClassLoader()
						.getResourceAsStream(
								"defaultTemplates/" + fileTempObj.getFileName());
				// The file is stored on disk under its UID, not its file name.
				final String filePath = this.installFile(fileTempObj,
						fileStream);

				// The extension is matched case-insensitively and includes the dot. .xlsx and
				// .xlsm are parsed as workbooks; anything else, such as .docx, is parsed as a Word
				// document.
				final String extension = XporterUtils.getTemplateExtension(fileTempObj.getFileName());
				List<String> usedMappings;
				if (".XLSX".equalsIgnoreCase(extension)
						|| ".XLSM".equalsIgnoreCase(extension)) {
					usedMappings = AsposeExcelUtils
							.getUsedMappings(new Workbook(filePath), false);
				} else {
					usedMappings = AsposeWordUtils.getUsedMappings(
							new Document(filePath), false);
				}

				final Map<String, Boolean> scopesFiles = fileTempObj
						.getScopes();

				// A null description is stored as an empty string.
				StaticAccessor
						.getXporterTemplateAOService()
						.create(fileTempObj.getName(),
								(fileTempObj.getDescription() != null ? fileTempObj
										.getDescription() : ""),
								fileTempObj.getFileName(),
								fileTempObj.getFileUID(), scopesFiles,
								usedMappings);
			}
		} catch (final Exception e) {
			LOGGER.error(
					"An error has occurred while Xporter is trying to install a Template",
					e);
		}
	}

	/**
	 * Adds the pre-installed template file to the Xporter templates path.
	 * 
	 * @param fileTempObj
	 *            The pre-installed template.
	 * @param fileStream
	 *            The file InputStream. You can build it with the following
	 *            command: <strong>InputStream fileStream;
	 *            fileStream=(InputStream
	 *            )this.getClass().getClassLoader().getResourceAsStream
	 *            ("folderPath/fileName"); "</strong>
	 * @return The absolut path of the file that has been installed, or null
	 *         on failure.
	 */
	private String installFile(final PreInstalledTemplate fileTempObj,
			final InputStream fileStream) {
		try {
			LOGGER.info("Starting installing file template");
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			final String templatesPath = XporterTemplatesService
					.buildTemplatesPath();

			final File templatesDir = new File(templatesPath);
			if (!templatesDir.exists()) {
				// mkdir creates only the last directory, so the parent directories must already
				// exist.
				templatesDir.mkdir();
			}
			int inByte;

			bis = new BufferedInputStream(fileStream);

			// The path and UID are joined with no separator, so templatesPath is expected to end
			// with one. For example, the result ends in "Template-preinstalled-1".
			final String filePath = templatesPath + fileTempObj.getFileUID();

			bos = new BufferedOutputStream(new FileOutputStream(new File(
					filePath)));

			// The buffered streams keep this byte-by-byte copy from touching the file once per
			// byte.
			while ((inByte = bis.read()) != -1) {
				bos.write(inByte);
			}
			bis.close();
			bos.close();
			return filePath;
		} catch (final Exception e) {
			LOGGER.error(
					"An error has occurred while Xporter is trying to install a template file",
					e);
			// Failures are logged here and reported to the caller only as null.
			return null;
		}
	}

	/**
	 * Tests if the plugin was already installed. If this is the first time
	 * it's being installed, the model table XporterSetting will have no
	 * entry; if it's an update, the model table XporterSetting will have an
	 * entry value.
	 */
	public Boolean hasSettings() {
		// A non-null value under ENABLE_ALL_PROJECTS_AND_USERS marks an earlier install.
		final XporterSetting currentSetting = StaticAccessor
				.getXporterSettingsAOService().getByKey(
						"ENABLE_ALL_PROJECTS_AND_USERS");
		if (currentSetting != null && currentSetting.getSettingValue() != null) {
			if (currentSetting.getSettingValue() != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Sets the default Xporter Settings.
	 */
	public void applyDefaultSettings() {
		try {
			final XporterSetting currentSetting = StaticAccessor
					.getXporterSettingsAOService().getByKey(
							"ENABLE_ALL_PROJECTS_AND_USERS");
			// An existing row with a value is updated in place. No row, or a row with a null
			// value, leads to create.
			if (currentSetting != null && currentSetting.getSettingValue() != null) {
				StaticAccessor.getXporterSettingsAOService().update(currentSetting.getID(),
						"ENABLE_ALL_PROJECTS_AND_USERS",
						"true");
			} else {
				StaticAccessor.getXporterSettingsAOService().create(
						"ENABLE_ALL_PROJECTS_AND_USERS",
						"true");
			}
		} catch (final Exception e) {
			LOGGER.warn("An error has occurred while getting the current Xporter for JIRA version");
		}
	}

	/**
	 * Installs the pre-installed templates and the default settings when no
	 * settings exist yet.
	 */
	public void execute() {
		// hasSettings gates both steps. Once the setting exists, templates that failed to install
		// are never retried on later runs.
		if (!hasSettings()) {
			this.getListFiles();
			// Settings are written after the templates, so the first-install marker appears only
			// once template installation has been attempted.
			this.applyDefaultSettings();
		}
		LOGGER.info("Templates Loadded");
	}

}
