/*
 * Reads the device's contacts provider into a map the caller supplies, keyed by contact id, where
 * each value is a ModuleInfo holding the display name and an array of string sets. loadContacts
 * first adds one entry per contact, then makes passes over phone, email, postal and organization
 * rows. Each pass looks up the row's contact id in the map and skips rows whose id is not there,
 * so the name pass has to run first. The slots are 0 mobile numbers, 1 other numbers, 2 home
 * addresses, 3 emails, 4 companies and 5 other addresses; a slot is created only when its first
 * value arrives, so an unused slot stays null.
 */
package com.baidu.input.pub;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.HashMap;
import java.util.HashSet;

public final class ContactLoader {
    protected ContentResolver mContentResolver;

    protected Uri contactsUri;
    protected Uri dataUri;
    protected Uri phoneUri;
    protected Uri emailUri;

    /**
     * Primary key of the contacts table; its string value becomes the map key that the contact-id
     * column of the later data rows is matched against.
     */
    protected String idColumn = "_id";
    protected String mName;
    /**
     * Taken from the phone kind but reused for the email, postal and organization queries, since
     * all of them name the same contact-id column of data rows.
     */
    protected String contactIdColumn;
    protected String phoneColumn;
    protected String phoneTypeColumn;
    protected String emailColumn;

    /**
     * Only captures the resolver and the fixed provider URIs and column names; no query runs until
     * a load method is called.
     */
    public ContactLoader(Context context) {
        mContentResolver = context.getContentResolver();

        contactsUri = ContactsContract.Contacts.CONTENT_URI;
        dataUri = ContactsContract.Data.CONTENT_URI;
        phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

        mName = ContactsContract.Contacts.DISPLAY_NAME;
        contactIdColumn = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        phoneColumn = ContactsContract.CommonDataKinds.Phone.NUMBER;
        phoneTypeColumn = ContactsContract.CommonDataKinds.Phone.TYPE;
        emailColumn = ContactsContract.CommonDataKinds.Email.DATA;
    }

    /**
     * The sets array has ContactCache.contactCount slots, and this class writes indexes 0 to 5, so
     * that count must be at least 6 or a write throws ArrayIndexOutOfBoundsException.
     */
    public void loadContacts(HashMap table) {
        Cursor cursor = null;
        try {
            // With no selection the query returns every contact the provider exposes; a null
            // cursor or an empty result adds nothing to the map.
            cursor = mContentResolver.query(contactsUri, new String[] {idColumn, mName}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ModuleInfo module = new ModuleInfo();
                    module.sets = new HashSet[ContactCache.contactCount];
                    module.mName = cursor.getString(cursor .getColumnIndex(mName));
                    // put replaces any entry already stored under the same id, so calling this
                    // twice on one map starts that contact's sets over.
                    table.put(cursor.getString(cursor.getColumnIndex(idColumn)), module);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The query runs before the try, so the finally block only ever sees a cursor that was
        // actually returned; a null result is handled by the checks inside.
        Cursor phoneCursor = mContentResolver.query(phoneUri, new String[] {
                                                                      contactIdColumn,
                                                                      phoneColumn,
                                                                      phoneTypeColumn
                                                                      }, null, null, null);
        try {
            if (phoneCursor != null && phoneCursor.moveToFirst()) {
                do {
                    String contactId = phoneCursor.getString(phoneCursor
                            .getColumnIndex(contactIdColumn));
                    String phoneNumber = phoneCursor.getString(phoneCursor
                            .getColumnIndex(phoneColumn));
                    int type = phoneCursor.getInt(phoneCursor
                            .getColumnIndex(phoneTypeColumn));

                    // Numbers whose contact id was not added by the first pass are dropped here.
                    ModuleInfo module = (ModuleInfo)table.get(contactId);
                    if (module != null) {
                        // Only TYPE_MOBILE goes to slot 0; home, work, custom and every other type
                        // share slot 1. A contact with one mobile and one work number ends with
                        // sets[0]={mobile} and sets[1]={work}; a repeated number is stored once,
                        // because the slots are HashSets.
                        if (type == Phone.TYPE_MOBILE) {
                            if (module.sets[0] == null)
                                module.sets[0] = new HashSet();
                            module.sets[0].add(phoneNumber);
                        } else {
                            if (module.sets[1] == null)
                                module.sets[1] = new HashSet();
                            module.sets[1].add(phoneNumber);
                        }
                    }
                } while (phoneCursor.moveToNext());
            }
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }

        Cursor emailCursor = mContentResolver.query(emailUri, new String[] {
                contactIdColumn,
                emailColumn
        }, null, null, null);
        try {
            if (emailCursor != null && emailCursor.moveToFirst()) {
                do {
                    String contactId = emailCursor.getString(emailCursor.getColumnIndex(contactIdColumn));
                    String email = emailCursor.getString(emailCursor.getColumnIndex(emailColumn));
                    ModuleInfo module = (ModuleInfo)table.get(contactId);
                    // Rows with a null address are skipped, so slot 3 only ever holds non-null
                    // emails.
                    if (module != null && email != null) {
                        if (module.sets[3] == null)
                            module.sets[3] = new HashSet();
                        module.sets[3].add(email);
                    }
                } while (emailCursor.moveToNext());
            }
        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }

        // These two passes read the same map and depend on the entries made by the first pass
        // above.
        loadPostalAddresses(table);

        loadOrganizations(table);
    }

    /**
     * Appends each structured postal row as one joined string to its contact's slot 2 (home) or
     * slot 5 (any other type); works on any map already filled by loadContacts.
     */
    public final void loadPostalAddresses(HashMap table) {
        // The MIME type is bound through the ? argument, so only postal rows come back from the
        // shared data table.
        String selection = ContactsContract.Data.MIMETYPE + " = ?";
        final String[] selectionArgs = { StructuredPostal.CONTENT_ITEM_TYPE };

        Cursor cursor = mContentResolver.query(
                dataUri,
                new String[] {
                        contactIdColumn,
                        StructuredPostal.STREET, // data4
                        StructuredPostal.POBOX, // data5
                        StructuredPostal.NEIGHBORHOOD, // data6
                        StructuredPostal.CITY, // data7
                        StructuredPostal.REGION, // data8
                        StructuredPostal.POSTCODE, // data9
                        StructuredPostal.COUNTRY, // data10
                        StructuredPostal.TYPE, // data2
                },
                selection, selectionArgs, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                StringBuilder buff = null;
                String contactId;
                String addrContent;
                ModuleInfo module;
                do {
                    contactId = cursor.getString(cursor
                            .getColumnIndex(contactIdColumn));
                    module = (ModuleInfo)table.get(contactId);
                    if (module != null) {
                        // A new builder for each row. The parts are joined in the order street, PO
                        // box, neighborhood, city, region, postcode, country, with no separator,
                        // and null parts are left out. For example, street "1 Main St" and city
                        // "Springfield" with the rest null give "1 Main StSpringfield"; a row
                        // whose parts are all null adds an empty string.
                        buff = new StringBuilder();
                        addrContent = cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.STREET));
                        if (addrContent != null)
                            buff.append(addrContent);

                        addrContent = cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.POBOX));
                        if (addrContent != null)
                            buff.append(addrContent);

                        addrContent = cursor
                                .getString(cursor
                                        .getColumnIndex(StructuredPostal.NEIGHBORHOOD));
                        if (addrContent != null)
                            buff.append(addrContent);

                        addrContent = cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.CITY));
                        if (addrContent != null)
                            buff.append(addrContent);

                        addrContent = cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.REGION));
                        if (addrContent != null)
                            buff.append(addrContent);

                        addrContent = cursor
                                .getString(cursor
                                        .getColumnIndex(StructuredPostal.POSTCODE));
                        if (addrContent != null)
                            buff.append(addrContent);

                        addrContent = cursor
                                .getString(cursor
                                        .getColumnIndex(StructuredPostal.COUNTRY));
                        if (addrContent != null)
                            buff.append(addrContent);

                        int type = cursor.getInt(cursor
                                .getColumnIndex(StructuredPostal.TYPE)); // data2
                        // TYPE_HOME goes to slot 2; work, other and custom types all go to slot 5.
                        if (type == StructuredPostal.TYPE_HOME) {
                            if (module.sets[2] == null)
                                module.sets[2] = new HashSet();
                            module.sets[2].add(buff.toString());
                        } else {
                            if (module.sets[5] == null)
                                module.sets[5] = new HashSet();
                            module.sets[5].add(buff.toString());
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds each non-null company name from the organization rows to slot 4 of its contact; a
     * contact with several organization rows collects each distinct company once.
     */
    public final void loadOrganizations(HashMap table) {
        // Same filtering as the postal pass, but selecting the organization MIME type.
        String selection = ContactsContract.Data.MIMETYPE + " = ?";
        final String[] selectionArgs = { Organization.CONTENT_ITEM_TYPE };

        Cursor cursor = mContentResolver.query(
                dataUri,
                new String[] {
                        contactIdColumn,
                        Organization.COMPANY, // data1
                },
                selection, selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String contactId = cursor.getString(cursor
                            .getColumnIndex(contactIdColumn));
                    String company = cursor.getString(cursor
                            .getColumnIndex(Organization.COMPANY));
                    ModuleInfo module = (ModuleInfo)table.get(contactId);
                    if (module != null && company != null) {
                        if (module.sets[4] == null)
                            module.sets[4] = new HashSet();
                        module.sets[4].add(company);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
