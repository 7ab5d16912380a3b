/*
 * Parses a container record of type 4019. It copies the body out of the input and parses that copy
 * into child records. It then scans the children for an IntPairRecord immediately followed by a
 * PrimaryBodyAtom, building one BindingA per such pair.
 */
package com.lanrobex.office.powerpoint.records.misc;

import java.util.Vector;

import com.lanrobex.office.powerpoint.format.binary.records.base.Container;
import com.lanrobex.office.powerpoint.format.binary.records.base.Record;

public class ChildArrayRecord extends Container {
	public static final int TYPE = 4019;
	private byte[] data;
	private BindingA[] bindings;

	// constructor
	public ChildArrayRecord(byte data[], int offset, int length) {
		super();
		readHeader(data, offset);
		this.data = new byte[getLength()];
		// The body starts 8 bytes past offset, after the header read above, and its size comes
		// from that header rather than from the length argument.
		System.arraycopy(data, offset + 8, this.data, 0, this.data.length);
		children = Record.parseRecords(this.data, 0, this.data.length);

		Vector<BindingA> vector = new Vector<BindingA>();
		for (int i = 0; i != children.length; i++)
			if (children[i] instanceof IntPairRecord && 1+i < children.length && children[1+i] instanceof PrimaryBodyAtom) {
				BindingA binding = new BindingA((IntPairRecord) children[i],
						(PrimaryBodyAtom) children[1+i]);
				vector.add(binding);
				// Steps past the PrimaryBodyAtom just used; the 1+i bound check keeps this skip
				// inside the array, so the != loop test still ends.
				i++;
			}

		bindings = vector.toArray(new BindingA[vector.size()]);
	}
}
