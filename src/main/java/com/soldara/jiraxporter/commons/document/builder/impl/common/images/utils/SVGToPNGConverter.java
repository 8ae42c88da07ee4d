/*
 * Converts in-memory SVG bytes to PNG bytes with Batik's PNGTranscoder. Both input and output stay
 * in byte-array streams, so nothing needs to be closed.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

/**
 * Turns an SVG picture into a PNG with Batik, so it can be placed in a Word document.
 */
public class SVGToPNGConverter {

	/**
	 * The SVG bytes passed in by the caller, read only when the conversion runs.
	 */
	private final byte[] svg;

	public SVGToPNGConverter(byte[] svg) {
		this.svg = svg;
	}

	public byte[] convertToSVG2PNG() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			// The transcoder writes the PNG into the in-memory stream, which is read back once the
			// call returns.
			new PNGTranscoder().transcode(new TranscoderInput(new ByteArrayInputStream(svg)), new TranscoderOutput(png));
		} catch (TranscoderException e) {
			// The Batik exception is wrapped so that callers deal only with IOException.
			throw new IOException("The SVG picture could not be converted to PNG", e);
		}
		return png.toByteArray();
	}
}
