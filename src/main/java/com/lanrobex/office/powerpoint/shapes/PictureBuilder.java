/*
 * Builds picture shapes. A blip must be set before building, because createShape throws without
 * one. buildPicture runs the styled buildCopy chain and then copies the picture-specific hidden
 * and lock-aspect flags.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.properties.BlipReference;

public final class PictureBuilder extends StyledShapeBuilder {
	/**
	 * Separate from the base hidden flag set through setHidden; both are copied to the shape.
	 */
	private boolean pictureHidden = false;
	private BlipReference blip;
	/**
	 * Defaults to true. buildPicture copies it to PictureShape.pictureLockAspect, apart from the
	 * lockAspect set through setLockAspect.
	 */
	private boolean pictureLockAspect = true;

	public PictureBuilder(EntryKey shapeId, String name) {
		super(shapeId, name);
	}

	public PictureBuilder setPictureHidden(boolean pictureHidden) {
		this.pictureHidden = pictureHidden;
		return this;
	}

	@Override
	protected Shape createShape(PresentationContext context, EntryKey shapeId,
			String name) {
		BlipReference blip = this.blip;
		// The check runs when the shape is made, not in setBlip, so setBlip(null) is accepted
		// until build time.
		if (blip == null)
			throw new RuntimeException("Must have picture blip");
		return new PictureShape(context, shapeId, name, this.blip);
	}

	public PictureBuilder setBlip(BlipReference blip) {
		this.blip = blip;
		return this;
	}

	public PictureBuilder setPictureLockAspect(boolean lockAspectRatio) {
		this.pictureLockAspect = lockAspectRatio;
		return this;
	}

	public PictureShape buildPicture(PresentationContext context) {
		PictureShape picture = (PictureShape) super.buildCopy(context);
		picture.pictureHidden = pictureHidden;
		picture.pictureLockAspect = pictureLockAspect;
		return picture;
	}
}
