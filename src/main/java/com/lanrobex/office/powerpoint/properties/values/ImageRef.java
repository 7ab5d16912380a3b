package com.lanrobex.office.powerpoint.properties.values;

/**
 * An image by the resource path it is loaded from.
 */
public final class ImageRef {
	private final String path;

	public ImageRef(String path) {
		this.path = path;
	}

	public final String getPath() {
		return path;
	}
}
