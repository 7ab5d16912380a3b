/*
 * Parses a container record of type 4021 by copying its body, parsing the copy into children, and
 * turning each IntPairRecord that has a SecondaryBodyAtom right after it into a BindingB.
 */
package com.lanrobex.office.powerpoint.records.misc;

import java.util.Vector;

import com.lanrobex.office.powerpoint.format.binary.records.base.Container;
import com.lanrobex.office.powerpoint.format.binary.records.base.Record;

public class ChildArrayRecordB extends Container
{
	public static final int TYPE = 4021;
	private byte[] data;
	private BindingB[] bindings;
	// constructor
	public ChildArrayRecordB(byte data[], int offset, int length) {
		super();
		readHeader(data, offset);
		this.data = new byte[getLength()];
		// Copies getLength() bytes starting just after the 8-byte header; the length argument
		// plays no part in sizing the body.
		System.arraycopy(data, offset + 8, this.data, 0, this.data.length);
		children = Record.parseRecords(this.data, 0, this.data.length);
		
		Vector<BindingB> vector = new Vector<BindingB>();
		for (int i = 0; i != children.length; i++)
		{
			if ( (children[i] instanceof IntPairRecord) && (1+i < children.length) && (children[1+i] instanceof SecondaryBodyAtom) )
			{
				BindingB bb = new BindingB( (IntPairRecord) children[i], (SecondaryBodyAtom) children[1+i]); 
				vector.add(bb);
				// Skips the SecondaryBodyAtom already paired; e.g. children [pair, atom, pair]
				// give one binding, because the last pair has no atom after it.
				i++;
			}			
		}
		
		bindings = vector.toArray(new BindingB[vector.size()]);		
	}

}
