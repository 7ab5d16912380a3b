package com.lanrobex.office.storage.file.entry;

/**
 * A record that carries a block of other records: its id and the block's bytes.
 */
public interface EntryRecord {
	int getId();

	byte[] getData();
}
