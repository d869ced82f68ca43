/*
 * Turns a server reply into a list of payment channels, each with its denominations. parse and
 * parseV1 both delegate to one private parse. That method reads the common codes first, then turns
 * each element of "channels" into a PaymentChannel and each of its "items" into a Denomination.
 * Only parseV1 filters items by rebate id, and a channel is kept even when all of its items are
 * filtered out.
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.data.GGPayment.Denomination;
import com.ixtefen.pay.android.data.GGPayment.PaymentChannel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The payment channels and their denominations.
 */
public class ChannelsResp extends BaseResp {
    private List<PaymentChannel> channels;

    public static ChannelsResp parse(String reply) {
        return parse(reply, null, false);
    }

    /**
     * The V1 reply, whose items are kept by the rebate id: null or 0 keeps those without a
     * rebate, -1 those with any, another id those with that one.
     */
    public static ChannelsResp parseV1(String reply, Long rebateId) {
        return parse(reply, rebateId, true);
    }

    private static ChannelsResp parse(String reply, Long rebateId, boolean byRebate) {
        ChannelsResp resp = new ChannelsResp();
        // When parseCodes returns no JSON object, or the object has no "channels" array, channels
        // stays null.
        JSONObject json = resp.parseCodes(reply);
        JSONArray array = json == null ? null : json.optJSONArray("channels");
        if (array == null) {
            return resp;
        }
        resp.channels = new ArrayList<>();
        // A null rebate id is treated as 0, so parseV1(reply, null) keeps the same items as
        // parseV1(reply, 0L).
        long wanted = rebateId == null ? 0 : rebateId;
        for (int i = 0; i < array.length(); i++) {
            JSONObject channelJson = array.optJSONObject(i);
            PaymentChannel channel = new PaymentChannel();
            // Missing fields become "" for text, 0 for numbers and false for booleans, so an item
            // with no rebate_id counts as having no rebate.
            channel.channelId = channelJson.optString("channel_id");
            channel.name = channelJson.optString("name");
            JSONArray items = channelJson.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject itemJson = items.optJSONObject(j);
                Denomination item = new Denomination(itemJson.optString("product_id"), itemJson.optString("name"),
                        itemJson.optString("price_code"), itemJson.optLong("rebate_id"));
                item.appPointAmount = itemJson.optInt("app_point_amount");
                item.subscription = itemJson.optBoolean("is_subscription");
                // Worked cases: with wanted 0, items with rebate id 0 are kept; with wanted -1,
                // any non-zero id such as 7 or 9 is kept; with wanted 7, only id 7 is kept. When
                // byRebate is false (plain parse), every item is kept.
                boolean keep = !byRebate || (wanted == -1 ? item.getRebateId() != 0 : item.getRebateId() == wanted);
                if (keep) {
                    channel.getItems().add(item);
                }
            }
            // The channel is added even with no items, so the list has one entry for each element
            // of the array.
            resp.channels.add(channel);
        }
        return resp;
    }

    /**
     * Null when the reply has no channel list.
     */
    public List<PaymentChannel> getChannels() {
        return channels;
    }

    public void setChannels(List<PaymentChannel> channels) {
        this.channels = channels;
    }
}
