/*
 * Subtype of the base expression model with no members of its own; only its type distinguishes it.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public class LinkModel extends BaseModel {
}
