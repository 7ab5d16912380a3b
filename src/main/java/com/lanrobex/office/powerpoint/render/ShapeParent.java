package com.lanrobex.office.powerpoint.render;

import com.lanrobex.office.powerpoint.render.graphics.GraphicsContext;

/**
 * What a shape renderer draws within: the layer of its sheet.
 */
public interface ShapeParent {
	GraphicsContext getGraphicsContext();
}
