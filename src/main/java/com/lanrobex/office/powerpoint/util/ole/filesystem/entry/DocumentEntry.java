package com.lanrobex.office.powerpoint.util.ole.filesystem.entry;

import com.lanrobex.office.powerpoint.reader.ppt.storage.stream.DocumentInputStream;
import com.lanrobex.office.powerpoint.util.ole.filesystem.OleFileSystem;

/**
 * A stream entry of a compound file directory.
 */
public final class DocumentEntry {
	private OleFileSystem fileSystem;
	private String name;
	private int start;
	private int size;
	private byte[] bytes;

	public DocumentEntry(OleFileSystem fileSystem, String name, int start, int size) {
		this.fileSystem = fileSystem;
		this.name = name;
		this.start = start;
		this.size = size;
	}

	public final String getName() {
		return name;
	}

	public final int getSize() {
		return size;
	}

	/**
	 * Reads the stream's bytes while the file system is open.
	 */
	public final DocumentInputStream createInputStream() {
		if (bytes == null) {
			bytes = fileSystem.readStream(start, size);
		}
		return new DocumentInputStream(bytes);
	}
}
