/*
 * Reads, creates, updates and deletes address-book entries through the Android Contacts Provider,
 * returning each result as a JSONObject that includes the logger's collected logs. Reading gathers
 * aggregate contact ids from raw contacts, queries the Data table for them sorted by contact id,
 * and folds each contact's rows into one JSON object in populateContacts. Creating inserts a raw
 * contact into one chosen supported account, plus data rows that back-reference it, as one batch
 * per contact. Updating re-reads the stored contact in populateContacts' raw-id mode, diffs each
 * field kind against the incoming JSON, and applies the queued delete, update and insert
 * operations in batches.
 */
package com.cynelin.capacitor.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the Context, used for the content resolver, resources and AccountManager, and the
 * Logger whose getLogs() output every public method returns under "logs"; no other state survives
 * between calls.
 */
public class ContactHelper {

    private final Logger logger;
    private final Context context;
    protected static final String LOG_TAG = "SDK5";
    /**
     * JSON value for a custom event type: eventQuery writes 100 in place of the provider's custom
     * type, and mapSpecialDateTypeToAndroidEventType turns 100 back into 0 before writing.
     */
    private static final int customEventType = 100;
    /**
     * Same round trip for phones: phoneQuery emits 100 for a custom phone, and
     * mapToAndroidPhoneType sends 100 back as 0 together with the label.
     */
    private static final int customPhoneType = 100;
    /**
     * Same round trip for addresses; addressesAreEqual also compares labels only when the types
     * are equal and are this value.
     */
    private static final int customAddressType = 100;

    /**
     * Incoming phone type that mapToAndroidPhoneType writes as the custom type 0, keeping the
     * phone's label.
     */
    private static final int iphonePhoneType = 21;

    /**
     * Character cap for each address field read in addressQuery and for the prefix compared in
     * addressesAreEqual; for example, a 1,000-character city is kept and compared as its first 900
     * characters.
     */
    private static final int maxAddressFieldLength = 900;
    /**
     * Character cap for custom phone labels in phoneQuery, also applied to custom address labels
     * in addressQuery.
     */
    private static final int maxPhoneLabelLength = 50;
    /**
     * Character cap for custom event labels in eventQuery.
     */
    private static final int maxEventLabelLength = 50;

    public ContactHelper(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    /**
     * Report that the required permissions were granted
     */
    public JSONObject checkPermissions() throws JSONException {
        // Checks nothing itself: it logs one line and returns the logger's output under "logs", so
        // every caller that reaches it gets the same answer.
        JSONObject result = new JSONObject();
        logger.d(LOG_TAG, "Go ahead, they gave permission!");
        result.put("logs", logger.getLogs());
        return result;
    }

    /**
     * Get contacts from phone's address book
     *
     * @param getStats whether to also collect and log per-account stats
     */
    public JSONObject getContacts(boolean getStats) throws JSONException {
        Set<String> contactIds;
        // With stats, ids come from an unfiltered scan of every raw contact that is filtered by
        // account type in Java while per-account counts are logged; without stats, the account
        // filter is part of the query's selection and nothing extra is logged.
        if (getStats) {
            contactIds = getAggregateIdsAndLogStats();
        } else {
            contactIds = getAggregateIds();
        }
        logger.d(LOG_TAG, "Number of contacts to fetch: " + contactIds.size());
        // The selection carries the ids inline, so fetchContacts reads the Data rows of exactly
        // these aggregate contacts, whatever account each row belongs to; populateContacts then
        // applies the account rules row by row.
        WhereOptions where = buildAggregateIdsWhereClause(contactIds);

        JSONObject callbackContext = new JSONObject();
        JSONArray nativeContacts = fetchContacts(where);

        callbackContext.put("nativeContacts", nativeContacts);
        callbackContext.put("logs", logger.getLogs());

        return callbackContext;


    }

    /**
     * Get aggregate ids (contact_id)
     */
    private Set<String> getAggregateIds() {

        // The selection and arguments from SupportedAccounts restrict which raw contacts are read.
        // Several raw contacts of one aggregate share a CONTACT_ID, which the set keeps once.
        WhereOptions where = buildAccountsWhereClause();

        Set<String> contactIds = new HashSet<String>();

        Cursor contactIdsCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.CONTACT_ID}, where.getWhere(), where.getWhereArgs(),
                ContactsContract.RawContacts.CONTACT_ID + " ASC");

        // A null cursor gives an empty set; the caller still builds its IN clause from it.
        if (contactIdsCursor == null) {
            return contactIds;
        }

        int idIndex = -1;
        while (contactIdsCursor.moveToNext()) {
            // The column index is resolved on the first row and reused; null or empty ids are
            // skipped.
            if (idIndex < 0) {
                idIndex = contactIdsCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
            }
            String contactId = contactIdsCursor.getString(idIndex);
            if (contactId != null && !contactId.isEmpty()) {
                contactIds.add(contactId);
            }
        }
        contactIdsCursor.close();
        return contactIds;
    }

    /**
     * Pairs the selection text and its arguments from SupportedAccounts so getAggregateIds can
     * hand both to the query.
     */
    private WhereOptions buildAccountsWhereClause() {
        WhereOptions where = new WhereOptions();
        where.setWhere(SupportedAccounts.buildWhereClause());
        where.setWhereArgs(SupportedAccounts.buildWhereArguments());
        return where;
    }

    /**
     * Get aggregate ids (contact_id) and also log account stats
     */
    private Set<String> getAggregateIdsAndLogStats() {
        // Builds two results in one pass. The returned set holds the contact ids that have at
        // least one raw contact of a supported account type. A map from "accountName;accountType"
        // to raw ids covers every account and is used only for the stats log line.
        Set<String> contactIds = new HashSet<>();
        // Keeps insertion order, so the stats line lists accounts in the order their first raw
        // contact appears when sorted by _ID.
        LinkedHashMap<String, Set<String>> allAccountContactIds = new LinkedHashMap<>();
        Account[] allAccounts = getAllAccounts();
        // Logs every device account, and whether its type is supported, before the raw-contact
        // scan, so the two log lines can be read together.
        logAccounts(allAccounts);
        // No selection: every raw contact is read, because the stats must also count accounts that
        // are not supported.
        Cursor contactIdsCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE},
                null, null,
                ContactsContract.RawContacts._ID + " ASC");

        if (contactIdsCursor == null) {
            return contactIds;
        }

        int contactIdIdx = -1;
        int rawContactIdIdx = -1;
        int accountTypeIdx = -1;
        int accountNameIdx = -1;
        while (contactIdsCursor.moveToNext()) {
            if (contactIdIdx < 0) {
                contactIdIdx = contactIdsCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
                rawContactIdIdx = contactIdsCursor.getColumnIndex(ContactsContract.RawContacts._ID);
                accountTypeIdx = contactIdsCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
                accountNameIdx = contactIdsCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
            }
            String contactId = contactIdsCursor.getString(contactIdIdx);
            String rawId = contactIdsCursor.getString(rawContactIdIdx);
            String accountType = contactIdsCursor.getString(accountTypeIdx);
            String accountName = contactIdsCursor.getString(accountNameIdx);
            // Key of the form "name;type"; every raw contact of one account gets the same key.
            String accountKey = accountName + ";" + accountType;

            // All four values must be non-empty; a raw contact without an account name or type is
            // neither counted nor contributes its contact id.
            if (contactId != null && !contactId.isEmpty() && rawId != null && !rawId.isEmpty() && accountName != null && !accountName.isEmpty() && accountType != null && !accountType.isEmpty()) {
                if (!allAccountContactIds.containsKey(accountKey)) {
                    allAccountContactIds.put(accountKey, new HashSet<>());
                }
                Set<String> contactIdsSet = allAccountContactIds.get(accountKey);
                // Raw ids are stored rather than contact ids, so each logged count is the number
                // of raw contacts in that account.
                contactIdsSet.add(rawId);
                if (SupportedAccounts.isSupportedAccount(accountType)) {
                    contactIds.add(contactId);
                }
            }
        }
        contactIdsCursor.close();
        logAllAccountContactInfo(allAccountContactIds);
        return contactIds;
    }

    /**
     * Produces one line such as "Accounts Stats (#contacts/account): n;t: 3, " with a separator
     * after each account, in the map's insertion order; an empty map logs only the prefix.
     */
    private void logAllAccountContactInfo(LinkedHashMap<String, Set<String>> allAccountContactIds) {
        StringBuilder sb = new StringBuilder("Accounts Stats (#contacts/account): ");
        for (Map.Entry<String, Set<String>> entry : allAccountContactIds.entrySet()) {
            String accountKey = entry.getKey();
            Set<String> contactIds = entry.getValue();
            sb.append(accountKey).append(": ").append(contactIds.size()).append(", ");
        }
        logger.d(LOG_TAG, sb.toString());
    }

    /**
     * The ids are written into the selection text itself, so the where arguments are null. For
     * example, ids 7 and 12 give "contact_id IN (7,12)", in the set's iteration order.
     */
    private WhereOptions buildAggregateIdsWhereClause(Set<String> contactIds) {
        WhereOptions where = new WhereOptions();
        where.setWhere(ContactsContract.Data.CONTACT_ID + " IN (" + TextUtils.join(",", contactIds) + ")");
        where.setWhereArgs(null);
        return where;
    }

    /**
     * Fetch contacts from native address book
     *
     * @return JSONArray
     */
    private JSONArray fetchContacts(WhereOptions where) throws JSONException {
        // Sorting by CONTACT_ID is needed: populateContacts emits a contact each time the id
        // changes, so rows out of order would split one contact into several objects.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, contactFieldsToBeReturned,
                where.getWhere(), where.getWhereArgs(), ContactsContract.Data.CONTACT_ID + " ASC");

        // A null cursor yields an empty array rather than an exception.
        if (cursor == null) {
            return new JSONArray();
        }

        JSONArray nativeContacts = populateContacts(cursor, false);
        logger.d(LOG_TAG, "populated results, returns now, total contacts " + nativeContacts.length());

        cursor.close();

        return nativeContacts;
    }

    /**
     * Folds Data rows, grouped by contact id, into one JSON object per contact, emitting a contact
     * when the id changes and once more after the last row. With includeRawIds false, as for
     * listing, phones and emails are deduplicated by value and similar organizations are merged.
     * With true, as for update diffs, every row keeps its data id and raw id so each can later be
     * changed or deleted on its own.
     */
    private JSONArray populateContacts(Cursor cursor, boolean includeRawIds) {

        JSONObject notesObj = new JSONObject();
        JSONArray contacts = new JSONArray();
        JSONArray organizations = new JSONArray();
        JSONArray addresses = new JSONArray();
        JSONArray photos = new JSONArray();
        JSONArray specialDates = new JSONArray();
        // In list mode the key is the number or address, so a repeated value replaces the stored
        // object but keeps the first one's position. In raw-id mode a random key keeps every row.
        LinkedHashMap<String, JSONObject> phones = new LinkedHashMap<String, JSONObject>();
        LinkedHashMap<String, JSONObject> emails = new LinkedHashMap<String, JSONObject>();
        // Keys are "accountName;accountType;rawId" for the contact's raw contacts. The value is
        // null or, for rows of the GOOGLE account type carrying a source id,
        // "accountName;accountType;sourceId". toJSONArray turns these into the rawSourceIds
        // entries.
        LinkedHashMap<String, String> rawSourceIds = new LinkedHashMap<String, String>();
        String contactId = "", lastContactId = "";
        String lastMimetype = null;
        // Account type of the note currently kept, compared against each later note by account
        // priority; null means no note has been kept yet for this contact.
        String lastAccountType = null;

        // Indexes are resolved once against the shared projection. Several projected names point
        // at the same generic data column, so each row's MIMETYPE decides what the value at an
        // index means.
        int contactIdIdx = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        int lookupKeyIdx = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
        int displayNameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        int displayNameSourceIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_SOURCE);
        int groupSourceIdIdx = cursor.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID);
        int rawContactIdIdx = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
        int accountNameIdx = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
        int accountTypeIdx = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
        int mimetypeIdx = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
        // For note rows this generic column holds the note text.
        int dataIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.DATA1);
        int lastUpdatedTimestampIdx = cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP);


        int totalCount = cursor.getCount();
        // An empty cursor returns here, before any state exists, so no empty contact is emitted.
        if (totalCount <= 0) {
            return contacts;
        }
        // Progress marker reported in the error log to locate which read of a row failed; it
        // restarts at 0 for every row.
        int errorStep = 0;
        JSONObject currentContact = new JSONObject();
        boolean newContact = true;
        // Becomes true once a row of the GOOGLE account type with a non-empty source id is seen.
        // Together with a missing group membership, it makes belongsToGoogleOtherContacts drop the
        // contact.
        boolean belongsToGoogleCard = false;
        // nameSet locks the name once a supported account's matching name row is taken.
        // shouldSetName records a matching name from an unsupported account: it stops the
        // longest-name fallback but still lets a later supported match replace that name.
        boolean nameSet = false;
        boolean shouldSetName = false;

        while (cursor.moveToNext()) {
            errorStep = 0;
            try {
                contactId = cursor.getString(contactIdIdx);
                errorStep = 10;
                // On the first row lastContactId takes this id, so the id-change test below does
                // not fire before anything has been gathered.
                if (cursor.getPosition() == 0) {
                    lastContactId = contactId;
                }
                errorStep = 20;

                // Rows arrive sorted by contact id, so a change of id means every row of the
                // previous contact has been read; its collected fields are emitted here and the
                // accumulators reset.
                if (!lastContactId.equals(contactId)) {
                    // inserting old data
                    JSONArray rawSourceIdsArr = toJSONArray(rawSourceIds);
                    JSONArray phonesArr = toJSONArray(phones.values());
                    JSONArray emailsArr = toJSONArray(emails.values());
                    // A finished group is dropped when none of its raw contacts gave a
                    // rawSourceIds entry, or when belongsToGoogleOtherContacts flags it.
                    if (!(belongsToGoogleOtherContacts(currentContact, belongsToGoogleCard)) && rawSourceIdsArr.length() > 0) {
                        JSONObject populatedContact =
                                populateContact(currentContact, organizations, addresses, phonesArr, emailsArr, notesObj,
                                        rawSourceIdsArr, photos, specialDates);
                        contacts.put(populatedContact);
                    }

                    // resetting data
                    currentContact = new JSONObject();
                    // New objects are created instead of clearing the old ones. populateContact
                    // stored the old arrays and notes object inside the emitted contact by
                    // reference, so clearing them would empty that contact.
                    organizations = new JSONArray();
                    specialDates = new JSONArray();
                    phones = new LinkedHashMap<>();
                    addresses = new JSONArray();
                    photos = new JSONArray();
                    emails = new LinkedHashMap<>();
                    notesObj = new JSONObject();
                    rawSourceIds = new LinkedHashMap<>();
                    newContact = true;
                    belongsToGoogleCard = false;
                    nameSet = false;
                    shouldSetName = false;
                    lastAccountType = null;
                }

                errorStep = 30;
                // id, lookupKey and lastUpdatedAt are taken from the first row of each contact
                // only, since they are contact-level values shared by every row of the group.
                if (newContact) {
                    currentContact.put("id", contactId);
                    newContact = false;
                    currentContact.put("lookupKey", cursor.getString(lookupKeyIdx));
                    currentContact.put("lastUpdatedAt", cursor.getString(lastUpdatedTimestampIdx));
                }
                errorStep = 40;

                String groupSourceId = cursor.getString(groupSourceIdIdx);
                errorStep = 50;
                String accountName = cursor.getString(accountNameIdx);
                errorStep = 60;
                String accountType = cursor.getString(accountTypeIdx);
                errorStep = 70;
                String rawId = cursor.getString(rawContactIdIdx);
                errorStep = 80;

                // Composite key, for example "n;t;42" for raw contact 42 of account n with type t.
                // It is identical for every row of that raw contact, so the map keeps one entry
                // per raw contact.
                String rawSourceId = accountName + ";" + accountType + ";" + rawId;

                // Raw contacts of unsupported types still contribute data rows, but they get no
                // entry here unless the source-id branch below adds one. A contact made only of
                // such rows is therefore not emitted.
                if (SupportedAccounts.isSupportedAccount(accountType)) {
                    rawSourceIds.put(rawSourceId, null);
                }
                if (groupSourceId != null && !groupSourceId.isEmpty()) {
                    // For rows of the GOOGLE account type with a source id, the entry's value is
                    // set to "name;type;sourceId". The raw contact's later rows write the same
                    // value again.
                    if (SupportedAccounts.ACCOUNTS.get(SupportedAccounts.GOOGLE).isOfAccountType(accountType)) {
                        rawSourceIds.put(rawSourceId, accountName + ";" + accountType + ";" + groupSourceId);
                        belongsToGoogleCard = belongsToGoogleCard ||
                                (accountType != null && SupportedAccounts.ACCOUNTS.get(SupportedAccounts.GOOGLE).isOfAccountType(accountType));
                    }
                }
                errorStep = 90;
                lastMimetype = cursor.getString(mimetypeIdx);

                switch (lastMimetype) {
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        int displayNameSourceVal = cursor.getInt(displayNameSourceIdx);
                        // A name row counts only when the contact's display name comes from a
                        // structured name or its source is undefined; for any other display-name
                        // source, no name is set from these rows.
                        if (displayNameSourceVal == ContactsContract.DisplayNameSources.STRUCTURED_NAME || displayNameSourceVal == ContactsContract.DisplayNameSources.UNDEFINED) {
                            String displayName = cursor.getString(displayNameIdx);
                            JSONObject name = nameQuery(cursor, contactId);

                            String existingDisplayName = optJsonString(name, "displayName");
                            // True when this row's own display name equals the contact-level
                            // display name read at displayNameIdx. optJsonString turns a null row
                            // name into "", which never equals a non-empty contact name.
                            boolean priorityCondition = existingDisplayName.equals(displayName);

                            // There are three tiers. A matching name from a supported account wins
                            // and locks the choice, though a later supported match overwrites it.
                            // A matching name from another account is taken while nothing is
                            // locked. Otherwise, while neither of those has happened, the longest
                            // display name seen so far is kept.
                            if (priorityCondition && SupportedAccounts.isSupportedAccount(accountType)) {
                                if (includeRawIds) {
                                    name.put("rawId", rawId);
                                }
                                currentContact.put("name", name);
                                nameSet = true;

                            } else if (!nameSet && priorityCondition) {
                                rawSourceId = displayName + ";" + name.toString() + ";" + String.valueOf(displayNameSourceVal);
                                if (includeRawIds) {
                                    name.put("rawId", rawId);
                                }
                                currentContact.put("name", name);
                                shouldSetName = true;

                            } else if (!nameSet && !shouldSetName) {
                                JSONObject oldName = currentContact.optJSONObject("name");
                                String oldDisplayName = "";
                                String newDisplayName = optJsonString(name, "displayName");
                                if (oldName != null) {
                                    oldDisplayName = oldName.optString("displayName");
                                }

                                // Longest wins: with "Ann" stored and "Ann Lee" arriving, 3 < 7,
                                // so the new name replaces it; an equal length keeps the first.
                                if (oldName == null || oldDisplayName.length() < newDisplayName.length()) {
                                    rawSourceId = displayName + ";" + name.toString() + ";" + String.valueOf(displayNameSourceVal);
                                    if (includeRawIds) {
                                        name.put("rawId", rawId);
                                    }
                                    currentContact.put("name", name);
                                }
                            }
                        }
                        break;

                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        errorStep = 130;
                        // In raw-id mode each phone also gets its data row id and raw id, and a
                        // random key keeps duplicates apart so each row can be diffed. In list
                        // mode the number string is the key, so two rows with an identical number
                        // string yield one phone.
                        JSONObject phone = phoneQuery(cursor);
                        if (includeRawIds) {
                            phone.put("id", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
                            phone.put("rawId", rawId);
                            phones.put(UUID.randomUUID().toString(), phone);
                        } else {
                            phones.put(optJsonString(phone, "number"), phone);
                        }
                        break;

                    case ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE:
                        errorStep = 140;
                        // The last membership row read wins for both values. A contact with no
                        // membership row has neither key, which belongsToGoogleOtherContacts
                        // treats as empty.
                        currentContact.put("groupRawId", cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)));
                        errorStep = 150;
                        currentContact.put("groupSourceId", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID)));
                        errorStep = 160;
                        break;

                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        errorStep = 170;
                        // Same keying as phones, by the address string in list mode. The id read
                        // through Phone._ID is the shared row _id column, so it is this email
                        // row's id.
                        JSONObject email = emailQuery(cursor);
                        if (includeRawIds) {
                            email.put("id", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
                            email.put("rawId", rawId);
                            emails.put(UUID.randomUUID().toString(), email);
                        } else {
                            emails.put(optJsonString(email, "address"), email);
                        }
                        break;

                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        errorStep = 190;
                        // In raw-id mode every organization row is kept with its ids. In list
                        // mode, a similar organization already kept is replaced only when the new
                        // one has more completeness points, and an unmatched one is appended. For
                        // example, a kept {company "X", title ""} scores 1 and a new {company "X",
                        // title "Dev"} scores 2, so the new one takes its place.
                        JSONObject organization = organizationQuery(cursor);
                        if (includeRawIds) {
                            organization.put("id", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization._ID)));
                            organization.put("rawId", rawId);
                            organizations.put(organization);
                        } else {
                            JSONObject foundOrganization = matchOrganization(organizations, organization, null);
                            if (foundOrganization == null) {
                                organizations.put(organization);
                            } else {
                                if (!isFirstOrganizationStrongerOrEquallyStrong(foundOrganization, organization)) {
                                    replaceExistingWithNewOrganization(foundOrganization, organization, organizations);
                                }
                            }
                        }
                        break;

                    case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                        errorStep = 210;
                        // Rows without a photo file id come back null and add nothing, so only
                        // file-backed photos reach photoIds.
                        JSONObject photo = photoQuery(cursor);
                        if (photo != null) {
                            if (includeRawIds) {
                                photo.put("rawId", rawId);
                            }
                            photos.put(photo);
                        }
                        break;

                    case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                        errorStep = 200;
                        // keep the note of the account with the highest priority
                        String newNotes = cursor.getString(dataIdx);
                        // The first non-empty note is always kept and sets lastAccountType. A
                        // later note replaces it unless its account priority is lower; an equal
                        // priority replaces it, because no second id is passed for the tie-break.
                        if (newNotes != null && !newNotes.isEmpty() && (firstAccountTypeHasHigherPriority(accountType, rawId, lastAccountType, null))) {
                            notesObj.put("notes", newNotes);
                            if (includeRawIds) {
                                notesObj.put("rawId", rawId);
                            }
                            lastAccountType = accountType;
                        }
                        break;

                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        errorStep = 180;
                        // In raw-id mode the address is appended first, so the containment test
                        // below matches it against itself and it is not added twice. In list mode,
                        // an address equal under addressesAreEqual to one already kept is dropped.
                        JSONObject address = addressQuery(cursor);
                        if (includeRawIds) {
                            address.put("id", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization._ID)));
                            address.put("rawId", rawId);
                            addresses.put(address);
                        }
                        if (!addressesArrayContainsAddress(addresses, address)) {
                            addresses.put(address);
                        }

                        break;

                    case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                        // Events are kept as read, with no deduplication in either mode. A start
                        // date of an unparseable shape throws inside eventQuery, and the catch
                        // below skips the row.
                        JSONObject event = eventQuery(cursor);
                        if (includeRawIds) {
                            event.put("id", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization._ID)));
                            event.put("rawId", rawId);
                        }
                        specialDates.put(event);

                        break;

                    default:
                        break;

                }

            } catch (Exception exception) {
                if (isInterestingMimetype(lastMimetype)) {
                    logger.e(LOG_TAG, "failed to read some contact field, mimetype: " + lastMimetype + ", debugStep: " + errorStep + ", contact: " + currentContact.toString(), exception);
                }
            }
            // Advanced after every row, including failed ones, so the next row's id comparison is
            // against the row just read.
            lastContactId = contactId;
        }

        // Flushes the last contact, which no id change follows, using the same drop rules as
        // inside the loop.
        try {
            JSONArray rawSourceIdsArr = toJSONArray(rawSourceIds);
            JSONArray phonesArr = toJSONArray(phones.values());
            JSONArray emailsArr = toJSONArray(emails.values());

            if (!(belongsToGoogleOtherContacts(currentContact, belongsToGoogleCard)) && rawSourceIdsArr.length() > 0) {
                JSONObject populatedContact =
                        populateContact(currentContact, organizations, addresses, phonesArr, emailsArr, notesObj,
                                rawSourceIdsArr, photos, specialDates);
                contacts.put(populatedContact);
            }
        } catch (Exception exception) {
            if (isInterestingMimetype(lastMimetype)) {
                logger.e(LOG_TAG, "failed to read some contact field, mimetype: " + lastMimetype + ", debugStep: " + errorStep + ", contact: " + currentContact.toString(), exception);
            }
        }

        return contacts;
    }

    /**
     * Lists eight kinds; events and any other mimetype are absent, so their read failures are not
     * logged.
     */
    private boolean isInterestingMimetype(String mimetype) {
        return mimetype.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) ||
                mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) ||
                mimetype.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE) ||
                mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) ||
                mimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE) ||
                mimetype.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE) ||
                mimetype.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE) ||
                mimetype.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
    }

    /**
     * True only when a row of the GOOGLE account type with a source id was seen and no group
     * membership gave a group row id or group source id. Missing keys read as "" through
     * optJsonString.
     */
    private boolean belongsToGoogleOtherContacts(JSONObject currentContact, boolean belongsToGoogleCard) {
        return belongsToGoogleCard && optJsonString(currentContact, "groupRawId").isEmpty() && optJsonString(currentContact, "groupSourceId").isEmpty();
    }

    /**
     * Returns true when the first side should win. An empty second type always loses; otherwise
     * the higher getAccountPriority wins. On equal priority, an empty second id lets the first
     * win; else the case-insensitively smaller first id wins, so "alpha" against "Beta" gives
     * true. Comparing an entry with a non-empty id against itself gives false.
     */
    private boolean firstAccountTypeHasHigherPriority(String firstAccountType, String firstId, String secondAccountType, String secondId) {
        if (secondAccountType == null || secondAccountType.isEmpty()) {
            return true;
        }
        int firstPriority = getAccountPriority(firstAccountType);
        int secondPriority = getAccountPriority(secondAccountType);
        if (firstPriority > secondPriority) {
            return true;
        } else if (secondPriority > firstPriority) {
            return false;
        }
        if (secondId == null || secondId.isEmpty()) {
            return true;
        }
        return firstId.compareToIgnoreCase(secondId) < 0;
    }

    /**
     * Null or unknown types get 0, so they never outrank a type that SupportedAccounts.ACCOUNTS
     * lists with a positive priority.
     */
    private int getAccountPriority(String firstAccountType) {
        if (firstAccountType == null) {
            return 0;
        }
        if (SupportedAccounts.ACCOUNTS.containsKey(firstAccountType)) {
            return SupportedAccounts.ACCOUNTS.get(firstAccountType).getPriority();
        }
        return 0;
    }

    /**
     * Copies in iteration order; for LinkedHashMap values, that is the order in which their keys
     * were first inserted.
     */
    private <T> JSONArray toJSONArray(Iterable<T> objArr) {
        JSONArray arr = new JSONArray();
        for (T val : objArr) {
            arr.put(val);
        }
        return arr;
    }

    /**
     * Each entry becomes {"rawId": key, "sourceId": value}. A null value leaves sourceId absent,
     * since the platform JSONObject removes a key that is put with null. A failing entry is logged
     * and left out while the rest continue.
     */
    private JSONArray toJSONArray(LinkedHashMap<String, String> sourceMap) {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, String> pair : sourceMap.entrySet()) {
            JSONObject val = new JSONObject();
            try {
                val.put("rawId", pair.getKey());
                val.put("sourceId", pair.getValue());
                arr.put(val);
            } catch (Exception exception) {
                logger.e(LOG_TAG, "failed to read rawSourceId ", exception);
            }
        }
        return arr;
    }

    /**
     * Attaches each collected list only when it is non-empty, so an absent key means the contact
     * has none of that kind.
     */
    private JSONObject populateContact(JSONObject currentContact,
                                       JSONArray organizations,
                                       JSONArray addresses,
                                       JSONArray phones,
                                       JSONArray emails,
                                       JSONObject notesObj,
                                       JSONArray rawSourceIds,
                                       JSONArray photos,
                                       JSONArray specialDates) throws JSONException {
        if (organizations.length() > 0) {
            currentContact.put("organizations", organizations);
        }
        if (addresses.length() > 0) {
            currentContact.put("addresses", addresses);
        }
        if (phones.length() > 0) {
            currentContact.put("phones", phones);
        }
        if (emails.length() > 0) {
            currentContact.put("emails", emails);
        }
        if (photos.length() > 0) {
            currentContact.put("photoIds", photos);
        }
        // In list mode, notes ends as the plain note string. In raw-id mode, notesObj also has
        // rawId, so the whole object replaces the string and updateNote can read both the text and
        // the raw contact that owns it.
        String note = optJsonString(notesObj, "notes");
        if (!note.isEmpty()) {
            currentContact.put("notes", note);
        }
        String rawId = optJsonString(notesObj, "rawId");
        if (!rawId.isEmpty()) {
            currentContact.put("notes", notesObj);
        }
        if (rawSourceIds.length() > 0) {
            currentContact.put("rawSourceIds", rawSourceIds);
        }
        if (specialDates.length() > 0) {
            currentContact.put("specialDates", specialDates);
        }
        return currentContact;
    }

    /**
     * A custom event gets a label through getTypeLabel, cut to 50 characters, or JSON null when no
     * label is stored. Every event gets year, month, day and type, with the custom type reported
     * as 100.
     */
    private JSONObject eventQuery(Cursor cursor) throws JSONException {
        JSONObject event = new JSONObject();
        int typeId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));

        if (typeId == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
            String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));

            if (label != null) {
                String androidLabelType = ContactsContract.CommonDataKinds.Event.getTypeLabel(this.context.getResources(), typeId, label).toString();
                event.put("label", androidLabelType.substring(0, Math.min(maxEventLabelLength, androidLabelType.length())));
            } else {
                event.put("label", JSONObject.NULL);
            }
        }
        JSONObject dateObj = splitStartDateString(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)));
        // optInt yields 0 for a JSON null year as well as for a zero year, so both become JSON
        // null; month and day use getInt and must be present.
        event.put("year", dateObj.optInt("year") == 0 ? JSONObject.NULL : dateObj.getInt("year"));
        event.put("month", dateObj.getInt("month"));
        event.put("day", dateObj.getInt("day"));
        event.put("type", (typeId == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM ? customEventType : typeId));
        return event;
    }

    /**
     * A year-less date such as "--03-15" splits into "", "", "03", "15", giving month 3, day 15
     * and a null year; "1990-03-15" splits into three parts. A null date, too few parts or
     * non-numeric parts throw, and populateContacts catches that per row.
     */
    private JSONObject splitStartDateString(String date) throws JSONException {
        JSONObject result = new JSONObject();
        String[] split = date.split("-", 0);
        if (split.length == 4) { // no year specified
            result.put("year", JSONObject.NULL);
            result.put("month", Integer.parseInt(split[2]));
            result.put("day", Integer.parseInt(split[3]));
        } else {
            result.put("year", Integer.parseInt(split[0]));
            result.put("month", Integer.parseInt(split[1]));
            result.put("day", Integer.parseInt(split[2]));
        }
        return result;
    }

    /**
     * Reads only company and title; a null column leaves that key absent, which optJsonString
     * later reads as "".
     */
    private JSONObject organizationQuery(Cursor cursor) throws JSONException {
        JSONObject organization = new JSONObject();
        organization.put("company", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)));
        organization.put("title", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)));

        return organization;
    }

    /**
     * Every field except street is cut to 900 characters. The type is reported as 100 when custom,
     * with a label cut to 50 characters or JSON null.
     */
    private JSONObject addressQuery(Cursor cursor) throws JSONException {
        JSONObject address = new JSONObject();
        String street = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
        String city = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
        String state = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
        String postalCode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
        String country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
        String neighborhood = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
        String poBox = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));

        int typeId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
        if (typeId == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
            String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));

            if (label != null) {
                String androidLabelType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(this.context.getResources(), typeId, label).toString();
                address.put("label", androidLabelType.substring(0, Math.min(maxPhoneLabelLength, androidLabelType.length())));
            } else {
                address.put("label", JSONObject.NULL);
            }
        }

        if (city != null) {
            city = city.substring(0, Math.min(maxAddressFieldLength, city.length()));
        }
        if (state != null) {
            state = state.substring(0, Math.min(maxAddressFieldLength, state.length()));
        }
        if (postalCode != null) {
            postalCode = postalCode.substring(0, Math.min(maxAddressFieldLength, postalCode.length()));
        }
        if (country != null) {
            country = country.substring(0, Math.min(maxAddressFieldLength, country.length()));
        }
        if (neighborhood != null) {
            neighborhood = neighborhood.substring(0, Math.min(maxAddressFieldLength, neighborhood.length()));
        }
        if (poBox != null) {
            poBox = poBox.substring(0, Math.min(maxAddressFieldLength, poBox.length()));
        }

        if (street != null) {
            // Carriage returns become line breaks, and the text splits at the first break only.
            // For example, "L1\nL2\nL3" gives street1 "L1" and street2 "L2\nL3". Each part is then
            // cut to 900 characters.
            String[] streetArr = street.replace("\r", "\n").split("\n", 2);
            if (streetArr.length > 0) {
                String streetLine1 = streetArr[0];
                if (streetLine1 != null) {
                    address.put("street1", streetLine1.substring(0, Math.min(maxAddressFieldLength, streetLine1.length())));
                }
            }
            if (streetArr.length > 1) {
                String streetLine2 = streetArr[1];
                if (streetLine2 != null) {
                    address.put("street2", streetLine2.substring(0, Math.min(maxAddressFieldLength, streetLine2.length())));
                }
            }
        }

        address.put("type", (typeId == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM ? customAddressType : typeId));
        address.put("city", city);
        address.put("state", state);
        address.put("postalCode", postalCode);
        address.put("country", country);
        address.put("neighborhood", neighborhood);
        address.put("poBox", poBox);

        return address;
    }

    /**
     * Reads the structured name columns of the current row. displayName is this row's own
     * structured display name, which populateContacts compares with the contact-level one.
     */
    private JSONObject nameQuery(Cursor cursor, String contactId) throws JSONException {
        JSONObject name = new JSONObject();
        String familyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        String givenName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        String middleName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
        String prefix = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
        String suffix = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));

        name.put("displayName", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME)));
        name.put("familyName", familyName);
        name.put("givenName", givenName);
        name.put("middleName", middleName);
        name.put("prefix", prefix);
        name.put("suffix", suffix);

        return name;
    }

    /**
     * A custom phone is reported as type 100 with its label cut to 50 characters, or JSON null
     * when no label is stored; other types pass through unchanged.
     */
    private JSONObject phoneQuery(Cursor cursor) throws JSONException {
        JSONObject phone = new JSONObject();
        int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

        if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
            String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

            if (label != null) {
                String androidLabelType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(this.context.getResources(), phoneType, label).toString();
                phone.put("label", androidLabelType.substring(0, (androidLabelType.length() < maxPhoneLabelLength ? androidLabelType.length() : maxPhoneLabelLength)));
            } else {
                phone.put("label", JSONObject.NULL);
            }
        }

        phone.put("number", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        phone.put("type", (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM ? customPhoneType : phoneType));

        return phone;
    }

    /**
     * Email.DATA holds the address for email rows.
     */
    private JSONObject emailQuery(Cursor cursor) throws JSONException {
        JSONObject email = new JSONObject();
        email.put("address", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
        return email;
    }


    /**
     * Returns null for rows without a photo file id. isSuperPrimary is true only when the column
     * reads exactly "1".
     */
    private JSONObject photoQuery(Cursor cursor) throws JSONException {
        JSONObject photo = new JSONObject();
        String photoFileId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID));
        if (photoFileId == null) {
            return null;
        } else {
            photo.put("fileId", photoFileId);
            photo.put("dataId", cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Photo._ID)));
            photo.put("isSuperPrimary", cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY)).equals("1"));
        }
        return photo;
    }

    /**
     * Replaces the first entry whose company and title both equal the found one's. Because found
     * is itself in the array, the match is at or before its own index.
     */
    private void replaceExistingWithNewOrganization(JSONObject foundJob, JSONObject
            newJob, JSONArray jobs) throws JSONException {
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.optJSONObject(i);
            if (job != null && companiesAndTitlesAreSame(job, foundJob)) {
                // replace job at index i
                jobs.put(i, newJob);
                return;
            }
        }
    }

    /**
     * Get photos as base-64 encoded strings
     */
    public JSONObject getPhotos(JSONArray contactIds) throws Exception {
        // Returns one {contactId, photoBase64} pair per id that has a photo. Ids without a photo,
        // or whose read fails, are left out, so pairs can be shorter than the input and must be
        // matched by contactId. An id that is not a number throws out of the method.
        Uri contactUri = null;
        Uri photoUri = null;
        InputStream photoDataStream;

        JSONArray idToPhotoPairs = new JSONArray();
        logger.d(LOG_TAG, "Will try to fetch " + contactIds.length() + " photos");
        for (int i = 0; i < contactIds.length(); i++) {
            String contactId = contactIds.getString(i);
            contactUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
            photoUri = Uri.withAppendedPath(contactUri,
                    ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            ContentResolver cr = context.getContentResolver();
            // false asks for the regular photo rather than the high-resolution one; photoUri is
            // used only in the failure log.
            photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    cr, contactUri, false);
            if (photoDataStream == null) {
                continue;
            }
            // Copies the stream into memory in 8 KB chunks. The finally block closes the stream on
            // both success and failure, before the continue takes effect.
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream byteData = new ByteArrayOutputStream();

            try {
                int bytesRead;
                while ((bytesRead = photoDataStream.read(buffer)) != -1) {
                    byteData.write(buffer, 0, bytesRead);
                }
            } catch (Exception exception) {
                logger.e(LOG_TAG, "failed to get photo for contactId: " + contactId + ", from url: " + photoUri);
                continue;
            } finally {
                photoDataStream.close();
            }

            // Base64.DEFAULT wraps lines, so the encoded string contains line breaks.
            String encodedString = Base64.encodeToString(byteData.toByteArray(), Base64.DEFAULT);
            JSONObject idToPhotoPair = new JSONObject();
            idToPhotoPair.put("contactId", contactId);
            idToPhotoPair.put("photoBase64", encodedString);
            idToPhotoPairs.put(idToPhotoPair);
        }

        logger.d(LOG_TAG, "Fetched " + idToPhotoPairs.length() + " photos");
        JSONObject callbackContext = new JSONObject();
        callbackContext.put("logs", logger.getLogs());
        callbackContext.put("pairs", idToPhotoPairs);
        return callbackContext;
    }

    /**
     * Each entry needs contactLookupKey or contactRawId; entries with neither, or whose raw id has
     * no lookup key, are logged and skipped. Deletion goes through the aggregate contact's lookup
     * URI.
     */
    public JSONObject deleteContacts(JSONArray contacts) throws Exception {
        JSONObject callbackContext = new JSONObject();
        logger.d(LOG_TAG, "Will delete " + contacts.length() + " contacts");
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            String contactLookupKey = optJsonString(contact, "contactLookupKey");
            String contactRawId = optJsonString(contact, "contactRawId");
            if (!hasValue(contactLookupKey) && !hasValue(contactRawId)) {
                logger.e(LOG_TAG, "Cannot delete contact without id. Continuing with rest contacts...");
                continue;
            }
            // A raw id in "accountName;accountType;id" form is reduced to its third part, so
            // "n;t;42" becomes "42"; a plain id is used as is.
            if (!hasValue(contactLookupKey)) {
                // account_name;account_type;id
                String rawId = contactRawId.contains(";") ? contactRawId.split(";")[2] : contactRawId;
                contactLookupKey = getContactLookupKey(rawId);
            }
            if (!hasValue(contactLookupKey)) {
                logger.e(LOG_TAG, "Failed to find lookupKey from rawId " + contactRawId + ". Will not delete and continue with rest contacts...");
                continue;
            }
            // Deleting by lookup URI removes the whole aggregate contact that the key resolves to,
            // not only the raw contact named in the request.
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactLookupKey);
            context.getContentResolver().delete(contactUri, null, null);
        }
        callbackContext.put("logs", logger.getLogs());
        return callbackContext;
    }

    /**
     * Takes the LOOKUP_KEY of the raw contact's first Data row; returns null when the cursor is
     * null or the raw contact has no Data rows.
     */
    private String getContactLookupKey(String contactRawId) {
        Cursor contactIdsCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.LOOKUP_KEY},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? ",
                new String[]{contactRawId},
                ContactsContract.Data.RAW_CONTACT_ID + " ASC");

        if (contactIdsCursor == null) {
            return null;
        }
        String lookupKey = contactIdsCursor.moveToNext() ? contactIdsCursor.getString(contactIdsCursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY)) : null;
        contactIdsCursor.close();
        return lookupKey;
    }

    /**
     * Add contacts to the Contacts Provider
     */
    public JSONObject createContacts(JSONArray contacts) throws Exception {

        JSONObject callbackContext = new JSONObject();

        JSONArray rawIds = new JSONArray();
        logger.d(LOG_TAG, "about to create " + contacts.length() + " contacts.");
        // One account is chosen for the whole call and every new contact is written into it; with
        // no supported account the call throws before anything is written.
        Account account = getMostInterestingAccount();
        if (account == null) {
            throw new Exception("Cannot create contacts, couldnt find account to write");
        }
        for (int i = 0; i < contacts.length(); i++) {
            // Each contact is applied in its own batch, so a failure here throws with the earlier
            // contacts already stored. rawIds follows input order as "name;type;rawContactId".
            String rawContactId = createContact(contacts.getJSONObject(i), account);
            rawIds.put(account.name + ";" + account.type + ";" + rawContactId);
        }

        callbackContext.put("rawIds", rawIds);
        callbackContext.put("logs", logger.getLogs());

        return callbackContext;
    }

    /**
     * Starts from the first supported account and replaces it whenever another wins
     * firstAccountTypeHasHigherPriority, with account names as tie-break ids. For non-empty types
     * it ends on an account of the highest priority, with ties going to the case-insensitively
     * smallest name.
     */
    private Account getMostInterestingAccount() {
        List<Account> accounts = getInterestingAccounts();
        if (accounts.size() == 0) {
            return null;
        }
        Account chosenAccount = accounts.get(0);
        for (Account acc : accounts) {
            if (firstAccountTypeHasHigherPriority(acc.type, acc.name, chosenAccount.type, chosenAccount.name)) {
                chosenAccount = acc;
            }
        }
        return chosenAccount;
    }

    /**
     * Keeps the device accounts whose type SupportedAccounts accepts, in AccountManager's order.
     */
    private List<Account> getInterestingAccounts() {
        List<Account> result = new ArrayList<>();
        Account[] accounts = getAllAccounts();
        for (Account account : accounts) {
            if (SupportedAccounts.isSupportedAccount(account.type)) {
                result.add(account);
            }
        }
        return result;
    }

    private Account[] getAllAccounts() {
        return AccountManager.get(context).getAccounts();
    }

    private void logAccounts(Account[] accounts) {
        StringBuilder sb = new StringBuilder("All Accounts: ");
        for (Account account : accounts) {
            boolean supported = SupportedAccounts.isSupportedAccount(account.type);
            sb.append("[name: ").append(account.name).append(" - type: ").append(account.type).append(" - supported: ").append(supported).append("], ");
        }
        logger.d(LOG_TAG, sb.toString());
    }

    /**
     * The raw contact insert must stay at index 0. Every data insert sets RAW_CONTACT_ID by
     * back-reference to that result, so moving it would attach the data rows to a wrong or missing
     * id.
     */
    private String createContact(JSONObject contact, Account account) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        insertAccount(ops, account);
        insertName(ops, contact);
        insertPhones(ops, contact);
        insertAddresses(ops, contact);
        insertSpecialDates(ops, contact);
        insertEmails(ops, contact);
        insertOrganizations(ops, contact);
        insertNote(ops, contact);
        ContentProviderResult[] contentProviderResults =
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        // The first result's URI is the new raw contact, and its last path segment is the id; a
        // URI ending in "/57" yields "57".
        return contentProviderResults.length >= 0 ? contentProviderResults[0].uri.getLastPathSegment() : null;
    }


    private void insertAccount(ArrayList<ContentProviderOperation> ops, Account account) {
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .build());
    }

    /**
     * A name row is always inserted. Missing fields go in as "" through optJsonString, and without
     * a name object the row sets only a null display name.
     */
    private void insertName(ArrayList<ContentProviderOperation> ops, JSONObject contact) {
        JSONObject nameObj = contact.optJSONObject("name");
        if (nameObj != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, optJsonString(nameObj, "familyName"))
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, optJsonString(nameObj, "middleName"))
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, optJsonString(nameObj, "givenName"))
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, optJsonString(nameObj, "prefix"))
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, optJsonString(nameObj, "suffix"))
                    .build());
        } else {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, null)
                    .build());
        }
    }

    /**
     * JSON nulls and non-object entries are skipped; a missing phones key adds nothing.
     */
    private void insertPhones(ArrayList<ContentProviderOperation> ops, JSONObject contact) {
        JSONArray phones = contact.optJSONArray("phones");
        if (phones == null) {
            return;
        }
        for (int i = 0; i < phones.length(); i++) {
            if (phones.isNull(i)) {
                continue;
            }
            JSONObject phone = phones.optJSONObject(i);
            if (phone != null) {
                insertPhone(ops, phone);
            }
        }
    }

    /**
     * Same skipping rules as insertPhones.
     */
    private void insertAddresses(ArrayList<ContentProviderOperation> ops, JSONObject contact) {
        JSONArray addresses = contact.optJSONArray("addresses");
        if (addresses == null) {
            return;
        }
        for (int i = 0; i < addresses.length(); i++) {
            if (addresses.isNull(i)) {
                continue;
            }
            JSONObject address = addresses.optJSONObject(i);
            if (address != null) {
                insertAddress(ops, address);
            }
        }
    }

    /**
     * Same skipping rules as insertPhones.
     */
    private void insertSpecialDates(ArrayList<ContentProviderOperation> ops, JSONObject contact) {
        JSONArray dates = contact.optJSONArray("specialDates");
        if (dates == null) {
            return;
        }
        for (int i = 0; i < dates.length(); i++) {
            if (dates.isNull(i)) {
                continue;
            }
            JSONObject date = dates.optJSONObject(i);
            if (date != null) {
                insertSpecialDate(ops, date);
            }
        }
    }

    /**
     * The type comes from mapToAndroidPhoneType, so 100 or the iphonePhoneType value is written as
     * custom 0 together with the label. With no type, neither TYPE nor LABEL is written.
     */
    private void insertPhone(ArrayList<ContentProviderOperation> ops, JSONObject phone) {
        Integer type = mapToAndroidPhoneType(phone);
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, optJsonString(phone, "number"));
        if (type != null) {
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type.intValue())
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, optJsonString(phone, "label"));
        }
        ops.add(builder.build());
    }

    /**
     * The street lines are merged back into one STREET value. TYPE and LABEL are written only when
     * the address has a type, with 100 written as 0.
     */
    private void insertAddress(ArrayList<ContentProviderOperation> ops, JSONObject address) {
        Integer type = mapToAndroidAddressType(address);
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, mergeAddressStreet1And2Fields(address))
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, optJsonString(address, "city"))
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, optJsonString(address, "state"))
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, optJsonString(address, "postalCode"))
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, optJsonString(address, "country"))
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, optJsonString(address, "neighborhood"))
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, optJsonString(address, "poBox"));
        if (type != null) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, optJsonString(address, "label"));
        }
        ops.add(builder.build());
    }


    /**
     * The date string comes from specialDateToDateString; TYPE and LABEL follow the same rule as
     * for addresses, with custom 100 written as 0.
     */
    private void insertSpecialDate(ArrayList<ContentProviderOperation> ops, JSONObject date) {
        Integer type = mapSpecialDateTypeToAndroidEventType(date);
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, specialDateToDateString(date));
        if (type != null) {
            builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, type)
                    .withValue(ContactsContract.CommonDataKinds.Event.LABEL, optJsonString(date, "label"));
        }
        ops.add(builder.build());
    }

    /**
     * Inverse of the split in addressQuery: "L1" and "L2" give "L1\nL2", and an empty street2
     * gives street1 alone.
     */
    private String mergeAddressStreet1And2Fields(JSONObject address) {
        String street1 = optJsonString(address, "street1");
        String street2 = optJsonString(address, "street2");
        if (!street2.isEmpty()) {
            return street1 + "\n" + street2;
        }
        return street1;
    }

    private void insertEmails(ArrayList<ContentProviderOperation> ops, JSONObject contact) {
        JSONArray emails = contact.optJSONArray("emails");
        if (emails == null) {
            return;
        }
        for (int i = 0; i < emails.length(); i++) {
            JSONObject email = (JSONObject) emails.opt(i);
            if (email != null) {
                insertEmail(ops, email);
            }
        }
    }

    /**
     * Writes Email.DATA, the column that emailQuery reads back as address.
     */
    private void insertEmail(ArrayList<ContentProviderOperation> ops, JSONObject email) {
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, optJsonString(email, "address"))
                .build());
    }

    /**
     * A missing organizations key adds nothing; a null entry is skipped.
     */
    private void insertOrganizations(ArrayList<ContentProviderOperation> ops, JSONObject contact) {
        JSONArray organizations = contact.optJSONArray("organizations");
        if (organizations == null) {
            return;
        }
        for (int i = 0; i < organizations.length(); i++) {
            JSONObject organization = (JSONObject) organizations.opt(i);
            if (organization != null) {
                insertOrganization(ops, organization);
            }
        }
    }

    /**
     * Company and title go in as "" when missing.
     */
    private void insertOrganization(ArrayList<ContentProviderOperation> ops, JSONObject organization) {
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, optJsonString(organization, "company"))
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, optJsonString(organization, "title"))
                .build());
    }

    /**
     * An empty or missing note adds no row.
     */
    private void insertNote(ArrayList<ContentProviderOperation> ops, JSONObject contact) {
        String note = optJsonString(contact, "notes");
        if (!note.isEmpty()) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
                    .build());
        }
    }


    /**
     * For each incoming contact, re-reads the stored one with raw ids and queues the diff
     * operations for every field kind into one shared list. Contacts with no id, or not found, are
     * skipped but still count toward the batch position.
     */
    public JSONObject updateContacts(JSONArray contacts) throws Exception {
        JSONObject callbackContext = new JSONObject();
        logger.d(LOG_TAG, "about to update " + contacts.length() + " contacts.");
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            String contactId = optJsonString(contact, "id");
            // The best raw id is the fallback target for name and note writes, and it is the
            // lookup key when the contact id is empty.
            String rawId = getBestRawId(contact.optJSONArray("rawSourceIds"));

            if (contactId.isEmpty() && rawId.isEmpty()) {
                logger.e(LOG_TAG, "Cannot update contact with no id. Will continue with the rest contacts...");
                continue;
            }

            // A contact id selects all rows of the aggregate; otherwise only the chosen raw
            // contact is read and bulk-deleted.
            String paramToUse = !contactId.isEmpty() ? ContactsContract.Data.CONTACT_ID : ContactsContract.Data.RAW_CONTACT_ID;
            String idToUse = !contactId.isEmpty() ? contactId : rawId;

            if (!contactId.isEmpty()) {
                idToUse = contactId;
            } else {
                logger.d(LOG_TAG, "updating contact, contactId is empty: " + contactId + ", rawId: " + rawId);
            }

            JSONObject currentContact = getContactWithAccountInfo(paramToUse, idToUse);
            if (currentContact == null) {
                logger.d(LOG_TAG, "couldnt find contact, will continue with rest contacts; contactId: " + contactId + ", rawId: " + rawId);
                continue;
            }
            logger.d(LOG_TAG, "Update Contacts: contact: " + contact.toString());
            logger.d(LOG_TAG, "Update Contacts: currentContact: " + currentContact.toString());

            // Raw contacts that receive every added phone, address, date, email and organization,
            // in addition to those that lost a value during the diff.
            Set<String> interestingRawIds = getInterestingRawIds(contact.optJSONArray("rawSourceIds"));

            // update contact.name -  depending on whether name exists or not, and replace, remove or add a new one
            updateName(ops, contact, currentContact, rawId);
            // update contact.phones
            updatePhones(ops, contact, currentContact, paramToUse, idToUse, interestingRawIds);
            // update contact.addresses

            updateAddresses(ops, contact, currentContact, paramToUse, idToUse, interestingRawIds);
            updateSpecialDates(ops, contact, currentContact, paramToUse, idToUse, interestingRawIds);
            updateEmails(ops, contact, currentContact, paramToUse, idToUse, interestingRawIds);
            updateOrganizations(ops, contact, currentContact, paramToUse, idToUse, interestingRawIds);
            updateNote(ops, contact, currentContact, rawId);
            // Flushes after every tenth contact position, i = 9, 19 and so on. For example, 25
            // contacts give batches after the 10th and 20th and a final one for the last five. A
            // failing batch throws, with the earlier batches already applied.
            if (i % 10 == 9 && ops.size() > 0) {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                ops = new ArrayList<>();
            }
        }
        if (ops.size() > 0) {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }

        callbackContext.put("logs", logger.getLogs());

        return callbackContext;
    }

    /**
     * Plain ids are kept as given. Composite "name;type;id" ids are kept as their id part, and
     * only when the type is supported; "n;t;42" gives "42".
     */
    private Set<String> getInterestingRawIds(JSONArray rawSourceIds) {
        Set<String> interestingRawIds = new HashSet<>();
        if (rawSourceIds == null) {
            return interestingRawIds;
        }
        for (int i = 0; i < rawSourceIds.length(); i++) {
            JSONObject rawSource = rawSourceIds.optJSONObject(i);
            String rawSourceId = optJsonString(rawSource, "rawId");
            if (!rawSourceId.contains(";")) {
                interestingRawIds.add(rawSourceId);
                continue;
            }
            String accountType = rawSourceId.split(";")[1];
            if (SupportedAccounts.isSupportedAccount(accountType)) {
                interestingRawIds.add(rawSourceId.split(";")[2]);
            }

        }
        return interestingRawIds;
    }

    /**
     * Starts with the first entry and lets a later one take over when its type is the GOOGLE one
     * or the current best type is unsupported. For example, types [unsupported, supported, GOOGLE]
     * move the choice to the second entry, then to the third. Returns the id part, or the first
     * entry unchanged when it has no separator.
     */
    private String getBestRawId(JSONArray rawSourceIds) {
        if (rawSourceIds == null || rawSourceIds.length() == 0) {
            return "";
        }
        String bestRawId = optJsonString(rawSourceIds.optJSONObject(0), "rawId");
        if (!bestRawId.contains(";")) {
            return bestRawId;
        }
        String bestAccountType = bestRawId.split(";")[1];
        for (int i = 1; i < rawSourceIds.length(); i++) {
            JSONObject rawSource = rawSourceIds.optJSONObject(i);
            String rawSourceId = optJsonString(rawSource, "rawId");
            String accountType = rawSourceId.split(";")[1];
            if (SupportedAccounts.ACCOUNTS.get(SupportedAccounts.GOOGLE).isOfAccountType(accountType) ||
                    !SupportedAccounts.isSupportedAccount(bestAccountType)) {
                bestRawId = rawSourceId;
                bestAccountType = accountType;
            }
        }
        return bestRawId.split(";")[2];
    }

    /**
     * Searching by RAW_CONTACT_ID returns only that raw contact's rows, while CONTACT_ID returns
     * every raw contact of the aggregate. Either way the rows share one contact id, so
     * populateContacts yields at most one object. Returns null when nothing is found or the
     * contact was dropped, for example when no raw contact gave a rawSourceIds entry.
     */
    private JSONObject getContactWithAccountInfo(String searchByParam, String contactId) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, contactFieldsToBeReturned,
                searchByParam + " = ? ", new String[]{contactId}, ContactsContract.Data.RAW_CONTACT_ID + " ASC");
        if (cursor == null) {
            return null;
        }
        JSONArray populatedContacts = populateContacts(cursor, true);
        cursor.close();
        if (populatedContacts.length() == 0) {
            return null;
        }
        return populatedContacts.optJSONObject(0);
    }


    /**
     * Updates the name on one raw contact only: the one whose name row populateContacts picked, or
     * else the request's best raw id. A missing incoming name reads as all fields "", so stored
     * fields are cleared; a stored given name "Ann" gets "".
     */
    private void updateName(ArrayList<ContentProviderOperation> ops, JSONObject contact, JSONObject currentContact, String rawId) {
        JSONObject currentNameObj = currentContact.optJSONObject("name");
        if (currentNameObj == null) {
            currentNameObj = new JSONObject();
        }
        // ensure which raw id to update
        String currentRawId = optJsonString(currentNameObj, "rawId");
        rawId = !currentRawId.isEmpty() ? currentRawId : rawId;
        JSONObject nameObj = contact.optJSONObject("name");
        if (nameObj == null) {
            nameObj = new JSONObject();
        }
        // No operation is queued when all five compared fields already match; the display name is
        // not compared.
        if (namesAreSame(currentNameObj, nameObj)) {
            return;
        }

        // Only the fields that differ are added to the update, so unchanged columns keep their
        // stored values.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});

        String currentFamilyName = optJsonString(currentNameObj, "familyName");
        String newFamilyName = optJsonString(nameObj, "familyName");
        if (!currentFamilyName.equals(newFamilyName)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, newFamilyName);
        }

        String currentMiddleName = optJsonString(currentNameObj, "middleName");
        String newMiddleName = optJsonString(nameObj, "middleName");
        if (!currentMiddleName.equals(newMiddleName)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, newMiddleName);

        }
        String currentGivenName = optJsonString(currentNameObj, "givenName");
        String newGivenName = optJsonString(nameObj, "givenName");
        if (!currentGivenName.equals(newGivenName)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, newGivenName);

        }
        String currentPrefix = optJsonString(currentNameObj, "prefix");
        String newPrefix = optJsonString(nameObj, "prefix");
        if (!currentPrefix.equals(newPrefix)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, newPrefix);

        }
        String currentSuffix = optJsonString(currentNameObj, "suffix");
        String newSuffix = optJsonString(nameObj, "suffix");
        if (!currentSuffix.equals(newSuffix)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, newSuffix);
        }
        ops.add(builder.build());
    }

    /**
     * Compares through optJsonString, so null, missing and "" are all equal.
     */
    private boolean namesAreSame(JSONObject name1, JSONObject name2) {
        return (name1 == null && name2 == null) || (name1 != null && name2 != null &&
                optJsonString(name1, "prefix").equals(optJsonString(name2, "prefix")) &&
                optJsonString(name1, "suffix").equals(optJsonString(name2, "suffix")) &&
                optJsonString(name1, "givenName").equals(optJsonString(name2, "givenName")) &&
                optJsonString(name1, "middleName").equals(optJsonString(name2, "middleName")) &&
                optJsonString(name1, "familyName").equals(optJsonString(name2, "familyName")));
    }


    /**
     * Order matters: metadata updates and deletions are queued before insertions, and the raw ids
     * that lost a phone are merged with interestingRawIds to decide where missing numbers go.
     * Example: stored number A on raw 42, incoming [B], interesting {42}: A is deleted and B is
     * inserted on 42. With both lists empty nothing is queued.
     */
    private void updatePhones(ArrayList<ContentProviderOperation> ops, JSONObject writingContact, JSONObject currentContact, String searchByParam, String contactId, Set<String> interestingRawIds) {

        JSONArray currentPhones = currentContact.optJSONArray("phones");
        if (currentPhones == null) {
            currentPhones = new JSONArray();
        }
        JSONArray writingPhones = writingContact.optJSONArray("phones");
        if (writingPhones == null) {
            writingPhones = new JSONArray();
        }

        // no phones to write: delete all current ones
        if (writingPhones.length() == 0 && currentPhones.length() > 0) {
            ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(searchByParam + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}).build());
            return;
        }

        // if phone numbers are the same but types or labels differ, update types and labels
        updatePhonesWithMetaData(ops, writingPhones, currentPhones);

        // if phone number exists in former but not in latter, delete it
        Set<String> updatedRawIds = removePhones(ops, writingPhones, currentPhones);
        // if phone number exists in latter but not in former, insert it
        updatedRawIds.addAll(interestingRawIds);
        // Here an incoming number is inserted only on the raw contacts in the merged set that do
        // not already store it.
        addPhones(ops, writingPhones, currentPhones, updatedRawIds);
    }


    /**
     * Addresses have no metadata step: a changed type or label makes addressesAreEqual fail, so
     * the old row is deleted and the new one inserted.
     */
    private void updateAddresses(ArrayList<ContentProviderOperation> ops, JSONObject writingContact, JSONObject currentContact, String searchByParam, String contactId, Set<String> interestingRawIds) {

        JSONArray currentAddresses = currentContact.optJSONArray("addresses");
        if (currentAddresses == null) {
            currentAddresses = new JSONArray();
        }
        JSONArray writingAddresses = writingContact.optJSONArray("addresses");
        if (writingAddresses == null) {
            writingAddresses = new JSONArray();
        }

        // no addresses to write: delete all current ones
        if (writingAddresses.length() == 0 && currentAddresses.length() > 0) {
            ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(searchByParam + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{contactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}).build());
            return;
        }

        // if address exists in former but not in latter, delete it
        Set<String> updatedRawIds = removeAddresses(ops, writingAddresses, currentAddresses);
        // if address exists in latter but not in former, insert it
        updatedRawIds.addAll(interestingRawIds);
        addAddresses(ops, writingAddresses, currentAddresses, updatedRawIds);
    }

    /**
     * Same flow as addresses; a date counts as changed when year, month, day or type differ, or
     * when the label of a custom date differs.
     */
    private void updateSpecialDates(ArrayList<ContentProviderOperation> ops, JSONObject writingContact,
                                    JSONObject currentContact, String searchByParam, String contactId,
                                    Set<String> interestingRawIds) {

        JSONArray currentSpecialDates = currentContact.optJSONArray("specialDates");
        if (currentSpecialDates == null) {
            currentSpecialDates = new JSONArray();
        }
        JSONArray writingSpecialDates = writingContact.optJSONArray("specialDates");
        if (writingSpecialDates == null) {
            writingSpecialDates = new JSONArray();
        }

        // no special dates to write: delete all current ones
        if (writingSpecialDates.length() == 0 && currentSpecialDates.length() > 0) {
            ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(searchByParam + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{contactId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE}).build());
            return;
        }

        // if special date exists in former but not in latter, delete it
        Set<String> updatedRawIds = removeSpecialDates(ops, writingSpecialDates, currentSpecialDates);
        // if special date exists in latter but not in former, insert it
        updatedRawIds.addAll(interestingRawIds);
        addSpecialDates(ops, writingSpecialDates, currentSpecialDates, updatedRawIds);
    }

    /**
     * For each stored phone that has a same-number incoming phone, writes the incoming type and
     * label onto the stored row. For example, stored type 2 and incoming type 1 give an update
     * setting type 1 and the incoming label.
     */
    private void updatePhonesWithMetaData(ArrayList<ContentProviderOperation> ops, JSONArray writingPhones, JSONArray currentPhones) {
        for (int i = 0; i < currentPhones.length(); i++) {
            JSONObject currentPhone = currentPhones.optJSONObject(i);
            if (currentPhone == null) {
                continue;
            }
            JSONObject foundPhone = matchPhone(writingPhones, currentPhone, null);
            if (foundPhone != null) {
                Integer currentPhoneType = mapToAndroidPhoneType(currentPhone);
                String currentPhoneLabel = optJsonString(currentPhone, "label");
                Integer foundPhoneType = mapToAndroidPhoneType(foundPhone);
                String foundPhoneLabel = optJsonString(foundPhone, "label");

                // No write happens when both types are absent, when the types are equal and not
                // custom (0), or when the types are equal and the labels equal. For example,
                // custom "Work" against custom "Office" gives an update of the current row by its
                // data id. A write also needs a non-empty incoming label or a changed type.
                if (!((foundPhoneType == currentPhoneType && foundPhoneType == null) ||
                        (foundPhoneType != null && foundPhoneType.equals(currentPhoneType) && !foundPhoneType.equals(0)) ||
                        (foundPhoneType != null && foundPhoneType.equals(currentPhoneType) && foundPhoneLabel.equals(currentPhoneLabel)))) {
                    if (!foundPhoneLabel.isEmpty() || (foundPhoneType != null && !foundPhoneType.equals(currentPhoneType))) {
                        // The row changed is the stored phone's, identified by the data id
                        // populateContacts recorded in raw-id mode.
                        String foundPhoneId = optJsonString(currentPhone, "id");
                        ContentValues values = new ContentValues();
                        if (foundPhoneType != null) {
                            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, foundPhoneType.intValue());
                            values.put(ContactsContract.CommonDataKinds.Phone.LABEL, foundPhoneLabel);
                        }
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(ContactsContract.CommonDataKinds.Phone._ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                                        new String[]{foundPhoneId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
                        builder.withValues(values);
                        ops.add(builder.build());
                    }
                }
            }
        }
    }

    /**
     * Deletes, by data id, each stored phone whose number no incoming phone has, and returns the
     * raw ids that lost a phone so addPhones can put the new numbers there.
     */
    private Set<String> removePhones(ArrayList<ContentProviderOperation> ops, JSONArray writingPhones, JSONArray currentPhones) {
        Set<String> updatedRawIds = new HashSet<>();
        for (int i = 0; i < currentPhones.length(); i++) {
            JSONObject currentPhone = currentPhones.optJSONObject(i);
            if (currentPhone == null) {
                continue;
            }
            if (matchPhone(writingPhones, currentPhone, null) == null) {
                String currentPhoneId = optJsonString(currentPhone, "id");
                ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.CommonDataKinds.Phone._ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{currentPhoneId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}).build());
                updatedRawIds.add(optJsonString(currentPhone, "rawId"));
            }
        }
        return updatedRawIds;
    }

    /**
     * Same as removePhones, but stored and incoming addresses are matched with addressesAreEqual.
     */
    private Set<String> removeAddresses(ArrayList<ContentProviderOperation> ops, JSONArray writingAddresses, JSONArray currentAddresses) {
        Set<String> updatedRawIds = new HashSet<>();
        for (int i = 0; i < currentAddresses.length(); i++) {
            JSONObject currentAddress = currentAddresses.optJSONObject(i);
            if (currentAddress == null) {
                continue;
            }
            if (matchAddress(writingAddresses, currentAddress, null) == null) {
                String currentAddressId = optJsonString(currentAddress, "id");
                ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data._ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{currentAddressId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}).build());
                updatedRawIds.add(optJsonString(currentAddress, "rawId"));
            }
        }
        return updatedRawIds;
    }

    /**
     * Returns the first incoming address equal to the given one. A null rawId ignores raw ids;
     * otherwise the candidate's rawId must equal it.
     */
    private JSONObject matchAddress(JSONArray writingAddresses, JSONObject currentAddress, String rawId) {
        for (int i = 0; i < writingAddresses.length(); i++) {
            JSONObject writingAddress = writingAddresses.optJSONObject(i);
            if (writingAddress == null) {
                continue;
            }
            if (addressesAreEqual(currentAddress, writingAddress) && (rawId == null || rawId.equals(optJsonString(writingAddress, "rawId")))) {
                return writingAddress;
            }
        }
        return null;
    }

    /**
     * All eight text fields are compared up to 900 characters and the types must be equal. Labels
     * are compared only when the type is custom (100).
     */
    private boolean addressesAreEqual(JSONObject currentAddress, JSONObject writingAddress) {
        // Fields are read through optJsonString, so missing and empty values compare equal, and
        // optInt reads a missing type as 0 on both sides.
        return compareUpToMaxAllowedLength(optJsonString(currentAddress, "street1"), optJsonString(writingAddress, "street1"), maxAddressFieldLength) &&
                compareUpToMaxAllowedLength(optJsonString(currentAddress, "street2"), optJsonString(writingAddress, "street2"), maxAddressFieldLength) &&
                compareUpToMaxAllowedLength(optJsonString(currentAddress, "city"), optJsonString(writingAddress, "city"), maxAddressFieldLength) &&
                compareUpToMaxAllowedLength(optJsonString(currentAddress, "state"), optJsonString(writingAddress, "state"), maxAddressFieldLength) &&
                compareUpToMaxAllowedLength(optJsonString(currentAddress, "postalCode"), optJsonString(writingAddress, "postalCode"), maxAddressFieldLength) &&
                compareUpToMaxAllowedLength(optJsonString(currentAddress, "country"), optJsonString(writingAddress, "country"), maxAddressFieldLength) &&
                compareUpToMaxAllowedLength(optJsonString(currentAddress, "neighborhood"), optJsonString(writingAddress, "neighborhood"), maxAddressFieldLength) &&
                compareUpToMaxAllowedLength(optJsonString(currentAddress, "poBox"), optJsonString(writingAddress, "poBox"), maxAddressFieldLength) &&
                currentAddress.optInt("type") == writingAddress.optInt("type") &&
                (currentAddress.optInt("type") != customAddressType ||
                        compareUpToMaxAllowedLength(optJsonString(currentAddress, "label"), optJsonString(writingAddress, "label"), maxAddressFieldLength));
    }

    /**
     * Equal when both are null, unequal when only one is; otherwise compares prefixes of at most
     * length characters. Two 1,000-character strings sharing their first 900 characters are equal
     * under 900.
     */
    private boolean compareUpToMaxAllowedLength(String s1, String s2, int length) {
        if (s1 == null && s2 == null) {
            return true;
        }
        if (s1 == null || s2 == null) {
            return false;
        }
        return s1.substring(0, Math.min(length, s1.length())).equals(s2.substring(0, Math.min(length, s2.length())));
    }

    /**
     * Linear scan with addressesAreEqual, used by populateContacts to drop repeated addresses.
     */
    private boolean addressesArrayContainsAddress(JSONArray addresses, JSONObject address) {
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject currentAddress = addresses.optJSONObject(i);
            if (currentAddress == null) {
                continue;
            }
            if (addressesAreEqual(address, currentAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes, by data id, the stored dates that have no equal incoming date, and returns their
     * raw ids for addSpecialDates.
     */
    private Set<String> removeSpecialDates(ArrayList<ContentProviderOperation> ops, JSONArray writingDates, JSONArray currentDates) {
        Set<String> updatedRawIds = new HashSet<>();
        for (int i = 0; i < currentDates.length(); i++) {
            JSONObject currentDate = currentDates.optJSONObject(i);
            if (currentDate == null) {
                continue;
            }
            if (matchSpecialDate(writingDates, currentDate, null) == null) {
                String currentDateId = optJsonString(currentDate, "id");
                ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.CommonDataKinds.Event._ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{currentDateId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE}).build());
                updatedRawIds.add(optJsonString(currentDate, "rawId"));
            }
        }
        return updatedRawIds;
    }

    /**
     * Same matching rule as matchAddress, using specialDatesAreEqual.
     */
    private JSONObject matchSpecialDate(JSONArray writingDates, JSONObject currentDate, String rawId) {
        for (int i = 0; i < writingDates.length(); i++) {
            JSONObject writingDate = writingDates.optJSONObject(i);
            if (writingDate == null) {
                continue;
            }
            if (specialDatesAreEqual(currentDate, writingDate) && (rawId == null || rawId.equals(optJsonString(writingDate, "rawId")))) {
                return writingDate;
            }
        }
        return null;
    }

    /**
     * Years compare through optInt, so a JSON null year and a missing one both read as 0 and
     * match; labels are compared only for the custom type 100.
     */
    private boolean specialDatesAreEqual(JSONObject currentDate, JSONObject writingDate) {
        return (currentDate.optInt("year") == writingDate.optInt("year") &&
                currentDate.optInt("month") == writingDate.optInt("month") &&
                currentDate.optInt("day") == writingDate.optInt("day") &&
                currentDate.optInt("type") == writingDate.optInt("type")) && (currentDate.optInt("type") != customEventType ||
                optJsonString(currentDate, "label").equals(optJsonString(writingDate, "label")));
    }

    /**
     * Numbers must match as exact strings, so the same digits written with different spacing or
     * punctuation do not match. A non-null rawId must also equal the candidate's rawId.
     */
    private JSONObject matchPhone(JSONArray writingPhones, JSONObject currentPhone, String rawId) {
        String currentPhoneNumber = optJsonString(currentPhone, "number");
        for (int i = 0; i < writingPhones.length(); i++) {
            JSONObject writingPhone = writingPhones.optJSONObject(i);
            if (writingPhone == null) {
                continue;
            }
            if (optJsonString(writingPhone, "number").equals(currentPhoneNumber) && (rawId == null || rawId.equals(optJsonString(writingPhone, "rawId")))) {
                return writingPhone;
            }
        }
        return null;
    }

    /**
     * For each incoming phone with a non-empty number, inserts it on every raw id in updatedRawIds
     * whose stored phones lack that number. With updatedRawIds {42, 43} and the number stored only
     * on 42, this gives one insert, for 43.
     */
    private void addPhones(ArrayList<ContentProviderOperation> ops, JSONArray writingPhones, JSONArray currentPhones, Set<String> updatedRawIds) {
        for (int i = 0; i < writingPhones.length(); i++) {
            JSONObject phone = writingPhones.optJSONObject(i);
            if (phone == null) {
                continue;
            }
            String phoneNumber = optJsonString(phone, "number");
            if (hasValue(phoneNumber)) {
                Integer phoneType = mapToAndroidPhoneType(phone);
                for (String rawId : updatedRawIds) {
                    // Here the stored phones are searched, so the rawId filter checks whether that
                    // raw contact already has the number.
                    if (matchPhone(currentPhones, phone, rawId) == null) {
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
                        if (phoneType != null) {
                            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType.intValue());
                            values.put(ContactsContract.CommonDataKinds.Phone.LABEL, optJsonString(phone, "label"));
                        }
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValues(values).build());
                    }
                }
            }
        }
    }

    /**
     * Unlike phones and emails, there is no empty-value check: each incoming address missing from
     * a raw contact is inserted there, even when all its fields are empty.
     */
    private void addAddresses(ArrayList<ContentProviderOperation> ops, JSONArray writingAddresses, JSONArray currentAddresses, Set<String> updatedRawIds) {
        for (int i = 0; i < writingAddresses.length(); i++) {
            JSONObject address = writingAddresses.optJSONObject(i);
            if (address == null) {
                continue;
            }

            Integer addressType = mapToAndroidAddressType(address);

            for (String rawId : updatedRawIds) {
                if (matchAddress(currentAddresses, address, rawId) == null) {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, mergeAddressStreet1And2Fields(address));
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, optJsonString(address, "city"));
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, optJsonString(address, "state"));
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, optJsonString(address, "postalCode"));
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, optJsonString(address, "country"));
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, optJsonString(address, "neighborhood"));
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, optJsonString(address, "poBox"));
                    if (addressType != null) {
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, addressType);
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, optJsonString(address, "label"));
                    }
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValues(values).build());
                }
            }
        }
    }

    /**
     * Builds a "yyyy-MM-dd" string with the default calendar and locale, reading a missing year as
     * 0 and moving the month to the calendar's zero-based form. Every "0001" in the result becomes
     * "-", so a formatted "0001-03-15" turns into "--03-15", the year-less form that
     * splitStartDateString reads back.
     */
    private String specialDateToDateString(JSONObject dateObj) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, optJsonInt(dateObj, "year"));
        cal.set(Calendar.MONTH, optJsonInt(dateObj, "month") - 1);
        cal.set(Calendar.DAY_OF_MONTH, optJsonInt(dateObj, "day"));
        Date date = cal.getTime();
        return new SimpleDateFormat("yyyy-MM-dd").format(date).replace("0001", "-");
    }

    /**
     * Same per-raw-id insertion as addAddresses, for dates not already stored on that raw contact.
     */
    private void addSpecialDates(ArrayList<ContentProviderOperation> ops, JSONArray writingDates, JSONArray currentDates, Set<String> updatedRawIds) {
        for (int i = 0; i < writingDates.length(); i++) {
            JSONObject date = writingDates.optJSONObject(i);
            if (date == null) {
                continue;
            }

            Integer dateType = mapSpecialDateTypeToAndroidEventType(date);

            for (String rawId : updatedRawIds) {
                if (matchSpecialDate(currentDates, date, rawId) == null) {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Event.START_DATE, specialDateToDateString(date));
                    if (dateType != null) {
                        values.put(ContactsContract.CommonDataKinds.Event.TYPE, dateType);
                        values.put(ContactsContract.CommonDataKinds.Event.LABEL, optJsonString(date, "label"));
                    }
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValues(values).build());
                }
            }
        }
    }

    /**
     * Same flow as updatePhones but without a metadata step, since an email row has only its
     * address to match.
     */
    private void updateEmails(ArrayList<ContentProviderOperation> ops, JSONObject writingContact, JSONObject currentContact, String searchByParam, String contactId, Set<String> interestingRawIds) {

        JSONArray currentEmails = currentContact.optJSONArray("emails");
        if (currentEmails == null) {
            currentEmails = new JSONArray();
        }
        JSONArray writingEmails = writingContact.optJSONArray("emails");
        if (writingEmails == null) {
            writingEmails = new JSONArray();
        }

        // no emails to write: delete all current ones
        if (writingEmails.length() == 0 && currentEmails.length() > 0) {
            ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(searchByParam + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{contactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}).build());
            return;
        }
        // if email address exists in former but not in latter, delete it
        Set<String> updatedRawIds = removeEmails(ops, writingEmails, currentEmails);
        // if email address exists in latter but not in former, insert it
        updatedRawIds.addAll(interestingRawIds);
        addEmails(ops, writingEmails, currentEmails, updatedRawIds);
    }

    /**
     * Deletes, by data id, the stored emails whose address no incoming email has, and returns the
     * raw ids that lost one.
     */
    private Set<String> removeEmails(ArrayList<ContentProviderOperation> ops, JSONArray writingEmails, JSONArray currentEmails) {
        Set<String> updatedRawIds = new HashSet<>();
        for (int i = 0; i < currentEmails.length(); i++) {
            JSONObject currentEmail = currentEmails.optJSONObject(i);
            if (currentEmail == null) {
                continue;
            }
            if (matchEmail(writingEmails, optJsonString(currentEmail, "address"), null) == null) {
                String currentEmailId = optJsonString(currentEmail, "id");
                ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.CommonDataKinds.Email._ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{currentEmailId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}).build());
                updatedRawIds.add(optJsonString(currentEmail, "rawId"));
            }
        }
        return updatedRawIds;
    }

    /**
     * Address strings must be exactly equal, case included; a non-null rawId must also match the
     * candidate's rawId.
     */
    private JSONObject matchEmail(JSONArray writingEmails, String currentEmail, String rawId) {
        for (int i = 0; i < writingEmails.length(); i++) {
            JSONObject writingEmail = writingEmails.optJSONObject(i);
            if (writingEmail == null) {
                continue;
            }
            if (optJsonString(writingEmail, "address").equals(currentEmail) && (rawId == null || rawId.equals(optJsonString(writingEmail, "rawId")))) {
                return writingEmail;
            }
        }
        return null;
    }

    /**
     * Inserts each non-empty incoming address on every raw id that lacks it, writing
     * Email.ADDRESS.
     */
    private void addEmails(ArrayList<ContentProviderOperation> ops, JSONArray writingEmails, JSONArray currentEmails, Set<String> updatedRawIds) {
        for (int i = 0; i < writingEmails.length(); i++) {
            JSONObject email = writingEmails.optJSONObject(i);
            if (email == null) {
                continue;
            }
            String emailAddress = optJsonString(email, "address");
            if (hasValue(emailAddress)) {
                for (String rawId : updatedRawIds) {
                    if (matchEmail(currentEmails, emailAddress, rawId) == null) {
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                        values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, emailAddress);
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValues(values).build());
                    }
                }
            }
        }
    }

    /**
     * Unlike the other kinds, there is no matching: every stored organization is deleted and every
     * incoming one is inserted on each raw id in the merged set. Even an unchanged organization
     * therefore gets a new row and data id.
     */
    private void updateOrganizations(ArrayList<ContentProviderOperation> ops, JSONObject writingContact, JSONObject currentContact,
                                     String searchByParam, String contactId, Set<String> interestingRawIds) {

        JSONArray currentOrganizations = currentContact.optJSONArray("organizations");
        if (currentOrganizations == null) {
            currentOrganizations = new JSONArray();
        }
        JSONArray writingOrganizations = writingContact.optJSONArray("organizations");
        if (writingOrganizations == null) {
            writingOrganizations = new JSONArray();
        }

        // no organizations to write: delete all current ones
        if (writingOrganizations.length() == 0 && currentOrganizations.length() > 0) {
            logger.d(LOG_TAG, "will delete all current jobs for " + searchByParam + ": " + contactId +
                    ",jobs: " + currentOrganizations.toString());
            ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(searchByParam + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}).build());
            return;
        }

        // delete all current organizations
        Set<String> updatedRawIds = removeOrganizations(ops, currentOrganizations);
        // insert all writing organizations
        updatedRawIds.addAll(interestingRawIds);
        addOrganizations(ops, writingOrganizations, updatedRawIds);
    }

    /**
     * Deletes every stored organization by data id and returns all their raw ids.
     */
    private Set<String> removeOrganizations(ArrayList<ContentProviderOperation> ops, JSONArray currentOrganizations) {
        Set<String> updatedRawIds = new HashSet<>();
        for (int i = 0; i < currentOrganizations.length(); i++) {
            JSONObject currentOrganization = currentOrganizations.optJSONObject(i);
            if (currentOrganization == null) {
                continue;
            }
            String currentOrganizationId = optJsonString(currentOrganization, "id");
            ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.CommonDataKinds.Organization._ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{currentOrganizationId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}).build());
            updatedRawIds.add(optJsonString(currentOrganization, "rawId"));
        }
        return updatedRawIds;
    }

    /**
     * With a rawId, returns the first similar organization carrying that rawId. Without one,
     * returns the similar organization with the most completeness points, the first on ties, or
     * null when none is similar.
     */
    private JSONObject matchOrganization(JSONArray writingOrganizations, JSONObject currentOrganization, String rawId) {
        JSONObject mostCompleteJob = null;
        int points = -1;
        for (int i = 0; i < writingOrganizations.length(); i++) {
            JSONObject writingOrganization = writingOrganizations.optJSONObject(i);
            if (writingOrganization == null) {
                continue;
            }
            if (areOrganizationsSimilar(writingOrganization, currentOrganization)) {
                if (rawId != null) {
                    if (rawId.equals(optJsonString(writingOrganization, "rawId"))) {
                        return writingOrganization;
                    }
                } else {
                    int foundPoints = organizationCompletenessPoints(writingOrganization);
                    if (foundPoints > points) {
                        mostCompleteJob = writingOrganization;
                        points = foundPoints;
                    }
                }
            }
        }
        return mostCompleteJob;
    }

    /**
     * Similar when company and title both match, or when one of them matches and only one side
     * fills the other. {X, Dev} and {X, ""} are similar, but {X, Dev} and {Y, ""} are not.
     */
    private boolean areOrganizationsSimilar(JSONObject former, JSONObject latter) {
        return companiesAndTitlesAreSame(former, latter) ||
                companiesAreSameAndOneHasNoTitle(former, latter) ||
                titlesAreSameAndOneHasNoCompany(former, latter);
    }

    /**
     * optJsonString never returns null, so this is plain string equality.
     */
    private boolean companiesAndTitlesAreSame(JSONObject former, JSONObject latter) {
        return Objects.equals(optJsonString(former, "company"), optJsonString(latter, "company")) &&
                Objects.equals(optJsonString(former, "title"), optJsonString(latter, "title"));
    }

    private boolean companiesAreSameAndOneHasNoTitle(JSONObject former, JSONObject latter) {
        return Objects.equals(optJsonString(former, "company"), optJsonString(latter, "company")) &&
                (firstHasTitleAndSecondHasNot(former, latter) ||
                        firstHasTitleAndSecondHasNot(latter, former));
    }

    private boolean firstHasTitleAndSecondHasNot(JSONObject former, JSONObject latter) {
        return hasValue(optJsonString(former, "title")) &&
                !hasValue(optJsonString(latter, "title"));
    }

    private boolean titlesAreSameAndOneHasNoCompany(JSONObject former, JSONObject latter) {
        return Objects.equals(optJsonString(former, "title"), optJsonString(latter, "title")) &&
                (firstHasCompanyAndSecondHasNot(former, latter) ||
                        firstHasCompanyAndSecondHasNot(latter, former));
    }

    private boolean firstHasCompanyAndSecondHasNot(JSONObject former, JSONObject latter) {
        return hasValue(optJsonString(former, "company")) &&
                !hasValue(optJsonString(latter, "company"));
    }

    /**
     * Ties count as stronger, so populateContacts keeps the organization it already has.
     */
    private boolean isFirstOrganizationStrongerOrEquallyStrong(JSONObject former, JSONObject latter) {
        return organizationCompletenessPoints(former) >= organizationCompletenessPoints(latter);
    }

    /**
     * Scores 0 to 2, one point each for a non-empty company and a non-empty title.
     */
    private int organizationCompletenessPoints(JSONObject jsonObject) {
        return (hasValue(optJsonString(jsonObject, "company")) ? 1 : 0) + (hasValue(optJsonString(jsonObject, "title")) ? 1 : 0);
    }

    private boolean hasValue(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Returns "" for a missing key or JSON null, so callers can compare values and call isEmpty
     * without null checks.
     */
    private String optJsonString(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? "" : jsonObject.optString(key);
    }

    /**
     * Returns 0 for a missing key, JSON null or a value that cannot be read as a number.
     */
    private int optJsonInt(JSONObject jsonObject, String key) {
        return !jsonObject.isNull(key) ? jsonObject.optInt(key, 0) : 0;
    }

    // custom and iPhone phone types map to Android's custom type
    private Integer mapToAndroidPhoneType(JSONObject phone) {
        // Returns null when the type is absent, so callers write neither TYPE nor LABEL. Otherwise
        // 100 and the iphonePhoneType value become 0, and any other value passes through; 2 stays
        // 2.
        if (phone != null && !phone.isNull("type")) {
            int type = phone.optInt("type");
            return type != customPhoneType && type != iphonePhoneType ? type : 0;
        }
        return null;
    }

    /**
     * Returns null when the type is absent; 100 becomes 0 and other values pass through.
     */
    private Integer mapToAndroidAddressType(JSONObject address) {
        if (address != null && !address.isNull("type")) {
            int type = address.optInt("type");
            return type == customAddressType ? 0 : type;
        }
        return null;
    }

    /**
     * Returns null when the type is absent; 100 becomes 0 and other values pass through.
     */
    private Integer mapSpecialDateTypeToAndroidEventType(JSONObject date) {
        if (date != null && !date.isNull("type")) {
            int type = date.optInt("type");
            return type == customEventType ? 0 : type;
        }
        return null;
    }

    /**
     * Inserts every organization on every raw id, with no completeness filter; 2 organizations and
     * raw ids {42, 43} give 4 inserts.
     */
    private void addOrganizations(ArrayList<ContentProviderOperation> ops, JSONArray writingOrganizations, Set<String> updatedRawIds) {
        for (int i = 0; i < writingOrganizations.length(); i++) {
            JSONObject organization = writingOrganizations.optJSONObject(i);
            if (organization == null) {
                continue;
            }
            for (String rawId : updatedRawIds) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, optJsonString(organization, "company"));
                values.put(ContactsContract.CommonDataKinds.Organization.TITLE, optJsonString(organization, "title"));
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValues(values).build());
            }
        }
    }

    /**
     * Compares note text only, so an unchanged note queues nothing. With no stored note text it
     * inserts on the request's best raw id; otherwise it updates the note row of the raw contact
     * that owns the kept note. An empty new note is therefore written as "" rather than deleted.
     */
    private void updateNote(ArrayList<ContentProviderOperation> ops, JSONObject contact, JSONObject currentContact, String rawId) {
        JSONObject currentNotesObj = currentContact.optJSONObject("notes");
        if (currentNotesObj == null) {
            currentNotesObj = new JSONObject();
        }
        String currentNotes = optJsonString(currentNotesObj, "notes");
        String notesRawId = optJsonString(currentNotesObj, "rawId");
        if (!hasValue(notesRawId)) {
            notesRawId = rawId;
        }
        String newNotes = optJsonString(contact, "notes");
        if (Objects.equals(newNotes, currentNotes)) {
            return;
        }
        logger.d(LOG_TAG, "currentNotes: " + currentNotes);
        logger.d(LOG_TAG, "newNotes: " + newNotes);
        if (!hasValue(currentNotes)) {
            logger.d(LOG_TAG, "will add notes");
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Note.NOTE, newNotes);
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
        } else {
            logger.d(LOG_TAG, "will update notes");
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{notesRawId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE})
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, newNotes).build());
        }
    }

    /**
     * Projection shared by fetchContacts and getContactWithAccountInfo; populateContacts resolves
     * every index it reads from these names.
     */
    private static final String[] contactFieldsToBeReturned = new String[]{
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.DISPLAY_NAME_SOURCE,
            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP,
            ContactsContract.CommonDataKinds.Photo._ID,
            ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID,
            ContactsContract.CommonDataKinds.Photo.IS_PRIMARY,
            ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY,
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.RawContacts.SOURCE_ID,
            ContactsContract.RawContacts.ACCOUNT_NAME,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PREFIX,
            ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email._ID,
            ContactsContract.CommonDataKinds.Organization._ID,
            ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
            ContactsContract.CommonDataKinds.Organization.COMPANY,
            ContactsContract.CommonDataKinds.Organization.TITLE,
            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
            ContactsContract.CommonDataKinds.StructuredPostal.STREET,
            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
            ContactsContract.CommonDataKinds.Note.NOTE,
            ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
            ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID,
            ContactsContract.CommonDataKinds.Event.START_DATE,
            ContactsContract.CommonDataKinds.Event.TYPE,
            ContactsContract.CommonDataKinds.Event.LABEL
    };

    /**
     * Plain holder for a selection and its arguments; the arguments are null when the values are
     * inlined in the text.
     */
    class WhereOptions {
        private String where;
        private String[] whereArgs;

        public String getWhere() {
            return where;
        }

        public void setWhere(String where) {
            this.where = where;
        }

        public String[] getWhereArgs() {
            return whereArgs;
        }

        public void setWhereArgs(String[] whereArgs) {
            this.whereArgs = whereArgs;
        }
    }

}
