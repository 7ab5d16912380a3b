package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.properties.BlipReference;

public final class PictureBuilder extends StyledShapeBuilder {
	private boolean hidden6 = false;
	private BlipReference blip;
	/**
	 * Defaults to true. buildPicture copies it to PictureShape.lockAspect2, apart from the
	 * lockAspect set through setLockAspect.
	 */
	private boolean lockAspect3 = true;

	public PictureBuilder(EntryKey shapeId, String name) {
		super(shapeId, name);
	}

	public PictureBuilder setHidden3(boolean hidden6) {
		this.hidden6 = hidden6;
		return this;
	}

	@Override
	protected Shape createShape(PresentationContext context, EntryKey shapeId,
			String name) {
		BlipReference blip = this.blip;
		// A missing blip fails only at build time. setBlip accepts null.
		if (blip == null)
			throw new RuntimeException("Must have picture blip");
		return new PictureShape(context, shapeId, name, this.blip);
	}

	public PictureBuilder setBlip(BlipReference blip) {
		this.blip = blip;
		return this;
	}

	public PictureBuilder setLockAspect2(boolean lockAspectRatio) {
		this.lockAspect3 = lockAspectRatio;
		return this;
	}

	public PictureShape buildPicture(PresentationContext context) {
		// buildCopy applies the shared and styled fields first, then the picture-only flags.
		PictureShape picture = (PictureShape) super.buildCopy(context);
		picture.hidden5 = hidden6;
		picture.lockAspect2 = lockAspect3;
		return picture;
	}
}
