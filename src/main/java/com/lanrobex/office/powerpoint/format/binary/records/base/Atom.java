package com.lanrobex.office.powerpoint.format.binary.records.base;

/**
 * An atom that reads its own fields after the header.
 */
public abstract class Atom extends Record {
}
