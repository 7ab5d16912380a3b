package com.lanrobex.office.powerpoint.properties;

/**
 * The value of a property left at its default: nothing is drawn for it.
 */
public final class Defaults extends PropertyValue {
	private static final Defaults DEFAULT = new Defaults();

	private Defaults() {
	}

	public static Defaults defaultValue() {
		return DEFAULT;
	}
}
