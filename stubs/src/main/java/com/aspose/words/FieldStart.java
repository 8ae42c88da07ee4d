package com.aspose.words;

/** Stand-in for Aspose.Words FieldStart: the start mark of a field. */
public class FieldStart extends FieldChar {
	FieldStart(DocumentBase doc) {
		super(doc, NodeType.FIELD_START);
	}
}
