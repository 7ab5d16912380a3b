package com.lanrobex.office.powerpoint.common.util.debug.check;

/**
 * Checks of the library's own expectations.
 */
public final class Assert {
	private Assert() {
	}

	/**
	 * Throws IllegalStateException when the value is null.
	 */
	public static void check(Object value) {
		if (value == null) {
			throw new IllegalStateException();
		}
	}
}
