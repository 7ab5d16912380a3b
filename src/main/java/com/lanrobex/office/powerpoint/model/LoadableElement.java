package com.lanrobex.office.powerpoint.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One part read from a file, kept by the slide loader: a record, or data written to a file of the
 * host.
 */
public abstract class LoadableElement {
	private Element element;
	private File file;
	private byte[] data;

	protected LoadableElement(Element element) {
		this.element = element;
	}

	public final Element getElement() {
		return element;
	}

	public final void writeFile(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		this.file = file;
	}

	public final File getFile() {
		return file;
	}

	public final void setData(byte[] data) {
		this.data = data;
	}

	public final byte[] getData() {
		return data;
	}
}
