/*
 * Reads an atom whose body holds three shorts and a 6-byte VersionInfo, then fixedCount +
 * extraCount crypt entries of 44 bytes each. Each entry is handed to CryptInfo, and any bytes left
 * after the entries are kept as a trailer.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.crypt;

import com.lanrobex.office.powerpoint.format.ppt.records.base.AtomRecord;
import com.lanrobex.office.util.ByteReader;
import com.lanrobex.office.powerpoint.util.io.struct.basic.VersionInfo;

public class EntryTableRecord extends AtomRecord{

	private short version;
	private short fixedCount;
	private short extraCount;
	private VersionInfo keyInfo;
	private CryptInfo[] entries;
	private byte[] trailer;
	
	public EntryTableRecord(byte[] recordBuffer, int offset, int index){
		readHeader(recordBuffer, offset);
		
		int currOffset = offset + 8;
		version = ByteReader.readShort(recordBuffer, currOffset);
		currOffset += 2;
		fixedCount = ByteReader.readShort(recordBuffer, currOffset);
		currOffset += 2;
		extraCount = ByteReader.readShort(recordBuffer, currOffset);
		currOffset += 2;
		byte[] bKey = new byte[6];
        System.arraycopy(recordBuffer, currOffset, bKey, 0, bKey.length);
        keyInfo = new VersionInfo(bKey);
        currOffset += 6;
        // The two shorts are summed as ints, so fixedCount 1 and extraCount 2 give three entries
        // laid back to back after the 12-byte preamble.
        entries = new CryptInfo[fixedCount + extraCount];
        for (int i = 0; i != entries.length; ++i) {
            byte[] bEntry = new byte[0x2C];
            System.arraycopy(recordBuffer, currOffset, bEntry, 0, bEntry.length);
            currOffset += bEntry.length;
            entries[i] = new CryptInfo(bEntry);
        }
        // Trailer size is the record length minus the 12-byte preamble and all entries; counts 1
        // and 2 with length 150 give 150 - (12 + 3 * 44) = 6 bytes.
        trailer = new byte[getLength() - (12 + (fixedCount + extraCount) * 0x2C)];
        System.arraycopy(recordBuffer, currOffset, trailer, 0, trailer.length);
		
	}

	public static final int TYPE = 4071;
}
