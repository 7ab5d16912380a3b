package com.lanrobex.office.powerpoint.reader.pptx.packaging;

import com.lanrobex.office.powerpoint.reader.pptx.XmlNode;

/**
 * The content types of a package's parts.
 */
public final class ContentTypesNode extends XmlNode {
	public ContentTypesNode() {
		super("Types");
	}
}
