package com.lanrobex.office.powerpoint.store;

/**
 * Identifies one master, layout, slide, shape or picture of a presentation.
 */
public final class EntryKey {
	private final long id;

	public EntryKey(long id) {
		this.id = id;
	}

	public final long getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EntryKey && ((EntryKey) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
