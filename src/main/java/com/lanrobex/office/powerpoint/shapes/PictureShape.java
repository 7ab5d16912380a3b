/*
 * Styled shape carrying the image reference it was constructed with, plus pictureHidden and
 * pictureLockAspect, which PictureBuilder.buildPicture sets after construction.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.properties.BlipReference;

public class PictureShape extends StyledShape {
	protected boolean pictureHidden;
	protected BlipReference blip;
	protected boolean pictureLockAspect;

	protected PictureShape(PresentationContext context, EntryKey shapeId,
			String name, BlipReference blip) {
		super(context, shapeId, name);
		this.blip = blip;
	}

	public final BlipReference getBlip() {
		return this.blip;
	}

}
