/*
 * Maps document formats for the export engine: which outputs each template type may produce, the
 * numeric save code passed to the rendering library for a source and target pair, and the HTTP
 * content type for a produced file. The three lookups are independent and share no mutable state.
 * Only getContentType reads the encoding given to the second constructor, which it appends as a
 * charset parameter. getSaveFormat throws UnknownFormatException for any pair it does not list, so
 * loadFormatConfig and getSaveFormat must cover the same pairs.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.format;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.UnknownFormatException;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.commons.document.builder.api.format.InputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.format.XporterOutputFormat;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultDocumentFormatManager implements DocumentFormatManager {

	/**
	 * Charset appended to most content types. The no-argument constructor leaves it null, and
	 * string concatenation then produces the literal text "charset=null".
	 */
	private String encodingProperties;

	public DefaultDocumentFormatManager() {
		// Do nothing
	}

	public DefaultDocumentFormatManager(String encodingProperties) {
		this.encodingProperties = encodingProperties;
	}

	@Override
	public Map<String,List<XporterOutputFormat>> loadFormatConfig() {
		// A new map is built on each call, keyed by input format name. All six word-processing
		// inputs point at one shared list instance, and both spreadsheet inputs share another, so
		// changing the list under one key changes it for the others.
		Map<String,List<XporterOutputFormat>> config = new HashMap<String,List<XporterOutputFormat>>();

		List<XporterOutputFormat> wordConfig = new ArrayList<XporterOutputFormat>();

		wordConfig.add(OutputFormatType.DOCX.toXporterOutputFormat());
		wordConfig.add(OutputFormatType.ODT.toXporterOutputFormat());
		wordConfig.add(OutputFormatType.PDF.toXporterOutputFormat());
		wordConfig.add(OutputFormatType.PNG.toXporterOutputFormat());
		wordConfig.add(OutputFormatType.RTF.toXporterOutputFormat());
		wordConfig.add(OutputFormatType.SVG.toXporterOutputFormat());

		config.put(InputFormatType.DOCX.getName(), wordConfig);
		config.put(InputFormatType.DOCM.getName(), wordConfig);
		config.put(InputFormatType.DOTM.getName(), wordConfig);
		config.put(InputFormatType.DOTX.getName(), wordConfig);
		config.put(InputFormatType.RTF.getName(), wordConfig);
		config.put(InputFormatType.ODT.getName(), wordConfig);

		List<XporterOutputFormat> xlsxConfig = new ArrayList<XporterOutputFormat>();

		xlsxConfig.add(OutputFormatType.PDF.toXporterOutputFormat());
		xlsxConfig.add(OutputFormatType.XLSX.toXporterOutputFormat());

		config.put(InputFormatType.XLSX.getName(), xlsxConfig);
		config.put(InputFormatType.XLSM.getName(), xlsxConfig);

		return config;
	}

	@Override
	public OutputFormatType[] getOutputFormats() {
		return OutputFormatType.values();
	}

	@Override
	public List<String> getOutputFormatsValues() {
		return OutputFormatType.getValues();
	}

	/**
	 * Both arguments are matched case-insensitively, and the first matching rule wins. Within the
	 * Word group, a DOCX target is resolved from the source before any other target is tried.
	 * Example: source "dotx" with the PDF target name skips the four DOCX rules and returns 40.
	 * Source "xlsm" with the XLSX name returns 7. A source outside both groups, or a target its
	 * group does not list, reaches the exception, whose message names only the target.
	 */
	@Override
	public int getSaveFormat(String fromExtension, String toExtension) throws UnknownFormatException {

		// Word-based templates: return values are Aspose.Words save format codes
		if (OutputFormatType.DOCX.getName().equalsIgnoreCase(fromExtension)
				|| "DOCM".equalsIgnoreCase(fromExtension)
				|| "DOTX".equalsIgnoreCase(fromExtension)
				|| "DOTM".equalsIgnoreCase(fromExtension)
				|| "ODT".equalsIgnoreCase(fromExtension)
				|| "RTF".equalsIgnoreCase(fromExtension)) {

			// The DOCX-target checks depend on the source, so each macro or template variant gets
			// its own code. An ODT or RTF source asking for DOCX gets the plain DOCX code.
			if (OutputFormatType.DOCX.getName().equalsIgnoreCase(toExtension)
					&& OutputFormatType.DOCX.getName().equalsIgnoreCase(fromExtension))
				return 20;

			if ("DOCM".equalsIgnoreCase(fromExtension) && OutputFormatType.DOCX.getName().equalsIgnoreCase(toExtension))
				return 21;

			if ("DOTX".equalsIgnoreCase(fromExtension) && OutputFormatType.DOCX.getName().equalsIgnoreCase(toExtension))
				return 22;

			if ("DOTM".equalsIgnoreCase(fromExtension) && OutputFormatType.DOCX.getName().equalsIgnoreCase(toExtension))
				return 23;

			if (OutputFormatType.DOCX.getName().equalsIgnoreCase(toExtension))
				return 20;

			if (OutputFormatType.PDF.getName().equalsIgnoreCase(toExtension))
				return 40;

			if (OutputFormatType.SVG.getName().equalsIgnoreCase(toExtension))
				return 44;

			if (OutputFormatType.PNG.getName().equalsIgnoreCase(toExtension))
				return 101;

			if (OutputFormatType.ODT.getName().equalsIgnoreCase(toExtension))
				return 60;

			if (OutputFormatType.RTF.getName().equalsIgnoreCase(toExtension))
				return 30;
		}

		// Spreadsheet templates: return values are Aspose.Cells save format codes
		if (OutputFormatType.XLSX.getName().equalsIgnoreCase(fromExtension) || "XLSM".equalsIgnoreCase(fromExtension)) {


			// A spreadsheet source can only become XLSX or PDF. An XLSM source with an XLSM
			// target, for instance, falls through to the exception.
			if (OutputFormatType.XLSX.getName().equalsIgnoreCase(fromExtension)
					&& OutputFormatType.XLSX.getName().equalsIgnoreCase(toExtension))
				return 6;

			if ("XLSM".equalsIgnoreCase(fromExtension) && OutputFormatType.XLSX.getName().equalsIgnoreCase(toExtension))
				return 7;

			if (OutputFormatType.PDF.getName().equalsIgnoreCase(toExtension))
				return 13;
		}
		throw new UnknownFormatException("Unknow format: " + toExtension);
	}

	@Override
	public String getContentType(String formatType, String templateExtension) {

        if ("DOCX".equalsIgnoreCase(formatType)
                || "DOCM".equalsIgnoreCase(formatType)
                || "DOTX".equalsIgnoreCase(formatType)
                || "DOTM".equalsIgnoreCase(formatType)) {

            if (".DOCX".equalsIgnoreCase(templateExtension))
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document;charset=" + encodingProperties;


            if (".DOTX".equalsIgnoreCase(templateExtension))
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.template;charset=" + encodingProperties;


            if (".DOCM".equalsIgnoreCase(templateExtension))
                return "application/vnd.ms-word.document.macroEnabled.12;charset=" + encodingProperties;


            if (".DOTM".equalsIgnoreCase(templateExtension))
                return "application/vnd.ms-word.template.macroEnabled.12;charset=" + encodingProperties;


            if (".RTF".equalsIgnoreCase(templateExtension))
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document;charset=" + encodingProperties;


            if (".ODT".equalsIgnoreCase(templateExtension))
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document;charset=" + encodingProperties;

            // An unlisted template extension falls back to the JDK file-name map, using a dummy
            // name such as "file.txt". That lookup can return null, and it never adds a charset.
            return URLConnection.guessContentTypeFromName("file" + templateExtension);

        } else if ("PDF".equalsIgnoreCase(formatType)) {
            return "application/pdf;charset=" + encodingProperties;

        } else if ("SVG".equalsIgnoreCase(formatType)) {
            // SVG and PNG are the only explicit branches that return a type without the charset
            // suffix.
            return "image/svg+xml";

        } else if ("PNG".equalsIgnoreCase(formatType)) {
            return "image/png";

        } else if ("ODT".equalsIgnoreCase(formatType)) {
            return "application/vnd.oasis.opendocument.text;charset=" + encodingProperties;

        } else if ("RTF".equalsIgnoreCase(formatType)) {
            return "application/rtf;charset=" + encodingProperties;

        } else if ("XLSX".equalsIgnoreCase(formatType)) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=" + encodingProperties;

        }

		// Any other format name, for example XLSM, goes through the same file-name guess. Here the
		// name is built by plain concatenation, with no dot added between "file" and the format.
		return URLConnection.guessContentTypeFromName("file" + formatType);

	}
}
