/*
 * Keeps values by resource key in a HashMap, with put and get both synchronized on the store.
 */
package com.lanrobex.office.powerpoint.store;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept by resource key.
 */
public final class PropertyStore {
	private final Map<ResourceKey, Object> values = new HashMap<ResourceKey, Object>();

	public final synchronized void put(ResourceKey key, Object value) {
		// A second put with an equal key replaces the earlier value.
		values.put(key, value);
	}

	public final synchronized Object get(ResourceKey key) {
		return values.get(key);
	}
}
