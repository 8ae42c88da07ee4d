package com.aspose.words;

/** Stand-in for Aspose.Words SaveFormat constants. */
public final class SaveFormat {
	public static final int DOCX = 20, DOCM = 21, DOTX = 22, DOTM = 23, RTF = 30, PDF = 40, SVG = 44, HTML = 50, ODT = 60, PNG = 101;

	private SaveFormat() {
	}
}
