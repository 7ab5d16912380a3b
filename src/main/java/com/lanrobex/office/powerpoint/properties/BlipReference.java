package com.lanrobex.office.powerpoint.properties;

import com.lanrobex.office.powerpoint.store.EntryKey;

/**
 * A fill with a picture of the presentation, stretched or tiled.
 */
public final class BlipReference extends PropertyValue {
	private final EntryKey imageKey;
	private final boolean tiled;

	public BlipReference(EntryKey imageKey, boolean tiled) {
		this.imageKey = imageKey;
		this.tiled = tiled;
	}

	public final EntryKey getImageKey() {
		return imageKey;
	}

	public final boolean isTiled() {
		return tiled;
	}
}
