/*
 * Builds a VCardLoader wired to the shared repository and the roster holder's vCard service.
 */
package com.cylevel.youchat.vcard2;

import com.cylevel.youchat.roster.manager.RosterHolder;

public class VCardLoaderFactory {
	public static VCardLoader create() {
		return new VCardLoader(VCardRepositoryProvider.getRepository(), RosterHolder.getVCardManager());
	}
}
