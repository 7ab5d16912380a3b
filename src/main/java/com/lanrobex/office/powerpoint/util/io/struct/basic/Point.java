/*
 * An immutable pair of int coordinates: the constructor sets both, and the two getters return
 * them.
 */
package com.lanrobex.office.powerpoint.util.io.struct.basic;

/**
 * A point in master units.
 */
public final class Point {
	private final int x;
	private final int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}
}
