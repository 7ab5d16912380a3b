package com.lanrobex.office.powerpoint.model;

/**
 * Names one part read from a file: its path, its name and an index (a persist id or an offset).
 * Equal parts are read only once.
 */
public final class Element {
	private String path;
	private String name;
	private int index;

	public Element(String path, String name) {
		this(path, name, 0);
	}

	public Element(String path, String name, int index) {
		this.path = path;
		this.name = name;
		this.index = index;
	}

	public final String getName() {
		return name;
	}

	public final int getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Element)) {
			return false;
		}
		Element other = (Element) o;
		return index == other.index && path.equals(other.path) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return (path.hashCode() * 31 + name.hashCode()) * 31 + index;
	}

	@Override
	public String toString() {
		return path + name + "#" + index;
	}
}
