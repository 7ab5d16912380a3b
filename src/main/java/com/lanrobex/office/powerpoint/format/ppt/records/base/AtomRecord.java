package com.lanrobex.office.powerpoint.format.ppt.records.base;

import com.lanrobex.office.powerpoint.format.binary.records.base.Record;

/**
 * An atom that reads its own fields after the header.
 */
public abstract class AtomRecord extends Record {
}
