package com.aspose.words;

import java.util.regex.Matcher;

/** Stand-in for Aspose.Words ReplacingArgs: the match handed to a replacing callback (the run starts at the match). */
public class ReplacingArgs {
	private final Node matchNode;
	private final Matcher match;
	String replacement = "";

	ReplacingArgs(Node matchNode, Matcher match) {
		this.matchNode = matchNode;
		this.match = match;
	}

	public Node getMatchNode() {
		return matchNode;
	}

	public int getMatchOffset() {
		// Always 0 here, while Aspose.Words gives the match's offset within the match node.
		return 0;
	}

	public Matcher getMatch() {
		return match;
	}

	public void setReplacement(String replacement) {
		this.replacement = replacement == null ? "" : replacement;
	}
}
