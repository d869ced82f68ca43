/*
 * Splits payment channel lists by rebate. Both public methods run the same filter, which copies
 * each channel's id and name into a new channel and keeps only the denominations of the wanted
 * kind. The input channels and their lists are never changed, but the kept denominations are the
 * same objects.
 */
package com.ixtefen.pay.android.helper;

import com.ixtefen.pay.android.data.GGPayment.Denomination;
import com.ixtefen.pay.android.data.GGPayment.PaymentChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the channels that the SDK server sends for the kind of purchase.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * For a normal purchase: the items without a rebate; channels left empty are dropped.
     */
    public static List<PaymentChannel> filterNormalPaymentChannelList(List<PaymentChannel> channels) {
        return filter(channels, false);
    }

    /**
     * For a rebate purchase: the items with a rebate; channels left empty are dropped.
     */
    public static List<PaymentChannel> filterChannels(List<PaymentChannel> channels) {
        return filter(channels, true);
    }

    private static List<PaymentChannel> filter(List<PaymentChannel> channels, boolean rebate) {
        List<PaymentChannel> filtered = new ArrayList<>();
        // A null input gives an empty list, never null.
        if (channels == null) {
            return filtered;
        }
        for (PaymentChannel channel : channels) {
            PaymentChannel kept = new PaymentChannel();
            kept.channelId = channel.channelId;
            kept.name = channel.name;
            for (Denomination item : channel.getItems()) {
                // Rebate id 0 means no rebate, so an item with id 5 is kept only when rebate is
                // true, and an item with 0 only when it is false.
                if ((item.getRebateId() != 0) == rebate) {
                    kept.getItems().add(item);
                }
            }
            if (!kept.getItems().isEmpty()) {
                filtered.add(kept);
            }
        }
        return filtered;
    }
}
