package com.lanrobex.office.powerpoint.reader.ppt.record.exobject;

import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.util.ByteReader;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The storage of an embedded OLE object. With instance 1 the body is the uncompressed size followed
 * by zlib-compressed data; with instance 0 it is the data itself.
 */
public class ExOleObjStorage extends Record {
	public static final int TYPE = 4113;
	private byte[] body;
	private int persistId;

	public ExOleObjStorage(byte[] data, int offset, int length) {
		readHeader(data, offset);
		body = new byte[Math.max(0, length - 8)];
		System.arraycopy(data, offset + 8, body, 0, body.length);
	}

	public final void setPersistId(int persistId) {
		this.persistId = persistId;
	}

	public final int getPersistId() {
		return persistId;
	}

	/**
	 * The object's data, decompressed; null when compressed data can't be read.
	 */
	public final byte[] getData() {
		if (getInstance() != 1) {
			return body;
		}
		if (body.length < 4) {
			return null;
		}
		Inflater inflater = new Inflater();
		inflater.setInput(body, 4, body.length - 4);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(0, ByteReader.readInt(body, 0)));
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
}
