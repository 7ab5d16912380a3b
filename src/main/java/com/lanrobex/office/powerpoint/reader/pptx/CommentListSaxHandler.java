/*
 * Turns SAX events for a part rooted at cmLst into an XmlNode tree. A stack tracks open elements:
 * start tags push a child created by the current top node, end tags pop, and text is appended to
 * the top node if it implements TextContent. The finished tree is kept in the inherited root
 * field.
 */
package com.lanrobex.office.powerpoint.reader.pptx;

import com.lanrobex.office.powerpoint.reader.pptx.presentation.CommentListNode;

import java.util.Stack;

import org.xml.sax.Attributes;

public final class CommentListSaxHandler extends XmlElementHandler {
	public CommentListSaxHandler() {
		this.nodes = new Stack<XmlNode>();
	}

	/**
	 * Returns the SAX local name, or else the qName with everything up to and including its first
	 * colon (char 58) removed; with no colon the whole qName is kept.
	 */
	private static String localNameOf(String localName, String qName) {
		String name = null;
		String prefixedName = null;
		name = localName;
		if (name == null || "".equals(name)) {
			prefixedName = qName;
			return prefixedName != null ? prefixedName.substring(qName.indexOf(58) + 1)
					: "";
		} else {
			return name;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void characters(char[] ch, int start, int length) {
		// Requires an open element on the stack, since peek on an empty stack throws; text split
		// over several calls is appended piece by piece.
		if (TextContent.class.isAssignableFrom(this.nodes.peek().getClass())) {
			String text = new String(ch, start, length);
			((TextContent) this.nodes.peek()).appendText(text);
		}
	}

	@Override
	public final void endElement(String uri, String localName, String qName) {
		String name = localNameOf(localName, qName);
		// Empty names are ignored here, as in startElement, so each pop matches an earlier push.
		if (!"".equals(name)) {
			this.nodes.pop();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void startElement(String uri, String localName,
			String qName, Attributes attributes) {
		String name = localNameOf(localName, qName);

		try {
			// The first element must be cmLst, and any element after the root has closed throws;
			// nested elements are created by their parent's createChild.
			if (!"".equals(name)) {
				if (this.nodes.isEmpty()) {
					if (this.root == null) {
						if ("cmLst".equals(name)) {
							this.root = new CommentListNode();
							this.nodes.push(this.root);
							this.root.setAttributes(attributes);
						} else {
							throw new RuntimeException(localName);
						}
					} else {
						throw new RuntimeException("What happen?");
					}
				} else {
					XmlNode node = this.nodes.peek().createChild(name);
					node.setAttributes(attributes);
					this.nodes.push(node);
				}
			}
		} catch (RuntimeException e) {
			// The stack of open nodes is printed to standard output before the exception is
			// rethrown.
			for (XmlNode node : this.nodes) {
				System.out.println(node);
			}
			throw e;
		}
	}
}
