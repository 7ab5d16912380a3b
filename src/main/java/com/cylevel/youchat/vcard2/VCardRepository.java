package com.cylevel.youchat.vcard2;

import com.cylevel.youchat.vcard2.model.Contact;

public interface VCardRepository {
	Contact fetch(String user);

	void requestVCard(String user);

	Contact getCached(String userId);
}
