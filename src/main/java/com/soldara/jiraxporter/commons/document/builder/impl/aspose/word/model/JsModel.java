/*
 * Subtype of the base expression model that adds no fields or methods; only its type tells it
 * apart.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public class JsModel extends BaseModel{
}
