/*
 * Flagged shape whose context, key and name are all null.
 */
package com.lanrobex.office.powerpoint.shapes;

public class EmptyShape extends FlaggedShape {

	protected EmptyShape() {
		super(null, null, null);
	}
}
