/*
 * Opens a named resource through this class's getResourceAsStream, which yields null when the
 * resource is absent.
 */
package com.lanrobex.office.resource;

import java.io.InputStream;

public final class ResourceLoader {
	private ResourceLoader() {
	}

	public static InputStream openResource(String name) {
		return ResourceLoader.class.getResourceAsStream(name);
	}
}
