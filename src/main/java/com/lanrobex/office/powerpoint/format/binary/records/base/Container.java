package com.lanrobex.office.powerpoint.format.binary.records.base;

/**
 * A container that keeps its child records.
 */
public abstract class Container extends Record {
	protected Record[] children;

	public final Record[] getChildren() {
		return children;
	}
}
