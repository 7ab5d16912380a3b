package com.lanrobex.office.powerpoint.properties.values;

/**
 * The type of a placeholder, by its name (title, body, ctrTitle, subTitle, dt, ftr, sldNum...).
 */
public final class ElementKey {
	private final String name;

	public ElementKey(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ElementKey && ((ElementKey) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
