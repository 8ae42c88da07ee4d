package com.aspose.words;

/** Stand-in for Aspose.Words Field: a field between its start and end marks; the type comes from its code. */
public class Field {
	private final FieldStart start;
	private final FieldEnd end;
	private final int type;

	Field(FieldStart start, FieldEnd end, String code) {
		this.start = start;
		this.end = end;
		// Any code but HYPERLINK gives FIELD_NONE, unlike Aspose.Words.
		this.type = code.trim().toUpperCase().startsWith("HYPERLINK") ? FieldType.FIELD_HYPERLINK : FieldType.FIELD_NONE;
	}

	public int getType() {
		return type;
	}

	public FieldStart getStart() {
		return start;
	}

	public FieldEnd getEnd() {
		return end;
	}
}
