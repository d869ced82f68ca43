package com.zalsabex.sdk.networking.model;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.cache.PayCachePreference;
import com.ixtefen.pay.android.data.UserTransactionInfo;

import java.util.HashMap;
import java.util.Map;

public class CommitReq extends BaseReq {
    /**
     * Without a session, both access_token and open_id are left out. With a session but no token,
     * only access_token is dropped. Region and currency come from the cached transaction info for
     * the given account id.
     */
    public static Map<String, String> toParams(Purchase purchase, int appServerId, int appRoleId, String accountId) {
        Map<String, String> data = new HashMap<>();
        GGLoginSession session = GGLoginSession.getCurrentSession();
        if (session != null) {
            if (session.getTokenValue() != null) {
                data.put("access_token", session.getTokenValue().getAuthToken());
            }
            data.put("open_id", session.getOpenId());
        }
        data.put("client_type", String.valueOf(2));
        data.put("app_server_id", String.valueOf(appServerId));
        data.put("app_role_id", String.valueOf(appRoleId));
        data.put("purchase_data", purchase.c());
        data.put("quantity", String.valueOf(purchase.f()));
        data.put("data_signature", purchase.g());
        data.put("flag", "1");
        UserTransactionInfo transactionInfo = PayCachePreference.getInstance().getTransactionInfo(accountId);
        data.put("user_region", transactionInfo.region);
        data.put("display_local_currency", transactionInfo.currency);
        return data;
    }
}
