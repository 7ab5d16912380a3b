/*
 * Parses a type 4050 atom whose body is one 4-byte integer read right after the 8-byte header;
 * ShapeContainer picks it out of its children.
 */
package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.Atom;
import com.lanrobex.office.util.ByteReader;

public class TypedIntRecord extends Atom {
    public static final int TYPE = 4050;
    private int value;
    
    // constructor
    public TypedIntRecord(byte[] data, int offset, int length) {
        readHeader(data, offset);
        value = ByteReader.readInt(data, offset + 8);
    }

    // getters
    public final int getValue() {
        return value;
    }
}
