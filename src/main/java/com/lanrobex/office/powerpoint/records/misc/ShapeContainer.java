/*
 * Parses a type 4040 container directly from the input range. It picks out a TypedIntRecord and
 * the SimpleAtom children with instance 1 and instance 0 as the begin and end atoms. A later match
 * overwrites an earlier one, and SimpleAtoms with any other instance are ignored.
 */
package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.Container;
import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

public class ShapeContainer extends Container {
	public static final int TYPE = 4040;
	private TypedIntRecord typedInt;
	private SimpleAtom beginAtom;
	private SimpleAtom endAtom;

	public ShapeContainer(byte data[], int offset, int length) {
		readHeader(data, offset);
		// The child range is the length argument minus the 8 header bytes, read in place without
		// copying, not the length stored in the header.
		children = Record.parseRecords(data, offset + 8, length - 8);
		for (int i = 0; i != children.length; i++) {
			if (children[i] instanceof TypedIntRecord) {
				typedInt = (TypedIntRecord) children[i];
				// continue keeps a TypedIntRecord out of the SimpleAtom check below.
				continue;
			}
			if (children[i] instanceof SimpleAtom) {
				SimpleAtom atom = (SimpleAtom) children[i];
				short instance = atom.getInstance();
				if (instance != 0) {
					if (instance == 1) {
						beginAtom = atom;
					}
				} else {
					endAtom = atom;
				}
			}
		}

	}

	public final TypedIntRecord getTypedInt() {
		return typedInt;
	}

	public final SimpleAtom getEndAtom() {
		return endAtom;
	}

	public final SimpleAtom getBeginAtom() {
		return beginAtom;
	}
}
