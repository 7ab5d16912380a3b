package com.lanrobex.office.powerpoint.properties.values;

/**
 * The shape a path gradient spreads in.
 */
public enum PathType {
	Rectangle, Shape, Circle
}
