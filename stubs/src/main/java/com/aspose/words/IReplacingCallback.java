package com.aspose.words;

/** Stand-in for Aspose.Words IReplacingCallback: decides per match what Range.replace does. */
public interface IReplacingCallback {
	int replacing(ReplacingArgs args) throws Exception;
}
