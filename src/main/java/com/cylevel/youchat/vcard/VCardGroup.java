/*
 * Realm model grouping VCard2 records under a label, with pinned and archived flags.
 */
package com.cylevel.youchat.vcard;

import io.realm.RealmList;
import io.realm.RealmObject;

public class VCardGroup extends RealmObject {
  String label;
  String title;
  RealmList<VCard2> cards;
  boolean pinned;
  boolean archived;
}
