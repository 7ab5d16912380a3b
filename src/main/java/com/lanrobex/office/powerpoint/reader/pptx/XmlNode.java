package com.lanrobex.office.powerpoint.reader.pptx;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of an OOXML part: its local name, attributes (by local name) and children.
 */
public class XmlNode {
	private final String name;
	private final Map<String, String> attributes = new HashMap<String, String>();
	private final List<XmlNode> children = new ArrayList<XmlNode>();

	public XmlNode(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Adds a child element, which keeps the text it holds.
	 */
	public XmlNode createChild(String name) {
		XmlNode child = new TextContent(name);
		children.add(child);
		return child;
	}

	public final void setAttributes(Attributes attributes) {
		for (int i = 0; i < attributes.getLength(); i++) {
			String key = attributes.getLocalName(i);
			if (key == null || key.length() == 0) {
				key = attributes.getQName(i);
				key = key.substring(key.indexOf(':') + 1);
			}
			this.attributes.put(key, attributes.getValue(i));
		}
	}

	/**
	 * The attribute with that local name, or null.
	 */
	public final String getAttribute(String name) {
		return attributes.get(name);
	}

	public final List<XmlNode> getChildren() {
		return children;
	}

	/**
	 * The first child with that local name, or null.
	 */
	public final XmlNode getChild(String name) {
		for (XmlNode child : children) {
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The first element with that local name below this one, depth first, or null.
	 */
	public final XmlNode find(String name) {
		for (XmlNode child : children) {
			if (child.name.equals(name)) {
				return child;
			}
			XmlNode found = child.find(name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The text of this element and all below it.
	 */
	public String getText() {
		StringBuilder text = new StringBuilder();
		for (XmlNode child : children) {
			text.append(child.getText());
		}
		return text.toString();
	}

	@Override
	public String toString() {
		return name;
	}
}
