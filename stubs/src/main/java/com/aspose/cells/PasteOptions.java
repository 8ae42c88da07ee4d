package com.aspose.cells;

/** Stand-in for Aspose.Cells' PasteOptions: only paste type 0 (all) is known; Range.copy always pastes all. */
public class PasteOptions {

	public void setPasteType(int pasteType) {
		if (pasteType != 0) {
			throw new UnsupportedOperationException("Only PasteType.ALL (0) is supported");
		}
	}
}
