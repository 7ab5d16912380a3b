/*
 * Looks up IndexedRecord children of an owner by their instance value. Each find method scans the
 * child array from the start and returns the first IndexedRecord whose instance is 0, 1, 2 or 3
 * respectively, or null when none matches. The array reference is kept as given, so lookups see
 * whatever it holds at call time.
 */
package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.powerpoint.format.binary.records.indexed.IndexedRecord;

public final class ChildRecordFinder {
	private OwnerRecord owner;
	private Record[] children;

	public ChildRecordFinder(OwnerRecord owner, Record[] children) {
		this.owner = owner;
		this.children = children;
	}

	public final OwnerRecord getOwner() {
		return owner;
	}

	/**
	 * Instance 0; children that are not IndexedRecord are passed over even when their instance is
	 * 0.
	 */
	public final IndexedRecord findEndAtom() {
		for (int i = 0; i != children.length; i++)
			if ((children[i] instanceof IndexedRecord) && children[i].getInstance() == 0) {
				return (IndexedRecord) children[i];
			}
		return null;
	}

	/**
	 * Instance 1; an empty child array returns null at once.
	 */
	public final IndexedRecord findBeginAtom() {
		for (int i = 0; i != children.length; i++)
			if ((children[i] instanceof IndexedRecord) && 1 == children[i].getInstance()) {
				return (IndexedRecord) children[i];
			}
		return null;
	}

	/**
	 * Instance 2; only the first match counts, later duplicates are never reached.
	 */
	public final IndexedRecord findTypedAtom() {
		for (int i = 0; i != children.length; i++)
			if ((children[i] instanceof IndexedRecord) && 2 == children[i].getInstance()) {
				return (IndexedRecord) children[i];
			}
		return null;
	}

	/**
	 * Instance 3, with the same first-match, null-if-absent rule.
	 */
	public final IndexedRecord findOtherAtom() {
		for (int i = 0; i != children.length; i++)
			if ((children[i] instanceof IndexedRecord) && 3 == children[i].getInstance()) {
				return (IndexedRecord) children[i];
			}
		return null;
	}
}
