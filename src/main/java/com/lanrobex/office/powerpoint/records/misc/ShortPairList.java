package com.lanrobex.office.powerpoint.records.misc;

/**
 * A counted list of short pairs, such as the tab stops of a paragraph.
 */
public final class ShortPairList {
	private ShortPair[] pairs;

	public ShortPairList(short count, ShortPair[] pairs) {
		this.pairs = new ShortPair[count];
		System.arraycopy(pairs, 0, this.pairs, 0, count);
	}
}
