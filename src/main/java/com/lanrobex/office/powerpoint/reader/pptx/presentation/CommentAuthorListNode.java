package com.lanrobex.office.powerpoint.reader.pptx.presentation;

import com.lanrobex.office.powerpoint.reader.pptx.XmlNode;

/**
 * The authors of a presentation's comments.
 */
public final class CommentAuthorListNode extends XmlNode {
	public CommentAuthorListNode() {
		super("cmAuthorLst");
	}
}
