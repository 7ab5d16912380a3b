/*
 * Holds the raw bytes of the document, current-user and picture streams in static fields shared by
 * the whole process, and reads one named stream of an OLE compound file into an array sized to its
 * entry.
 */
package com.lanrobex.office.powerpoint.reader.ppt.parser;

import com.lanrobex.office.powerpoint.reader.ppt.storage.stream.DocumentInputStream;
import com.lanrobex.office.powerpoint.util.ole.filesystem.OleFileSystem;
import com.lanrobex.office.powerpoint.util.ole.filesystem.entry.DocumentEntry;

/**
 * Manage all global static reference in PowerPoint document format
 * 
 */
public final class DocumentStreams {
	public static byte[] documentBytes;
	public static byte[] currentUserBytes;
	public static byte[] pictureBytes;

	public static byte[] readStream(OleFileSystem poiFSFileSystem,
			String streamName) {
		try {
			DocumentEntry documentEntry = poiFSFileSystem
					.getEntry(streamName);
			DocumentInputStream documentReader = documentEntry.createInputStream();
			byte[] bytes = new byte[documentEntry.getSize()];
			documentReader.readFully(bytes);
			return bytes;
		} catch (Exception e) {
			// Any failure, such as a stream missing from the file, yields an empty array, which
			// callers test with a length check.
			return new byte[0];
		}
	}
}
