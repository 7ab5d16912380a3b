/*
 * Parses a container record of type 4014 in the same way as the other child-array records, pairing
 * each IntPairRecord with a TertiaryBodyAtom that comes directly after it into a BindingC.
 */
package com.lanrobex.office.powerpoint.records.misc;

import java.util.Vector;

import com.lanrobex.office.powerpoint.format.binary.records.base.Container;
import com.lanrobex.office.powerpoint.format.binary.records.base.Record;

public class ChildArrayRecordC extends Container {
	public static final int TYPE = 4014;
	private byte[] data;
	private BindingC[] bindings;

	public ChildArrayRecordC(byte[] data, int offset, int length) {
		readHeader(data, offset);
		this.data = new byte[getLength()];
		// The body is copied out so the children are parsed from index 0 of a private array sized
		// by the header.
		System.arraycopy(data, offset + 8, this.data, 0, this.data.length);
		children = Record.parseRecords(this.data, 0, this.data.length);

		Vector<BindingC> vector = new Vector<BindingC>();
		for (int i = 0; i != children.length; i++)
			if ((children[i] instanceof IntPairRecord) && (i + 1 < children.length) && (children[1+i] instanceof TertiaryBodyAtom)) {
				BindingC bb = new BindingC((IntPairRecord) children[i],
						(TertiaryBodyAtom) children[1+i]);
				vector.add(bb);
				// Consumes the TertiaryBodyAtom as well; the i + 1 check guarantees the skip never
				// moves i past children.length.
				i++;
			}

		bindings = vector.toArray(new BindingC[vector.size()]);
	}
}
