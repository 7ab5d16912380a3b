/*
 * Built by ChildArrayRecordC for each IntPairRecord directly followed by a TertiaryBodyAtom.
 */
package com.lanrobex.office.powerpoint.records.misc;

public final class BindingC {
	public BindingC(IntPairRecord rec, TertiaryBodyAtom bodyAtom) {
		super();
	}
}
