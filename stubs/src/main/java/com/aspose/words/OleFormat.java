package com.aspose.words;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** Stand-in for Aspose.Words OleFormat: the ProgId and the embedded data of an OLE object. */
public class OleFormat {
	final String progId;
	final byte[] data;

	OleFormat(String progId, byte[] data) {
		this.progId = progId;
		this.data = data;
	}

	public String getProgId() {
		return progId;
	}

	public void save(OutputStream out) {
		try {
			out.write(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
