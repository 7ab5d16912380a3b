package com.lanrobex.office.powerpoint.reader.pptx.properties;

import com.lanrobex.office.powerpoint.reader.pptx.XmlNode;

/**
 * The core properties of a package (title, creator, dates).
 */
public final class CorePropertiesNode extends XmlNode {
	public CorePropertiesNode() {
		super("coreProperties");
	}
}
