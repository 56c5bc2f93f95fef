/*
 * Holds a fixed, insertion-ordered table of contact account types, each with a priority and a
 * matching rule, and turns it into a selection on ContactsContract.RawContacts.ACCOUNT_TYPE.
 * buildWhereClause and buildWhereArguments both walk ACCOUNTS.values() in the same order, so the
 * i-th "?" in the clause lines up with the i-th argument. isSupportedAccount answers the same
 * question in Java: first an exact key lookup, then the suffix rule of the EXCHANGE_LIKE entry.
 * Entries are built with the private builder, whose defaults give an exact equality match.
 */
package com.cynelin.capacitor.contacts;

import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

class SupportedAccounts {

    protected static final String LOG_TAG = "SupportedAccounts";

    public final static String GOOGLE = "com.google";
    public final static String EXCHANGE = "com.microsoft.office.outlook.USER_ACCOUNT";
    public final static String EXCHANGE_OFFICE = "com.microsoft.office";
    /**
     * A suffix rather than a full type; its entry matches any account type that ends with this
     * string, both in SQL and in isOfAccountType.
     */
    public final static String EXCHANGE_LIKE = ".exchange";
    public final static String AQUA_EWS = "org.kman.AquaMail.ews";
    public final static String SAMSUNG_EMAIL = "com.samsung.android.email";
    public final static String XIAOMI = "com.xiaomi";
    public final static String VND_DEVICE = "vnd.sec.contact.phone";
    public final static String ASUS_DEVICE = "asus.local.phone";
    public final static String LOCAL_DEVICE = "com.android.localphone";
    public final static String BLACKBERRY = "com.blackberry.email.unified";
    public final static String BLACKBERRY_CARD_DAV = "com.blackberry.dav.carddav";
    /**
     * Contains spaces, unlike the dotted values around it, but is still matched by exact equality.
     */
    public final static String LOCAL_DEVICE_2 = "Local Phone Account";
    public final static String YAHOO = "com.yahoo.mobile.client.share.account";

    public final static String LGE_DEVICE = "com.lge.sync";          // LG
    public final static String OSP = "com.osp.app.signin";           // Samsung
    public final static String SAMSUNG_CORE_APPS = "com.samsung.android.coreapps";   // Samsung
    public final static String HUAWEI = "com.android.huawei.phone";
    public final static String SONY_ERICSSON = "com.sonyericsson.localcontacts";
    public final static String OPO_DEVICE = "com.oppo.contacts.device";             // Oppo
    public final static String VERIZON = "com.verizon.phone";
    public final static String HTC = "com.htc.android.pcsc";
    public final static String ANDROID_CONTACTS_DEFAULT = "com.android.contacts.default";
    public final static String NINE_FOLDERS = "com.ninefolders.hd3";

    /**
     * Keyed by the account type string. It is public, static and mutable, so any entry added
     * elsewhere changes both the generated selection and isSupportedAccount. LinkedHashMap keeps
     * insertion order, which fixes the order of clause terms and arguments.
     */
    public static LinkedHashMap<String, SupportedAccount> ACCOUNTS = new LinkedHashMap<>();

    static {
        // Priorities run downward from 100 and are not unique: SAMSUNG_EMAIL, XIAOMI and
        // LGE_DEVICE all use 60. Map order, not priority, decides the order of the SQL terms.
        ACCOUNTS.put(SupportedAccounts.GOOGLE, new SupportedAccountBuilder()
                .type(SupportedAccounts.GOOGLE)
                .priority(100)
                .build());
        ACCOUNTS.put(SupportedAccounts.EXCHANGE, new SupportedAccountBuilder()
                .type(SupportedAccounts.EXCHANGE)
                .priority(90)
                .build());
        ACCOUNTS.put(SupportedAccounts.EXCHANGE_OFFICE, new SupportedAccountBuilder()
                .type(SupportedAccounts.EXCHANGE_OFFICE)
                .priority(80)
                .build());
        // The only entry with non-default matching. Its clause term becomes "account_type LIKE ?"
        // with the argument "%.exchange", matching any type ending in ".exchange", and its
        // endsWith check makes the Java match agree with that.
        ACCOUNTS.put(SupportedAccounts.EXCHANGE_LIKE, new SupportedAccountBuilder()
                .type(SupportedAccounts.EXCHANGE_LIKE)
                .priority(70)
                .whereClauseOperator(" LIKE ? ")
                .appendBeforeArgumentClause("%")
                .equalityCheck("endsWith")
                .build());
        ACCOUNTS.put(SupportedAccounts.AQUA_EWS, new SupportedAccountBuilder()
                .type(SupportedAccounts.AQUA_EWS)
                .priority(65)
                .build());
        ACCOUNTS.put(SupportedAccounts.SAMSUNG_EMAIL, new SupportedAccountBuilder()
                .type(SupportedAccounts.SAMSUNG_EMAIL)
                .priority(60)
                .build());
        ACCOUNTS.put(SupportedAccounts.XIAOMI, new SupportedAccountBuilder()
                .type(SupportedAccounts.XIAOMI)
                .priority(60)
                .build());
        ACCOUNTS.put(SupportedAccounts.LGE_DEVICE, new SupportedAccountBuilder()
                .type(SupportedAccounts.LGE_DEVICE)
                .priority(60)
                .build());
        ACCOUNTS.put(SupportedAccounts.VND_DEVICE, new SupportedAccountBuilder()
                .type(SupportedAccounts.VND_DEVICE)
                .priority(59)
                .build());
        ACCOUNTS.put(SupportedAccounts.ASUS_DEVICE, new SupportedAccountBuilder()
                .type(SupportedAccounts.ASUS_DEVICE)
                .priority(58)
                .build());
        ACCOUNTS.put(SupportedAccounts.LOCAL_DEVICE, new SupportedAccountBuilder()
                .type(SupportedAccounts.LOCAL_DEVICE)
                .priority(57)
                .build());
        ACCOUNTS.put(SupportedAccounts.BLACKBERRY, new SupportedAccountBuilder()
                .type(SupportedAccounts.BLACKBERRY)
                .priority(56)
                .build());
        ACCOUNTS.put(SupportedAccounts.BLACKBERRY_CARD_DAV, new SupportedAccountBuilder()
                .type(SupportedAccounts.BLACKBERRY_CARD_DAV)
                .priority(55)
                .build());
        ACCOUNTS.put(SupportedAccounts.LOCAL_DEVICE_2, new SupportedAccountBuilder()
                .type(SupportedAccounts.LOCAL_DEVICE_2)
                .priority(54)
                .build());
        ACCOUNTS.put(SupportedAccounts.YAHOO, new SupportedAccountBuilder()
                .type(SupportedAccounts.YAHOO)
                .priority(50)
                .build());
        ACCOUNTS.put(SupportedAccounts.OSP, new SupportedAccountBuilder()
                .type(SupportedAccounts.OSP)
                .priority(49)
                .build());
        ACCOUNTS.put(SupportedAccounts.SAMSUNG_CORE_APPS, new SupportedAccountBuilder()
                .type(SupportedAccounts.SAMSUNG_CORE_APPS)
                .priority(48)
                .build());
        ACCOUNTS.put(SupportedAccounts.HUAWEI, new SupportedAccountBuilder()
                .type(SupportedAccounts.HUAWEI)
                .priority(47)
                .build());
        ACCOUNTS.put(SupportedAccounts.SONY_ERICSSON, new SupportedAccountBuilder()
                .type(SupportedAccounts.SONY_ERICSSON)
                .priority(46)
                .build());
        ACCOUNTS.put(SupportedAccounts.OPO_DEVICE, new SupportedAccountBuilder()
                .type(SupportedAccounts.OPO_DEVICE)
                .priority(45)
                .build());
        ACCOUNTS.put(SupportedAccounts.VERIZON, new SupportedAccountBuilder()
                .type(SupportedAccounts.VERIZON)
                .priority(44)
                .build());
        ACCOUNTS.put(SupportedAccounts.HTC, new SupportedAccountBuilder()
                .type(SupportedAccounts.HTC)
                .priority(43)
                .build());
        ACCOUNTS.put(SupportedAccounts.ANDROID_CONTACTS_DEFAULT, new SupportedAccountBuilder()
                .type(SupportedAccounts.ANDROID_CONTACTS_DEFAULT)
                .priority(42)
                .build());
        ACCOUNTS.put(SupportedAccounts.NINE_FOLDERS, new SupportedAccountBuilder()
                .type(SupportedAccounts.NINE_FOLDERS)
                .priority(41)
                .build());
    }

    /**
     * For example, "com.google" hits the map directly. "foo.exchange" is not a key but ends with
     * ".exchange", so the EXCHANGE_LIKE entry returns true. "foo" returns false.
     */
    public static boolean isSupportedAccount(String type) {
        if (type == null) {
            return false;
        } else if (ACCOUNTS.containsKey(type)) {
            return true;
        }
        // Needs the EXCHANGE_LIKE entry to be in ACCOUNTS; without it, get returns null and this
        // line throws a NullPointerException.
        return ACCOUNTS.get(EXCHANGE_LIKE).isOfAccountType(type);
    }

    /**
     * Produces one term per entry joined by OR, such as "( account_type = ?  OR account_type LIKE
     * ?  )" for two entries. The double spaces come from the operator strings, which carry their
     * own surrounding spaces.
     */
    public static String buildWhereClause() {
        // Suppresses the OR before the first term.
        boolean first = true;
        StringBuilder whereClause = new StringBuilder("( ");
        for (SupportedAccount account : ACCOUNTS.values()) {
            if (first) {
                first = false;
            } else {
                whereClause.append(" OR ");
            }
            whereClause.append(ContactsContract.RawContacts.ACCOUNT_TYPE + account.getWhereClauseOperator());
        }
        whereClause.append(" )");
        return whereClause.toString();
    }

    /**
     * Must be passed together with the result of buildWhereClause: it yields one value per entry,
     * in the same map order, one for each placeholder.
     */
    public static String[] buildWhereArguments() {
        List<String> whereArguments = new ArrayList<>();
        for (SupportedAccount account : ACCOUNTS.values()) {
            // getWhereClauseType supplies the argument, so the EXCHANGE_LIKE entry contributes
            // "%.exchange" rather than ".exchange".
            whereArguments.add(account.getWhereClauseType());
        }
        return whereArguments.toArray(new String[whereArguments.size()]);
    }

    /**
     * The defaults describe an exact match: the " = ? " operator, the "equals" check and no prefix
     * on the argument. Type and priority fall back to null and 0 if they are not set.
     */
    private static class SupportedAccountBuilder {

        private String _type;
        private int _priority;
        private String _whereClauseOperator = " = ? ";
        private String _equalityCheck = "equals";
        private String _appendBeforeArgumentClause = "";

        public SupportedAccount build() {
            return new SupportedAccount(_type, _priority, _whereClauseOperator, _appendBeforeArgumentClause, _equalityCheck);
        }

        public SupportedAccountBuilder type(String type) {
            _type = type;
            return this;
        }

        public SupportedAccountBuilder priority(int priority) {
            _priority = priority;
            return this;
        }

        public SupportedAccountBuilder whereClauseOperator(String whereClauseOperator) {
            _whereClauseOperator = whereClauseOperator;
            return this;
        }

        public SupportedAccountBuilder equalityCheck(String equalityCheck) {
            _equalityCheck = equalityCheck;
            return this;
        }

        public SupportedAccountBuilder appendBeforeArgumentClause(String appendBeforeArgumentClause) {
            _appendBeforeArgumentClause = appendBeforeArgumentClause;
            return this;
        }
    }

    /**
     * Immutable description of one account type: how it appears in SQL, through its operator and
     * argument prefix, and how a Java string is matched against it.
     */
    public static class SupportedAccount {
        private final String _type;
        private final int _priority;
        private final String _whereClauseOperator;
        private final String _appendBeforeArgumentClause;
        private final String _equalityCheck;

        public SupportedAccount(String type, int priority, String whereClauseOperator, String appendBeforeArgumentClause, String equalityCheck) {
            _type = type;
            _priority = priority;
            _whereClauseOperator = whereClauseOperator;
            _appendBeforeArgumentClause = appendBeforeArgumentClause;
            _equalityCheck = equalityCheck;
        }

        public String getWhereClauseType() {
            // A null or empty prefix both mean the bare type; otherwise the prefix is put in
            // front, for example "%" + ".exchange".
            if (_appendBeforeArgumentClause == null || _appendBeforeArgumentClause.isEmpty()) {
                return _type;
            }
            return _appendBeforeArgumentClause + _type;
        }

        public String getType() {
            return _type;
        }

        public int getPriority() {
            return _priority;
        }

        public String getWhereClauseOperator() {
            return _whereClauseOperator;
        }

        /**
         * Any _equalityCheck other than exactly "equals" falls through to a suffix test, so
         * "endsWith" is never compared itself. For example, "x.exchange" against _type ".exchange"
         * returns true.
         */
        public boolean isOfAccountType(String type) {
            if (type == null) {
                return false;
            } else if (_equalityCheck.equals("equals")) {
                return _type.equals(type);
            }
            return type.endsWith(_type);
        }
    }
}
