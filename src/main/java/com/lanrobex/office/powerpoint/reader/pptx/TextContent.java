package com.lanrobex.office.powerpoint.reader.pptx;

/**
 * An element that keeps the characters written in it.
 */
public class TextContent extends XmlNode {
	private final StringBuilder text = new StringBuilder();

	public TextContent(String name) {
		super(name);
	}

	public final void appendText(String text) {
		this.text.append(text);
	}

	@Override
	public String getText() {
		return text.toString() + super.getText();
	}
}
