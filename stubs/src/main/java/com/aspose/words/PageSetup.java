package com.aspose.words;

/** Stand-in for Aspose.Words PageSetup: how a section starts and its text columns. */
public class PageSetup {
	int sectionStart = SectionStart.NEW_PAGE;
	TextColumnCollection columns = new TextColumnCollection();

	public int getSectionStart() {
		return sectionStart;
	}

	public TextColumnCollection getTextColumns() {
		return columns;
	}

	PageSetup copy() {
		PageSetup p = new PageSetup();
		p.sectionStart = sectionStart;
		p.columns.count = columns.count;
		return p;
	}
}
