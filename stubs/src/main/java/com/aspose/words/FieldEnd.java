package com.aspose.words;

/** Stand-in for Aspose.Words FieldEnd: the end mark of a field. */
public class FieldEnd extends FieldChar {
	FieldEnd(DocumentBase doc) {
		super(doc, NodeType.FIELD_END);
	}
}
