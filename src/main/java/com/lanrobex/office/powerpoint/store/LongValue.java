package com.lanrobex.office.powerpoint.store;

/**
 * A counter kept in a property store.
 */
public final class LongValue {
	private long value;

	public LongValue(long value) {
		this.value = value;
	}

	/**
	 * The current value; the counter then moves on by one.
	 */
	public final synchronized long next() {
		return value++;
	}
}
