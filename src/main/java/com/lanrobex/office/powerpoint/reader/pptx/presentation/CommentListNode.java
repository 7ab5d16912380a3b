package com.lanrobex.office.powerpoint.reader.pptx.presentation;

import com.lanrobex.office.powerpoint.reader.pptx.XmlNode;

/**
 * The comments of a slide.
 */
public final class CommentListNode extends XmlNode {
	public CommentListNode() {
		super("cmLst");
	}
}
