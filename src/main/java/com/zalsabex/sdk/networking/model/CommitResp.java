/*
 * Parses a commit reply into fields that callers read through the getters. The common codes come
 * first, through parseCodes. The extra fields are read only when parseCodes yields a JSON object;
 * otherwise they keep 0 or null.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

/**
 * The SDK server's answer to a committed purchase: what the game delivers for it.
 */
public class CommitResp extends BaseResp {
    private int appPointAmount;
    private String currentCommitTxnId;
    private String itemName;
    private long rebateCardId;
    private int remainingDays;
    private String message;

    public static CommitResp parse(String reply) {
        CommitResp resp = new CommitResp();
        JSONObject json = resp.parseCodes(reply);
        if (json != null) {
            resp.appPointAmount = json.optInt("app_point_amount");
            // A missing key gives "" for text and 0 for numbers, so an absent txn_id produces an
            // empty id rather than null.
            resp.currentCommitTxnId = json.optString("txn_id");
            resp.itemName = json.optString("item_name");
            resp.rebateCardId = json.optLong("rebate_card_id");
            resp.remainingDays = json.optInt("remaining_days");
            // The message comes from "message", falling back to "error" when "message" is absent;
            // when both are absent it is empty.
            resp.message = json.optString("message", json.optString("error"));
        }
        return resp;
    }

    /**
     * Delegates to the inherited isFailure, so the two methods always give the same answer.
     */
    public boolean isError() {
        return isFailure();
    }

    public String getMessage() {
        return message;
    }

    public int getAppPointAmount() {
        return appPointAmount;
    }

    public String getCurrentCommitTxnId() {
        return currentCommitTxnId;
    }

    public String getItemName() {
        return itemName;
    }

    public long getRebateCardId() {
        return rebateCardId;
    }

    public int getRemainingDays() {
        return remainingDays;
    }
}
