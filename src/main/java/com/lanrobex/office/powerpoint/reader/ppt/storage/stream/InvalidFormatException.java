package com.lanrobex.office.powerpoint.reader.ppt.storage.stream;

import java.io.IOException;

/**
 * The file is not a compound file of the kind expected.
 */
public class InvalidFormatException extends IOException {
	public InvalidFormatException(String message) {
		super(message);
	}
}
