package com.lanrobex.office.powerpoint.model;

/**
 * An image the slides show, and the format it is stored in.
 */
public interface ImageSource {
	enum Type {
		BMP, GIF, JPG, PNG, EMF, WMF, UNKNOW
	}

	Type getType();
}
