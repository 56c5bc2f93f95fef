/*
 * Registry of contact account types the plugin accepts, each with how it is matched, plus helpers
 * that turn the registry into an SQL filter on raw-contact account types. The static block fills
 * ACCOUNTS once, in a fixed insertion order, through a small builder whose defaults give an exact
 * "= ?" match. buildWhereClause and buildWhereArguments both walk ACCOUNTS in that same order, so
 * the n-th placeholder in the clause always lines up with the n-th argument. isSupportedAccount
 * checks a type in memory against the same rules the SQL filter applies.
 */
package com.cynelin.contacts;

import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;

class SupportedAccounts
{
    protected static final String LOG_TAG = "SupportedAccounts";
    public static final String LOCAL_DEVICE = "com.android.localphone";
    public static final String LOCAL_DEVICE_2 = "Local Phone Account";
    public static final String GOOGLE = "com.google";
    public static final String SONY_ERICSSON = "com.sonyericsson.localcontacts";
    public static final String SAMSUNG_EMAIL = "com.samsung.android.email";
    public static final String SAMSUNG_CORE_APPS = "com.samsung.android.coreapps";
    public static final String YAHOO = "com.yahoo.mobile.client.share.account";
    public static final String HUAWEI = "com.android.huawei.phone";
    public static final String HTC = "com.htc.android.pcsc";
    public static final String NINE_FOLDERS = "com.ninefolders.hd3";
    public static final String BLACKBERRY = "com.blackberry.email.unified";
    public static final String BLACKBERRY_CARD_DAV = "com.blackberry.dav.carddav";
    public static final String EXCHANGE = "com.microsoft.office.outlook.USER_ACCOUNT";
    public static final String EXCHANGE_OFFICE = "com.microsoft.office";
    public static final String EXCHANGE_LIKE = ".exchange";
    public static final String VERIZON = "com.verizon.phone";
    public static final String XIAOMI = "com.xiaomi";
    public static final String ASUS_DEVICE = "asus.local.phone";
    public static final String LGE_DEVICE = "com.lge.sync";
    public static final String VND_DEVICE = "vnd.sec.contact.phone";
    public static final String OPO_DEVICE = "com.oppo.contacts.device";
    public static final String AQUA_EWS = "org.kman.AquaMail.ews";
    public static final String OSP = "com.osp.app.signin";
    public static final String ANDROID_CONTACTS_DEFAULT = "com.android.contacts.default";

    /**
     * One accepted account type together with the SQL operator, the argument prefix and the
     * in-memory comparison used to match it.
     */
    public static class SupportedAccount
    {
        private String _type;
        private int _priority;
        private String _whereClauseOperator;
        /**
         * Prefixed to the type to form the SQL argument, e.g. "%" turns ".exchange" into the LIKE
         * pattern "%.exchange".
         */
        private String _appendBeforeArgumentClause;
        /**
         * The value "equals" means an exact match; any other value makes isOfAccountType a suffix
         * test.
         */
        private String _equalityCheck;

        public SupportedAccount(String type, int priority, String whereClauseOperator, String appendBeforeArgumentClause, String equalityCheck)
        {
            this._type = type;
            this._priority = priority;
            this._whereClauseOperator = whereClauseOperator;
            this._appendBeforeArgumentClause = appendBeforeArgumentClause;
            this._equalityCheck = equalityCheck;
        }

        /**
         * Builds the value bound to this account's placeholder; a null or empty prefix yields the
         * bare type, as for every exact-match entry.
         */
        public String getWhereClauseType()
        {
            if (this._appendBeforeArgumentClause == null || this._appendBeforeArgumentClause.isEmpty()) {
                return this._type;
            }
            else {
                return this._appendBeforeArgumentClause + this._type;
            }
        }

        public String getType()
        {
            return this._type;
        }

        public int getPriority()
        {
            return this._priority;
        }

        public String getWhereClauseOperator()
        {
            return this._whereClauseOperator;
        }

        /**
         * Mirrors the SQL match in memory, e.g. with the ".exchange" suffix rule
         * "com.example.exchange" matches while "com.google" does not.
         */
        public boolean isOfAccountType(String type)
        {
            if (type == null) return false;

            if (this._equalityCheck.equals("equals")) {
                return this._type.equals(type);
            }
            else {
                return type.endsWith(this._type);
            }
        }
    }

    /**
     * Fills in the exact-match defaults, so most entries only need a type and a priority.
     */
    private static class SupportedAccountBuilder
    {
        private String _type;
        private int _priority;
        /**
         * Spaces on both sides keep the operator apart from the column name and from the next " OR
         * " when joined in buildWhereClause.
         */
        private String _whereClauseOperator = " = ? ";
        private String _equalityCheck = "equals";
        private String _appendBeforeArgumentClause = "";

        public SupportedAccount build()
        {
            return new SupportedAccount(this._type, this._priority, this._whereClauseOperator, this._appendBeforeArgumentClause, this._equalityCheck);
        }

        public SupportedAccountBuilder type(String type)
        {
            this._type = type;
            return this;
        }

        public SupportedAccountBuilder priority(int priority)
        {
            this._priority = priority;
            return this;
        }

        public SupportedAccountBuilder whereClauseOperator(String whereClauseOperator)
        {
            this._whereClauseOperator = whereClauseOperator;
            return this;
        }

        public SupportedAccountBuilder equalityCheck(String equalityCheck)
        {
            this._equalityCheck = equalityCheck;
            return this;
        }

        public SupportedAccountBuilder appendBeforeArgumentClause(String appendBeforeArgumentClause)
        {
            this._appendBeforeArgumentClause = appendBeforeArgumentClause;
            return this;
        }
    }

    /**
     * A LinkedHashMap keeps insertion order, which both where-clause builders rely on to keep
     * placeholders and arguments aligned; keys are the account type strings.
     */
    public static LinkedHashMap<String, SupportedAccount> ACCOUNTS = new LinkedHashMap<String, SupportedAccount>();
    static {
        // Entries are added roughly in falling priority, but several share a priority (three at
        // 60), so the map order is the insertion order and not a sort by priority.
        ACCOUNTS.put(SupportedAccounts.GOOGLE,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.GOOGLE)
                    .priority(100)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.EXCHANGE,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.EXCHANGE)
                    .priority(90)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.EXCHANGE_OFFICE,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.EXCHANGE_OFFICE)
                    .priority(80)
                    .build()
        );

        // The only pattern entry: it matches any account type ending in ".exchange", both in SQL
        // through LIKE with a leading "%" and in memory through endsWith.
        ACCOUNTS.put(SupportedAccounts.EXCHANGE_LIKE,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.EXCHANGE_LIKE)
                    .priority(70)
                    .whereClauseOperator(" LIKE ? ")
                    .appendBeforeArgumentClause("%")
                    .equalityCheck("endsWith")
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.AQUA_EWS,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.AQUA_EWS)
                    .priority(65)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.SAMSUNG_EMAIL,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.SAMSUNG_EMAIL)
                    .priority(60)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.XIAOMI,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.XIAOMI)
                    .priority(60)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.LGE_DEVICE,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.LGE_DEVICE)
                    .priority(60)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.VND_DEVICE,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.VND_DEVICE)
                    .priority(59)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.ASUS_DEVICE,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.ASUS_DEVICE)
                    .priority(58)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.LOCAL_DEVICE,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.LOCAL_DEVICE)
                    .priority(57)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.BLACKBERRY,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.BLACKBERRY)
                    .priority(56)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.BLACKBERRY_CARD_DAV,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.BLACKBERRY_CARD_DAV)
                    .priority(55)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.LOCAL_DEVICE_2,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.LOCAL_DEVICE_2)
                    .priority(54)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.YAHOO,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.YAHOO)
                    .priority(50)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.OSP,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.OSP)
                    .priority(49)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.SAMSUNG_CORE_APPS,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.SAMSUNG_CORE_APPS)
                    .priority(48)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.HUAWEI,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.HUAWEI)
                    .priority(47)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.SONY_ERICSSON,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.SONY_ERICSSON)
                    .priority(46)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.OPO_DEVICE,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.OPO_DEVICE)
                    .priority(45)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.VERIZON,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.VERIZON)
                    .priority(44)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.HTC,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.HTC)
                    .priority(43)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.ANDROID_CONTACTS_DEFAULT,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.ANDROID_CONTACTS_DEFAULT)
                    .priority(42)
                    .build()
        );

        ACCOUNTS.put(SupportedAccounts.NINE_FOLDERS,
                new SupportedAccountBuilder()
                    .type(SupportedAccounts.NINE_FOLDERS)
                    .priority(41)
                    .build()
        );
    }

    /**
     * Joins one "account_type <operator>" term per registered account with OR inside parentheses,
     * e.g. "( account_type = ?  OR account_type = ?  ... OR account_type LIKE ?  ... )".
     */
    public static String buildWhereClause()
    {
        StringBuilder builder = new StringBuilder();

        boolean first = true;
        // The surrounding parentheses keep the OR chain grouped when a caller ANDs this clause
        // with other conditions.
        builder.append("( ");

        for (SupportedAccounts.SupportedAccount acct : SupportedAccounts.ACCOUNTS.values()) {
            // The first term gets no leading " OR ", so the clause never starts with a dangling
            // operator.
            if (!first) {
                builder.append(" OR ");
            }
            else {
                first = false;
            }

            builder.append(ContactsContract.RawContacts.ACCOUNT_TYPE + acct.getWhereClauseOperator());
        }

        builder.append(" )");
        return builder.toString();
    }

    /**
     * Yields one argument per registered account in map order, e.g. "com.google" first and
     * "%.exchange" at the position of the LIKE term, matching buildWhereClause term by term.
     */
    public static String[] buildWhereArguments()
    {
        ArrayList<String> args = new ArrayList<String>();
        for (SupportedAccounts.SupportedAccount acct : SupportedAccounts.ACCOUNTS.values()) {
            args.add(acct.getWhereClauseType());
        }

        return args.toArray(new String[args.size()]);
    }

    /**
     * An exact key hit covers every exact-match entry; otherwise only the ".exchange" suffix rule
     * is tried, so it relies on EXCHANGE_LIKE staying in the map and a null type is rejected
     * before any lookup.
     */
    public static boolean isSupportedAccount(String accountType)
    {
        return accountType != null && (
                SupportedAccounts.ACCOUNTS.containsKey(accountType)
                        || SupportedAccounts.ACCOUNTS.get(SupportedAccounts.EXCHANGE_LIKE).isOfAccountType(accountType)
        );
    }
}
