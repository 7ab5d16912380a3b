package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The characters of a text block: UTF-16LE (TextChars) or one byte a character (TextBytes).
 * Paragraphs end with a carriage return.
 */
public class TextAtom extends SimpleAtom {
	public static final int TYPE = 4000;
	public static final int TYPE_BYTES = 4008;

	public TextAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}

	public final String getText() {
		byte[] data = getData();
		if (getType() == TYPE_BYTES) {
			char[] chars = new char[data.length];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (data[i] & 0xff);
			}
			return new String(chars);
		}
		char[] chars = new char[data.length / 2];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) ((data[2 * i] & 0xff) | ((data[2 * i + 1] & 0xff) << 8));
		}
		return new String(chars);
	}
}
