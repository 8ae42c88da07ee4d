package com.aspose.words;

/** Stand-in for Aspose.Words SaveOptions: options naming the format to save in. */
public abstract class SaveOptions {
	public abstract int getSaveFormat();
}
