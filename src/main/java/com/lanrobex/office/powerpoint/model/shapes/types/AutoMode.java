package com.lanrobex.office.powerpoint.model.shapes.types;

/**
 * Whether a shape's style follows its theme or was set on the shape.
 */
public enum AutoMode {
	Automatic, Manual
}
