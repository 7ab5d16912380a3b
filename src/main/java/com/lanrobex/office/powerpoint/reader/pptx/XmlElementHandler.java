/*
 * Turns the SAX events of one part into an XmlNode tree. The first element becomes the root and
 * each later element becomes a child of the stack's top; endElement pops it again, so the stack
 * holds the open elements. Characters go only to a top node that keeps text. parse wires a
 * namespace-aware parser to the handler and returns the root once parsing ends.
 */
package com.lanrobex.office.powerpoint.reader.pptx;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Builds the tree of XmlNodes of one part. The root node is made for the root element; the
 * handlers of particular parts make their own kind of root and refuse any other root element.
 */
public class XmlElementHandler extends DefaultHandler {
	protected Stack<XmlNode> nodes = new Stack<XmlNode>();
	protected XmlNode root;

	public final XmlNode getRoot() {
		return root;
	}

	/**
	 * When the parser gives no local name, the prefix is cut from the qualified name, so "p:sp"
	 * gives "sp"; a name without a colon is kept whole, because indexOf returns -1.
	 */
	private static String localNameOf(String localName, String qName) {
		if (localName == null || "".equals(localName)) {
			return qName != null ? qName.substring(qName.indexOf(':') + 1) : "";
		}
		return localName;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// The root made here is a plain XmlNode, not a TextContent, so text written directly
		// inside the root element is dropped.
		if (!nodes.isEmpty() && nodes.peek() instanceof TextContent) {
			((TextContent) nodes.peek()).appendText(new String(ch, start, length));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Pops only the elements that startElement pushed, since it skips names that come out
		// empty; this keeps the stack balanced.
		if (!"".equals(localNameOf(localName, qName))) {
			nodes.pop();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = localNameOf(localName, qName);
		if ("".equals(name)) {
			return;
		}
		XmlNode node;
		if (nodes.isEmpty()) {
			root = new XmlNode(name);
			node = root;
		} else {
			node = nodes.peek().createChild(name);
		}
		node.setAttributes(attributes);
		nodes.push(node);
	}

	/**
	 * Parses a part with the handler, names spaces resolved, and returns the handler's root.
	 */
	public static XmlNode parse(InputStream in, XmlElementHandler handler) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// Any DOCTYPE makes this lexical handler throw, so a part with a document type
			// declaration fails parsing with an IOException.
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", new DefaultHandler2() {
				@Override
				public void startDTD(String name, String publicId, String systemId) throws SAXException {
					throw new SAXException("Document type declarations are not allowed");
				}
			});
			parser.parse(in, handler);
		} catch (SAXException e) {
			throw new IOException(e);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
		return handler.getRoot();
	}
}
