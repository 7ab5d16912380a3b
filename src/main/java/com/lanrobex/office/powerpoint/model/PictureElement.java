package com.lanrobex.office.powerpoint.model;

/**
 * A picture of the file, written out to a file.
 */
public final class PictureElement extends LoadableElement {
	private String extension;
	public PictureElement(Element element) {
		super(element);
	}

	public final void setExtension(String extension) {
		this.extension = extension;
	}

	public final String getExtension() {
		return extension;
	}
}
