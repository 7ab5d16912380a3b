package com.lanrobex.office.powerpoint.extract;

import com.lanrobex.office.powerpoint.model.Element;

/**
 * Told how reading the parts of a file goes. onExtractFinish comes last, whatever happened.
 */
public interface ExtractListener {
	void onExtractStart();

	void onAppend(Element element);

	void onExtractCancel();

	void onExtractException(Exception e);

	void onExtractFinish();
}
