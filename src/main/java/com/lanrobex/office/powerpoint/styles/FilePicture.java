/*
 * Wraps a picture file and reports its image type from the extension of its name alone; the file's
 * contents are never read.
 */
package com.lanrobex.office.powerpoint.styles;

import com.lanrobex.office.powerpoint.model.ImageSource;

import java.io.File;

/**
 * A picture written to a file, in the format its extension names.
 */
public final class FilePicture implements ImageSource {
	private final File file;

	public FilePicture(File file) {
		this.file = file;
	}

	public final File getFile() {
		return file;
	}

	@Override
	public final Type getType() {
		// Lowercasing makes the match ignore case, so photo.JPEG gives JPG. A name with none of
		// the listed extensions, such as photo.tiff, gives UNKNOW.
		String name = file.getName().toLowerCase();
		if (name.endsWith(".png")) {
			return Type.PNG;
		} else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return Type.JPG;
		} else if (name.endsWith(".gif")) {
			return Type.GIF;
		} else if (name.endsWith(".bmp")) {
			return Type.BMP;
		} else if (name.endsWith(".emf")) {
			return Type.EMF;
		} else if (name.endsWith(".wmf")) {
			return Type.WMF;
		}
		return Type.UNKNOW;
	}
}
