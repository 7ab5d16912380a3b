/*
 * Holds two shorts in the order they were read; OptionalFieldsRecord builds one for each entry of
 * its bit 4 pair list.
 */
package com.lanrobex.office.powerpoint.records.misc;

public final class ShortPair {
	public ShortPair(short first, short second) {
		this.first = first;
		this.second = second;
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
