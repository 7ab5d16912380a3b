package com.lanrobex.office.powerpoint.model;

/**
 * An embedded sound, written out to a file.
 */
public final class SoundElement extends LoadableElement {
	public SoundElement(Element element) {
		super(element);
	}
}
