package com.lanrobex.office.powerpoint.convert;

/**
 * Told how turning the read parts into slides goes. onConvertFinish comes last, whatever happened.
 */
public interface ProgressObserver extends ErrorObserver {
	void onConvertStart();

	void onConvertCancel();

	void onConvertFinish();
}
