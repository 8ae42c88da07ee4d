package com.aspose.words;

/** Stand-in for Aspose.Words TextColumnCollection: the number of text columns of a section. */
public class TextColumnCollection {
	int count = 1;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
