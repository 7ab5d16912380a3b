package com.lanrobex.office.drawing.art.blip;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A picture record of the "Pictures" stream (OfficeArtBlip), by its type (record type - 0xF018):
 * 2 EMF, 3 WMF, 4 PICT, 5 JPEG, 6 PNG, 7 DIB, 0x11 TIFF, 0x12 JPEG. A bitmap's body is a 16-byte id
 * and a tag byte before the image; a metafile's is a 16-byte id and a 34-byte header (whose
 * second-to-last byte is 0 when the data is deflated) before the data.
 */
public final class Blip {
	private final int type;
	private byte[] data;

	private Blip(int type) {
		this.type = type;
	}

	public static Blip create(int type) {
		return new Blip(type);
	}

	public static String getExtension(int type) {
		switch (type) {
		case 2:
			return ".emf";
		case 3:
			return ".wmf";
		case 4:
			return ".pict";
		case 5:
		case 0x12:
			return ".jpg";
		case 6:
			return ".png";
		case 7:
			return ".bmp";
		case 0x11:
			return ".tiff";
		default:
			return ".bin";
		}
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * The image file's bytes; null for a record that is not a picture.
	 */
	public byte[] getImageData() {
		if (data == null) {
			return null;
		}
		if (type == 2 || type == 3 || type == 4) {
			if (data.length < 50) {
				return null;
			}
			if (data[48] != 0) {
				return copy(50);
			}
			Inflater inflater = new Inflater();
			inflater.setInput(data, 50, data.length - 50);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			try {
				while (!inflater.finished()) {
					int n = inflater.inflate(buffer);
					if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
						break;
					}
					out.write(buffer, 0, n);
				}
			} catch (DataFormatException e) {
				return null;
			} finally {
				inflater.end();
			}
			return out.toByteArray();
		}
		if (type >= 5 && type <= 0x12) {
			return data.length > 17 ? copy(17) : null;
		}
		return null;
	}

	private byte[] copy(int from) {
		byte[] image = new byte[data.length - from];
		System.arraycopy(data, from, image, 0, image.length);
		return image;
	}
}
