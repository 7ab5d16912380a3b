/*
 * Splits a 34-byte header into a skipped 2-byte field, a 6-byte VersionInfo block and a 26-byte
 * verifier. The skipped field is the same short CryptInfo reads to choose this parser.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.crypt;

import com.lanrobex.office.util.ByteReader;
import com.lanrobex.office.powerpoint.util.io.struct.basic.VersionInfo;

public final class CryptInfoAlt {
    @SuppressWarnings("unused")
    private byte[] verifier;
    public CryptInfoAlt(byte[] data) {
        int i = 0;
        ByteReader.readShort(data, i);
        i += 2;
        byte[] bHash = new byte[6];
        System.arraycopy(data, i, bHash, 0, bHash.length);
        VersionInfo mcbHash = new VersionInfo(bHash);
        i += 6;
        // 2 + 6 + 26 = 34, so the verifier runs to the header's last byte.
        verifier = new byte[26];
        System.arraycopy(data, i, verifier, 0, verifier.length);
    }
}
