package com.lanrobex.office.powerpoint.convert;

/**
 * Told when turning the read parts into slides fails.
 */
public interface ErrorObserver {
	void onConvertException(Exception e);
}
