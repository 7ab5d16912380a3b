package com.lanrobex.office.powerpoint.properties.records;

import com.lanrobex.office.powerpoint.properties.PlaceholderInfo;
import com.lanrobex.office.powerpoint.properties.values.ElementKey;

/**
 * A shape's placeholder information, as the page builder matches placeholders by.
 */
public final class PlaceholderWrapper {
	private final PlaceholderInfo info;

	public PlaceholderWrapper(PlaceholderInfo info) {
		this.info = info;
	}

	public final ElementKey getType() {
		return info.getType();
	}

	public final Integer getId() {
		return info.getId();
	}
}
