package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's AccountIdentifiers (not served): a() the obfuscated account
 * id, b() the obfuscated profile id.
 */
public class AccountIdentifiers {
    private final String accountId;
    private final String profileId;

    AccountIdentifiers(String accountId, String profileId) {
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public String a() {
        return accountId;
    }

    public String b() {
        return profileId;
    }
}
