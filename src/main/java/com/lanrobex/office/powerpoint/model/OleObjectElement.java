package com.lanrobex.office.powerpoint.model;

/**
 * An embedded OLE object, written out to a file.
 */
public final class OleObjectElement extends LoadableElement {
	public OleObjectElement(Element element) {
		super(element);
	}
}
