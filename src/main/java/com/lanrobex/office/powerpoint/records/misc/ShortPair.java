package com.lanrobex.office.powerpoint.records.misc;

public final class ShortPair {
	public ShortPair(short v1, short v2) {
		first = v1;
		second = v2;
	}

	private short first;
	private short second;

	public final short getFirst() {
		return first;
	}

	public final short getSecond() {
		return second;
	}
}
