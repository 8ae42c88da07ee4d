/*
 * Names the run mode the Word export engine uses, and allows exactly two modes.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

/**
 * Where the engine runs: Tests is the normal export; Development is local debugging (no JQL, images by URL, result saved under ./export).
 */
public enum EnvironmentType {
	Development, Tests
}
