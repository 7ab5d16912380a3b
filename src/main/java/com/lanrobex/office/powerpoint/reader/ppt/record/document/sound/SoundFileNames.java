package com.lanrobex.office.powerpoint.reader.ppt.record.document.sound;

/**
 * Names of the files the embedded sounds are written to.
 */
public final class SoundFileNames {
	private SoundFileNames() {
	}

	/**
	 * The sound's name without the extension it may end with, e.g. "chime.wav" and ".wav" give
	 * "chime".
	 */
	public static String baseName(String name, String extension) {
		if (name == null) {
			return "";
		}
		if (extension != null && extension.length() > 0
				&& name.toLowerCase().endsWith(extension.toLowerCase())) {
			return name.substring(0, name.length() - extension.length());
		}
		return name;
	}
}
