package com.aspose.words;

/** Stand-in for Aspose.Words FindReplaceOptions: default find/replace options. */
public class FindReplaceOptions {
}
