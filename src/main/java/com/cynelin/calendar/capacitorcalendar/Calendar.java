/*
 * An immutable record of one calendar's id, display name and account fields, all fixed by the
 * constructor; with no getters, its private fields can be read only through reflection, as
 * serializers do.
 */
package com.cynelin.calendar.capacitorcalendar;

/**
 * One visible device calendar, as getCalendars writes it with Gson.
 */
public class Calendar {
    private final long id;
    private final String displayName;
    private final String accountName;
    private final String accountType;
    private final String ownerAccount;

    public Calendar(long id, String displayName, String accountName, String accountType, String ownerAccount) {
        this.id = id;
        this.displayName = displayName;
        this.accountName = accountName;
        this.accountType = accountType;
        this.ownerAccount = ownerAccount;
    }
}
