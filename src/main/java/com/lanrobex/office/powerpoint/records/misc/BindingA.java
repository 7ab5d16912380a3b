/*
 * Built by ChildArrayRecord for each IntPairRecord directly followed by a PrimaryBodyAtom.
 */
package com.lanrobex.office.powerpoint.records.misc;

public final class BindingA {
	public BindingA(IntPairRecord rec, PrimaryBodyAtom bodyAtom) {
		super();
	}
}
