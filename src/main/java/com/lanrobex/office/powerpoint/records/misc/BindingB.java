/*
 * Built by ChildArrayRecordB for each IntPairRecord directly followed by a SecondaryBodyAtom.
 */
package com.lanrobex.office.powerpoint.records.misc;

public final class BindingB {
	public BindingB(IntPairRecord rec, SecondaryBodyAtom bodyAtom) {
		super();
	}
}
