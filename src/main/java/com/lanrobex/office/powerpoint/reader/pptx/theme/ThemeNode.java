package com.lanrobex.office.powerpoint.reader.pptx.theme;

import com.lanrobex.office.powerpoint.reader.pptx.XmlNode;

/**
 * A theme: its color scheme, fonts and format styles.
 */
public final class ThemeNode extends XmlNode {
	public ThemeNode() {
		super("theme");
	}
}
