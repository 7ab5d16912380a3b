package com.lanrobex.office.powerpoint.convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks the converter for a file by its first bytes: an OLE2 compound file (.ppt) or a zip package
 * (.pptx).
 */
public final class ConverterFactory {
	private static boolean initialized;

	private ConverterFactory() {
	}

	public static synchronized void init() {
		initialized = true;
	}

	/**
	 * Null when the file is of neither kind or can't be read.
	 */
	public static Converter createConverter(File file) {
		if (!initialized) {
			init();
		}
		byte[] magic = new byte[4];
		try {
			InputStream in = new FileInputStream(file);
			try {
				if (in.read(magic) != magic.length) {
					return null;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		if ((magic[0] & 0xff) == 0xD0 && (magic[1] & 0xff) == 0xCF && (magic[2] & 0xff) == 0x11 && (magic[3] & 0xff) == 0xE0) {
			return new PptConverter(file);
		}
		if (magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4) {
			return new PptxConverter(file);
		}
		return null;
	}
}
