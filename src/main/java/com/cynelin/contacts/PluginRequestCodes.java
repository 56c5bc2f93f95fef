/*
 * Distinct integer codes tagging each method's permission request so its result can be routed
 * back.
 */
package com.cynelin.contacts;

public class PluginRequestCodes
{
    public static final int CONTACTS_CHECK_PERMISSIONS_REQUEST = 4080;
    public static final int CONTACTS_READ_REQUEST = 4081;
    public static final int CONTACTS_CREATE_REQUEST = 4082;
    public static final int CONTACTS_UPDATE_REQUEST = 4083;
    public static final int CONTACTS_DELETE_REQUEST = 4084;
    public static final int CONTACTS_PHOTO_READ_REQUEST = 4085;
}
