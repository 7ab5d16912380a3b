package com.lanrobex.office.powerpoint.properties;

/**
 * No fill at all.
 */
public final class NoFill extends PropertyValue {
}
