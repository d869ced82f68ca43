/*
 * Pairs a rebate id with its name in two public, mutable fields.
 */
package com.ixtefen.pay.android.ndk;

/**
 * A rebate option: its id and display name.
 */
public class RebateOptionItem {
    public long rebateId;
    public String name;
}
