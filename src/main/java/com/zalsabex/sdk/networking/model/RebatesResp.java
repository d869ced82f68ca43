/*
 * Parses the reply's "rebates" array into RebateOptionItem objects, each holding an id and a name,
 * after the common codes are read. When there is no array, the list stays null rather than empty.
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The names of rebate options.
 */
public class RebatesResp extends BaseResp {
    private List<RebateOptionItem> rebates;

    public static RebatesResp parse(String reply) {
        RebatesResp resp = new RebatesResp();
        JSONObject json = resp.parseCodes(reply);
        JSONArray array = json == null ? null : json.optJSONArray("rebates");
        if (array != null) {
            resp.rebates = new ArrayList<>();
            // Items keep the array's order. A missing field gives rebate id 0 and an empty name.
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                RebateOptionItem rebate = new RebateOptionItem();
                rebate.rebateId = item.optLong("rebate_id");
                rebate.name = item.optString("name");
                resp.rebates.add(rebate);
            }
        }
        return resp;
    }

    /**
     * Null when the reply has no rebate list.
     */
    public List<RebateOptionItem> getRebates() {
        return rebates;
    }
}
