/*
 * Declares one method that turns a String value into a byte array.
 */
package com.soldara.jiraxporter.mapping.integration.api;

public interface ImageFileLoader {

	public byte[] loadFile(String value);

}
