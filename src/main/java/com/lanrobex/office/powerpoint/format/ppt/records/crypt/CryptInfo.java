/*
 * Parses one crypt entry: a skipped 2-byte field, a 6-byte VersionInfo block and two single bytes,
 * then a 34-byte header whose first short selects the parser that reads the rest.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.crypt;

import com.lanrobex.office.util.ByteReader;
import com.lanrobex.office.powerpoint.util.io.struct.basic.VersionInfo;

public final class CryptInfo {
    private byte[] header;
    public CryptInfo(byte[] data) {
        int i = 0;
        ByteReader.readShort(data, i);
        i += 2;
        byte[] bVer = new byte[6];
        System.arraycopy(data, i, bVer, 0, bVer.length);
        VersionInfo mcbVer = new VersionInfo(bVer);
        i += 6;
        @SuppressWarnings("unused")
        byte major = data[i++];
        @SuppressWarnings("unused")
        byte minor = data[i++];
        // The header starts 2 + 6 + 1 + 1 = 10 bytes in, so with 34 bytes it ends at byte 44, the
        // full size EntryTableRecord passes in.
        header = new byte[34];
        System.arraycopy(data, i, header, 0, header.length);
        short algId = ByteReader.readShort(header, 0);
        // Algorithm id 0 goes to CryptInfoAlt and 1 to CryptInfoStandard; any other value gets no
        // further parsing.
        if (0 == algId) {
            CryptInfoAlt cia = new CryptInfoAlt(header);
        }
        else if (1 == algId) {
            CryptInfoStandard cis = new CryptInfoStandard(header);
        }
    }
}
