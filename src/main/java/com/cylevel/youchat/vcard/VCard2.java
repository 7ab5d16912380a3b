/*
 * Realm model for a contact card with text fields, a favorite flag and linked VCardAddress
 * objects; it declares no accessors.
 */
package com.cylevel.youchat.vcard;

import io.realm.RealmList;
import io.realm.RealmObject;

public class VCard2 extends RealmObject {
  private String mobile;
  private String familyName;
  private String displayName;
  private String company;
  private String website;
  private String job;
  private String note;
  private String photoUrl;
  private boolean favorite;
  private RealmList<VCardAddress> addresses;
}
