package com.lanrobex.office.powerpoint.model;

/**
 * What reads a document for a parser: lets the parser stop when the reading is cancelled.
 */
public interface DocumentReader {
	/**
	 * Throws java.util.concurrent.CancellationException once the reading is cancelled.
	 */
	void checkCancelled();
}
