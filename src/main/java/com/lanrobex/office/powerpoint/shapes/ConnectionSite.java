/*
 * Marks one end of a connector; built from a shape key and a site index.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.store.EntryKey;

public final class ConnectionSite {

	public ConnectionSite(EntryKey shape, int site) {
	}

}
