/*
 * Walks a 34-byte header in fixed steps. It reads the leading short (the value CryptInfo used to
 * route here), another short, a 6-byte VersionInfo block and a short. Then come two more 6-byte
 * VersionInfo blocks, a final short and an 8-byte key.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.crypt;

import com.lanrobex.office.util.ByteReader;
import com.lanrobex.office.powerpoint.util.io.struct.basic.VersionInfo;

public final class CryptInfoStandard {
    @SuppressWarnings("unused")
    private byte[] key;
    public CryptInfoStandard(byte[] data) {
        int i = 0;
        ByteReader.readShort(data, i);
        i += 2;
        ByteReader.readShort(data, i);
        i += 2;
        byte[] bAna = new byte[6];
        System.arraycopy(data, i, bAna, 0, bAna.length);
        VersionInfo mcbAna = new VersionInfo(bAna);
        i += 6;
        ByteReader.readShort(data, i);
        i += 2;
        byte[] bEna = new byte[6];
        System.arraycopy(data, i, bEna, 0, bEna.length);
        VersionInfo mcbEna = new VersionInfo(bEna);
        i += 6;
        byte[] bRes = new byte[6];
        System.arraycopy(data, i, bRes, 0, bRes.length);
        VersionInfo mcbRes = new VersionInfo(bRes);
        i += 6;
        ByteReader.readShort(data, i);
        i += 2;
        // The steps so far add up to 2+2+6+2+6+6+2 = 26 bytes, which leaves exactly 8 of the 34
        // for the key.
        key = new byte[8];
        System.arraycopy(data, i, key, 0, key.length);
    }
}
