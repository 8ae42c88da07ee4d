package com.aspose.words;

/** Stand-in for Aspose.Words ResourceLoadingAction constants. */
public final class ResourceLoadingAction {
	public static final int DEFAULT = 0, SKIP = 1, USER_PROVIDED = 2;

	private ResourceLoadingAction() {
	}
}
