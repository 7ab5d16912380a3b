package com.lanrobex.office.powerpoint.properties;

/**
 * A style of the theme that holds a value of another kind, such as a line style's FillProperties.
 */
public final class ValueProvider extends PropertyValue {
	private final Object value;

	public ValueProvider(Object value) {
		this.value = value;
	}

	public final Object getValue() {
		return value;
	}
}
