package com.lanrobex.office.powerpoint.properties;

import com.lanrobex.office.powerpoint.properties.values.ElementKey;

/**
 * What makes a shape a placeholder: its type (title, body...) and its index, either of which may
 * be null.
 */
public final class PlaceholderInfo {
	private final ElementKey type;
	private final Integer id;

	public PlaceholderInfo(ElementKey type, Integer id) {
		this.type = type;
		this.id = id;
	}

	public final ElementKey getType() {
		return type;
	}

	public final Integer getId() {
		return id;
	}
}
