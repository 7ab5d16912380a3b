package com.lanrobex.office.powerpoint.reader.ppt.storage.stream;

import java.io.ByteArrayInputStream;

/**
 * Reads one stream of a compound file.
 */
public class DocumentInputStream extends ByteArrayInputStream {
	public DocumentInputStream(byte[] data) {
		super(data);
	}

	/**
	 * Fills the whole array, or as much of it as the stream holds.
	 */
	public final void readFully(byte[] bytes) {
		read(bytes, 0, bytes.length);
	}
}
