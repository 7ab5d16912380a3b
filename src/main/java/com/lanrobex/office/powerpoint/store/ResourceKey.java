package com.lanrobex.office.powerpoint.store;

/**
 * Names a value of a property store: the class that owns it and a name.
 */
public final class ResourceKey {
	private final Class<?> owner;
	private final String name;

	private ResourceKey(Class<?> owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	public static ResourceKey of(Class<?> owner, String name) {
		return new ResourceKey(owner, name);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ResourceKey)) {
			return false;
		}
		ResourceKey other = (ResourceKey) o;
		return owner.equals(other.owner) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return owner.hashCode() * 31 + name.hashCode();
	}
}
