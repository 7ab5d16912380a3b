/*
 * Realm model for one labelled address entry with contact details, a rank, and coordinates as
 * doubles.
 */
package com.cylevel.youchat.vcard;

import io.realm.RealmObject;

public class VCardAddress extends RealmObject {
  private String address;
  private String label;
  private String type;
  private String email;
  private String notes;
  private String phone;
  private int rank;
  private double latitude;
  private double longitude;
}
