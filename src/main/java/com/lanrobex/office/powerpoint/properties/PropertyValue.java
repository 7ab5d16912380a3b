package com.lanrobex.office.powerpoint.properties;

/**
 * A value of a shape or sheet property: a fill, a style reference, a style's value.
 */
public abstract class PropertyValue {
}
