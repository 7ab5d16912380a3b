/*
 * Reads the device address book into a set of records, each a map with displayName plus either
 * phoneNumber in E.164 form or email. It queries every contact, then each contact's entity rows,
 * takes the name from the display name or the structured name, and emits one record per usable
 * phone or email row. Phone numbers prefer the provider's normalized value and fall back to
 * parsing with the US as default region. A missing contacts permission yields a toast and an empty
 * set.
 */
package com.cylevel.youchat.callback;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.util.ThreadUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ContactsReader {
    /**
     * Phone NUMBER, TYPE and LABEL are the generic data columns, which the structured-name and
     * email lookups below read through their own column aliases.
     */
    private static String[] PROJECTION = {
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
    };

    /**
     * Uses "us" as the region for numbers without a country code, so 2125550123 becomes
     * +12125550123; returns null when the text cannot be parsed.
     */
    private static String toE164(final String phoneNumber) {
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            final PhoneNumber parsed = phoneUtil.parse(phoneNumber, "us");
            return phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (final NumberParseException e) {
            return null;
        }
    }

    public static Set<Map<String, String>> readContacts() {
        final Context context = App.getAppContext();
        final ContentResolver resolver = App.getAppContext().getContentResolver();
        Cursor contactsCursor = null;
        String fullName;

        try {
            // A null projection returns all contact columns; a SecurityException here means the
            // contacts permission is missing.
            contactsCursor = resolver.query(
                    ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        } catch (SecurityException e) {
            // Posted to the main thread because a Toast needs a looper thread; contactsCursor
            // stays null, so an empty set is returned.
            ThreadUtils.runOnMainThread(() -> Toast.makeText(
                    context, R.string.error_could_not_upload_contacts_permission_denied,
                    Toast.LENGTH_SHORT).show());
        }

        // A HashSet collapses equal maps, so a number listed twice under the same name yields one
        // record.
        final Set<Map<String, String>> records = new HashSet<>();

        if (contactsCursor != null && contactsCursor.getCount() > 0) {
            while (contactsCursor.moveToNext()) {
                final long contactId = contactsCursor.getLong(
                        contactsCursor.getColumnIndex(BaseColumns._ID));
                final Uri uri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, contactId);
                // The entity directory returns one row per data item (name, phone, email and
                // others) of this contact's raw contacts.
                final Uri entityUri = Uri.withAppendedPath(
                        uri, ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);
                final Cursor c = context.getContentResolver().query(
                        entityUri, PROJECTION, null, null, null);

                // Reset for each contact so a name never carries over to the next one.
                fullName = null;
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            // Taken once from the first row, since the display name is a
                            // contact-level column.
                            if (fullName == null) {
                                fullName = c.getString(c.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            }

                            String type = c.getString(
                                    c.getColumnIndex(ContactsContract.Data.MIMETYPE));

                            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
                                // Only when the display name is empty: given and family names are
                                // joined, so "Ada" and "Lovelace" give "Ada Lovelace", or either
                                // one alone when the other is empty.
                                if (TextUtils.isEmpty(fullName)) {
                                    final String first = c.getString(c.getColumnIndex(
                                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));

                                    final String last = c.getString(c.getColumnIndex(
                                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

                                    if (!TextUtils.isEmpty(first)) {
                                        fullName = first;
                                    }

                                    if (!TextUtils.isEmpty(last)) {
                                        if (!TextUtils.isEmpty(fullName)) {
                                            fullName += " " + last;
                                        } else {
                                            fullName = last;
                                        }
                                    }
                                }

                                continue;
                            }

                            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type)) {
                                // Phone rows seen while the name is still empty are skipped, so
                                // row order matters.
                                if (!TextUtils.isEmpty(fullName)) {
                                    String phone = c.getString(c.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    String e164 = c.getString(c.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));

                                    // The provider's normalized number may be empty, in which case
                                    // the raw number is parsed instead; numbers that fail both are
                                    // dropped.
                                    if (TextUtils.isEmpty(e164)) {
                                        e164 = toE164(phone);
                                    }

                                    if (!TextUtils.isEmpty(e164)) {
                                        final Map<String, String> item = new HashMap<>();
                                        item.put("displayName", fullName);
                                        item.put("phoneNumber", e164);
                                        records.add(item);
                                    }
                                }

                                continue;
                            }

                            if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type)) {
                                // Same name requirement as phone rows; an empty address is
                                // dropped.
                                if (!TextUtils.isEmpty(fullName)) {
                                    String emailTo = c.getString(c.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Email.DATA));

                                    if (!TextUtils.isEmpty(emailTo)) {
                                        final Map<String, String> item = new HashMap<>();
                                        item.put("displayName", fullName);
                                        item.put("email", emailTo);
                                        records.add(item);
                                    }
                                }
                            }
                        }
                    } finally {
                        // Closed in finally so each per-contact cursor is released even if reading
                        // a column throws.
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }
        }

        if (contactsCursor != null) {
            contactsCursor.close();
        }

        return records;
    }
}
