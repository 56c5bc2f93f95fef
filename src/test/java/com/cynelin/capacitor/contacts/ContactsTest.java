/*
 * Drives the NativeContacts plugin end to end through AppHost under Robolectric. Each test sends a
 * method name and JSON options, then checks the success, data and error.message fields of the
 * plugin's JSON answer. Contacts are written through createContacts or straight into the content
 * resolver, then read back through getContacts, so both the write and the read that checks it pass
 * through the plugin. Most calls go through granted, which grants the three contacts permissions
 * first. The first test instead leaves its request waiting and answers the permission prompt
 * afterwards, and the last test refuses it.
 */
package com.cynelin.capacitor.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import com.cynelin.android.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * One full contact in the JSON shape the plugin takes, with one entry in each list. Tests
     * embed it one or more times in a contacts array, and each copy becomes its own contact.
     */
    private static final String BO = "{\"name\":{\"givenName\":\"Bo\",\"familyName\":\"Berg\"},"
            + "\"phones\":[{\"number\":\"+46 70 111 22 33\"}],\"emails\":[{\"address\":\"bo@example.com\"}],"
            + "\"addresses\":[{\"street1\":\"Main St 1\",\"city\":\"Lund\",\"postalCode\":\"22100\",\"country\":\"Sweden\"}],"
            + "\"organizations\":[{\"company\":\"Acme\",\"title\":\"CTO\"}],"
            + "\"specialDates\":[{\"year\":1990,\"month\":5,\"day\":17}],\"notes\":\"met at fair\"}";
    /**
     * A new host is made before every test method by launch, so no test sees another's accounts or
     * contacts.
     */
    private AppHost host;

    @Before
    public void launch() throws Exception {
        host = AppHost.launch(null);
    }

    /**
     * Returns the plugin's answer as it comes, without granting any permission. In the first test
     * this answer is null while the permission request is still open.
     */
    private JSONObject contacts(String method, String options) throws Exception {
        return host.call("NativeContacts", method, new JSONObject(options));
    }

    private JSONObject granted(String method, String options) throws Exception {
        // Grants all three permissions on every call, so the method reaches the provider instead
        // of asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        JSONObject answer = contacts(method, options);
        // The full answer is the assertion message, so a failed call shows its error.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private JSONArray nativeContacts() throws Exception {
        // Every contact the plugin reads back. Tests index them in the order they were created.
        return granted("getContacts", "{}").getJSONArray("nativeContacts");
    }

    /** A raw contact that another app's sync adapter wrote for its own account. */
    private static void addRawContact(String accountType, String givenName) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues raw = new ContentValues();
        // Only the account type differs between calls, and
        // getContactsKeepsOnlySupportedAccountTypes relies on it to decide which contacts the
        // plugin returns.
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, "someone");
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        Uri rawUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        ContentValues name = new ContentValues();
        // The new raw contact's id is the last path segment of the returned URI, and the
        // structured-name row must reference it.
        name.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(rawUri.getLastPathSegment()));
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
    }

    @Test
    public void createdContactIsReadBackWithEveryField() throws Exception {
        // A com.google account gives createContacts an account to write to. The raw id asserted
        // below is built from this account's name and type.
        host.addAccount("ann@example.com", "com.google");
        // With no permission granted yet, the call gives no answer (null). Answering the prompt
        // with true lets it finish, and its result is then taken from drain.
        assertEquals(null, contacts("createContacts", "{\"contacts\":[" + BO + "]}"));
        host.answerPermissions(true);
        JSONObject created = host.drain().get(0).getJSONObject("data");
        // The raw id is the account name, the account type and a row id, joined by semicolons.
        // Here it is 1 because this is the first raw contact written.
        assertEquals("ann@example.com;com.google;1", created.getJSONArray("rawIds").getString(0));

        JSONObject bo = nativeContacts().getJSONObject(0);
        assertEquals("Bo", bo.getJSONObject("name").getString("givenName"));
        assertEquals("Berg", bo.getJSONObject("name").getString("familyName"));
        assertEquals("+46 70 111 22 33", bo.getJSONArray("phones").getJSONObject(0).getString("number"));
        assertEquals("bo@example.com", bo.getJSONArray("emails").getJSONObject(0).getString("address"));
        JSONObject address = bo.getJSONArray("addresses").getJSONObject(0);
        assertEquals("Main St 1", address.getString("street1"));
        assertEquals("Lund", address.getString("city"));
        assertEquals("Acme", bo.getJSONArray("organizations").getJSONObject(0).getString("company"));
        JSONObject birthday = bo.getJSONArray("specialDates").getJSONObject(0);
        assertEquals(1990, birthday.getInt("year"));
        assertEquals(5, birthday.getInt("month"));
        assertEquals(17, birthday.getInt("day"));
        assertEquals("met at fair", bo.getString("notes"));
        // rawSourceIds ties the contact read back to the raw id that createContacts returned.
        assertEquals("ann@example.com;com.google;1", bo.getJSONArray("rawSourceIds").getJSONObject(0).getString("rawId"));
    }

    @Test
    public void createContactsRejectsWithoutASupportedAccount() throws Exception {
        // This account type is one that getContactsKeepsOnlySupportedAccountTypes shows
        // getContacts dropping. With it as the only account, createContacts has nowhere to write.
        host.addAccount("ann", "com.whatsapp");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        JSONObject answer = contacts("createContacts", "{\"contacts\":[" + BO + "]}");
        // The message is the plugin's prefix followed by the thrown exception's toString, so it
        // must match character for character.
        assertEquals("Plugin error on createContacts: java.lang.Exception: Cannot create contacts, couldnt find account to write",
                answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void getContactsKeepsOnlySupportedAccountTypes() throws Exception {
        // These three raw contacts go straight to the provider, bypassing the plugin. Only the
        // first two account types are expected back, in insertion order.
        addRawContact("com.google", "Gail");
        addRawContact("com.samsung.android.exchange", "Xena");
        addRawContact("com.whatsapp", "Wes");

        // Runs once plain and once with logAccountStats on, showing that the flag changes no
        // result.
        for (String options : new String[]{"{}", "{\"logAccountStats\":true}"}) {
            JSONArray found = granted("getContacts", options).getJSONArray("nativeContacts");
            assertEquals(options, 2, found.length());
            assertEquals("Gail", found.getJSONObject(0).getJSONObject("name").getString("givenName"));
            assertEquals("Xena", found.getJSONObject(1).getJSONObject("name").getString("givenName"));
        }
    }

    @Test
    public void updateContactsReplacesAPhoneAddsAnEmailAndRenames() throws Exception {
        host.addAccount("ann@example.com", "com.google");
        granted("createContacts", "{\"contacts\":[" + BO + "]}");
        JSONObject bo = nativeContacts().getJSONObject(0);

        // Edits the JSON read back in place and sends all of it. The update therefore carries
        // whatever ids getContacts returned, along with untouched fields such as the address.
        bo.getJSONObject("name").put("givenName", "Bob");
        bo.getJSONArray("phones").getJSONObject(0).put("number", "+46 70 999 88 77");
        bo.getJSONArray("emails").put(new JSONObject().put("address", "bob@home.example"));
        granted("updateContacts", new JSONObject().put("contacts", new JSONArray().put(bo)).toString());

        JSONObject updated = nativeContacts().getJSONObject(0);
        assertEquals("Bob", updated.getJSONObject("name").getString("givenName"));
        JSONArray phones = updated.getJSONArray("phones");
        // There is still only one phone, so the changed number replaced the old one rather than
        // being added beside it.
        assertEquals(1, phones.length());
        assertEquals("+46 70 999 88 77", phones.getJSONObject(0).getString("number"));
        JSONArray emails = updated.getJSONArray("emails");
        // The existing email stays first and the new one is appended after it.
        assertEquals(2, emails.length());
        assertEquals("bob@home.example", emails.getJSONObject(1).getString("address"));
        // Fields the update did not edit survive it.
        assertEquals("Main St 1", updated.getJSONArray("addresses").getJSONObject(0).getString("street1"));
    }

    @Test
    public void updateContactsWritesAChangedPhoneTypeAndChangedCustomLabels() throws Exception {
        host.addAccount("ann@example.com", "com.google");
        // The update below changes only the phone's type and the labels of the address and the
        // date, so each assertion checks one field the update must write.
        granted("createContacts", "{\"contacts\":[{\"name\":{\"givenName\":\"Cy\"},\"phones\":[{\"number\":\"+46 70 1\",\"type\":2}],"
                + "\"addresses\":[{\"street1\":\"Lake 1\",\"type\":100,\"label\":\"Cabin\"}],"
                + "\"specialDates\":[{\"year\":2001,\"month\":2,\"day\":3,\"type\":100,\"label\":\"Met\"}]}]}");
        JSONObject cy = nativeContacts().getJSONObject(0);
        cy.getJSONArray("phones").getJSONObject(0).put("type", 3);
        cy.getJSONArray("addresses").getJSONObject(0).put("label", "Boat");
        cy.getJSONArray("specialDates").getJSONObject(0).put("label", "Wed");
        granted("updateContacts", new JSONObject().put("contacts", new JSONArray().put(cy)).toString());

        JSONObject updated = nativeContacts().getJSONObject(0);
        assertEquals(3, updated.getJSONArray("phones").getJSONObject(0).getInt("type"));
        assertEquals("Boat", updated.getJSONArray("addresses").getJSONObject(0).getString("label"));
        assertEquals("Wed", updated.getJSONArray("specialDates").getJSONObject(0).getString("label"));
    }

    @Test
    public void deleteContactsByLookupKeyOrRawIdAndSkipsEntriesWithNeither() throws Exception {
        host.addAccount("ann@example.com", "com.google");
        // Three copies of BO give three contacts, and rawIds holds their raw ids in creation
        // order.
        JSONArray rawIds = granted("createContacts", "{\"contacts\":[" + BO + "," + BO + "," + BO + "]}").getJSONArray("rawIds");
        // The first contact read back is deleted by lookup key and the second by raw id. The empty
        // third entry has neither and is skipped.
        String lookupKey = nativeContacts().getJSONObject(0).getString("lookupKey");

        JSONObject deleted = granted("deleteContacts", new JSONObject().put("pairs", new JSONArray()
                .put(new JSONObject().put("contactLookupKey", lookupKey))
                .put(new JSONObject().put("contactRawId", rawIds.getString(1)))
                .put(new JSONObject())).toString());

        JSONArray left = nativeContacts();
        assertEquals(1, left.length());
        // Only the third created contact remains, so each keyed entry removed a different contact.
        assertEquals(rawIds.getString(2), left.getJSONObject(0).getJSONArray("rawSourceIds").getJSONObject(0).getString("rawId"));
        // A skipped entry shows up only in the returned logs; the call itself still succeeds, as
        // granted asserts.
        assertTrue(deleted.getJSONArray("logs").toString().contains("Cannot delete contact without id"));
    }

    @Test
    public void getPhotosPairsTheContactsThatHaveAPhoto() throws Exception {
        host.addAccount("ann@example.com", "com.google");
        granted("createContacts", "{\"contacts\":[" + BO + "," + BO + "]}");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < 2; i++) {
            ids.put(nativeContacts().getJSONObject(i).getString("id"));
        }
        // Only the second contact gets a photo, added through the host's helper.
        host.addContactPhoto(ids.getString(1), "photo bytes".getBytes(StandardCharsets.UTF_8));

        JSONArray pairs = granted("getPhotos", new JSONObject().put("contactIds", ids).toString()).getJSONArray("pairs");

        // Contacts without a photo are left out of pairs instead of being returned with empty
        // data.
        assertEquals(1, pairs.length());
        assertEquals(ids.getString(1), pairs.getJSONObject(0).getString("contactId"));
        // The photo arrives Base64 encoded, and decoding it gives back exactly the stored bytes.
        assertEquals("photo bytes", new String(Base64.decode(pairs.getJSONObject(0).getString("photoBase64"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void deniedPermissionRejectsEachMethod() throws Exception {
        // Each method's expected message when permission is refused. The messages are matched
        // exactly.
        String[][] methods = {{"getContacts", "Permission is required to get contacts"},
                {"createContacts", "Permission is required create a contact"},
                {"updateContacts", "Permission is required to update a contact"},
                {"deleteContacts", "Permission is required to delete a contact"},
                {"getPhotos", "Permission is required to get an avatar"}};
        for (String[] method : methods) {
            // Answers the permission prompt with false, so each method rejects instead of running.
            JSONObject answer = host.callAnsweringPermission("NativeContacts", method[0], new JSONObject(), false);
            assertFalse(answer.getBoolean("success"));
            assertEquals(method[1], answer.getJSONObject("error").getString("message"));
        }
    }
}
