/*
 * Shared constants naming the app's sync account type and its two auth token types, each with a
 * readable label.
 */
package com.cybevex.NewsJet;

public class AccountGeneral {
    /**
     * Account type id
     */
    public static final String ACCOUNT_TYPE = "com.cybevex.NewsJet.sync";

    /**
     * Auth token types
     */
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
    public static final String AUTHTOKEN_TYPE_READ_ONLY = "Read only";
    /**
     * The labels pair with the token types above by name only.
     */
    public static final String AUTHTOKEN_TYPE_READ_ONLY_LABEL = "Read only access to account";
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to account";
}
