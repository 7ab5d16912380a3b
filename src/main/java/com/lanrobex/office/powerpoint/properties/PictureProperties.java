package com.lanrobex.office.powerpoint.properties;

/**
 * A picture style of the theme: the picture it fills with.
 */
public final class PictureProperties {
	private final BlipReference blip;

	public PictureProperties(BlipReference blip) {
		this.blip = blip;
	}

	public final BlipReference getBlip() {
		return blip;
	}
}
