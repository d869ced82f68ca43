/*
 * Plain holder with two public, mutable strings and no checks.
 */
package com.ixtefen.pay.android.data;

/**
 * The region and currency of a user's transaction, as sent with its commit.
 */
public class UserTransactionInfo {
    public String region;
    public String currency;
}
