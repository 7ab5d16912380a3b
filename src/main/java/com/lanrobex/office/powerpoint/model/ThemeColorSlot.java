package com.lanrobex.office.powerpoint.model;

/**
 * The twelve colors of a theme's color scheme.
 */
public enum ThemeColorSlot {
	Dark1, Light1, Dark2, Light2, Accent1, Accent2, Accent3, Accent4, Accent5, Accent6, Hyperlink, HyperlinkFollowed
}
