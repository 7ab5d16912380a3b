package com.lanrobex.document.text.format;

/**
 * A font: its face name, height in logical units, weight and italics.
 */
public final class Font {
	private final String name;
	private final int height;
	private final int weight;
	private final boolean italic;

	public Font(String name, int height, int weight, boolean italic) {
		this.name = name;
		this.height = height;
		this.weight = weight;
		this.italic = italic;
	}

	public final String getName() {
		return name;
	}

	public final int getHeight() {
		return height;
	}

	public final int getWeight() {
		return weight;
	}

	public final boolean isItalic() {
		return italic;
	}
}
