/*
 * Holds its own copy of the first count values of the given array; a count larger than that array
 * throws.
 */
package com.lanrobex.office.powerpoint.records.misc;

public final class IntArray {
	private int values[];

	public IntArray(int count, int value[]) {
		super();
		values = new int[count];
		System.arraycopy(value, 0, values, 0, count);
	}
}
