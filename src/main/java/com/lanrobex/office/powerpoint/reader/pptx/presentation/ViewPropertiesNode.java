package com.lanrobex.office.powerpoint.reader.pptx.presentation;

import com.lanrobex.office.powerpoint.reader.pptx.XmlNode;

/**
 * The view properties of a presentation.
 */
public final class ViewPropertiesNode extends XmlNode {
	public ViewPropertiesNode() {
		super("viewPr");
	}
}
