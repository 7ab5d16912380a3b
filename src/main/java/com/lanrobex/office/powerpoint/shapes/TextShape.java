package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.properties.ColorValue;
import com.lanrobex.office.powerpoint.store.EntryKey;

/**
 * A shape that may hold text: a text box, a placeholder, a rectangle or other autoshape. Unset
 * text attributes (size 0, null color or alignment) come from the placeholder it inherits from.
 */
public class TextShape extends StyledShape {
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	String text;
	float fontSize;
	ColorValue textColor;
	Integer alignment;
	boolean bold;

	protected TextShape(PresentationContext context, EntryKey shapeId, String name) {
		super(context, shapeId, name);
	}

	/**
	 * The text, paragraphs ended by line breaks; null when the shape holds none.
	 */
	public final String getText() {
		return text;
	}

	/**
	 * In points; 0 when unset.
	 */
	public final float getFontSize() {
		return fontSize;
	}

	public final ColorValue getTextColor() {
		return textColor;
	}

	public final Integer getAlignment() {
		return alignment;
	}

	public final boolean isBold() {
		return bold;
	}

	public static final class Builder extends StyledShapeBuilder {
		private String text;
		private float fontSize;
		private ColorValue textColor;
		private Integer alignment;
		private boolean bold;

		public Builder(EntryKey shapeId, String name) {
			super(shapeId, name);
		}

		public final Builder setText(String text) {
			this.text = text;
			return this;
		}

		public final Builder setTextStyle(float fontSize, ColorValue color, Integer alignment, boolean bold) {
			this.fontSize = fontSize;
			this.textColor = color;
			this.alignment = alignment;
			this.bold = bold;
			return this;
		}

		@Override
		protected Shape createShape(PresentationContext context, EntryKey shapeId, String name) {
			return new TextShape(context, shapeId, name);
		}

		public final TextShape buildText(PresentationContext context) {
			TextShape shape = (TextShape) super.buildCopy(context);
			shape.text = text;
			shape.fontSize = fontSize;
			shape.textColor = textColor;
			shape.alignment = alignment;
			shape.bold = bold;
			return shape;
		}
	}
}
