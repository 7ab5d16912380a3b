package com.lanrobex.office.powerpoint.format.ppt.records.base;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * A CString atom: UTF-16LE text whose meaning the instance tells (author, text or initials of a
 * comment; a master's name; a sound's name, extension or id).
 */
public class PlaceholderRecord extends SimpleAtom {
	public static final int TYPE = 4026;

	public PlaceholderRecord(byte[] data, int offset, int length) {
		super(data, offset, length);
	}

	public final String getText() {
		byte[] data = getData();
		char[] chars = new char[data.length / 2];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) ((data[2 * i] & 0xff) | ((data[2 * i + 1] & 0xff) << 8));
		}
		return new String(chars);
	}
}
