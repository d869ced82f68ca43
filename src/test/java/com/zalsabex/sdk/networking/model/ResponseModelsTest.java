/*
 * Feeds raw reply text and JSON objects to the response models and checks the codes they derive.
 * ExchangeTokenResp.parse turns a reply into fields or into one error code. BaseResp maps the
 * result field and error names to codes.
 */
package com.zalsabex.sdk.networking.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsabex.sdk.networking.ResultCode;
import com.ixtefen.pay.android.GGErrorCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseModelsTest {
    @Test
    public void exchangeTokenReplyIsMapped() {
        // A reply without an error field maps to SUCCESS and fills open_id, access_token,
        // expiry_time and platform.
        ExchangeTokenResp ok = ExchangeTokenResp.parse(
                "{\"open_id\":\"o1\",\"access_token\":\"t1\",\"expiry_time\":99,\"platform\":13}");
        assertEquals(GGErrorCode.SUCCESS.getCode(), ok.getErrorCode());
        assertEquals("o1", ok.getOpenId());
        assertEquals("t1", ok.getAccessToken());
        assertEquals(99, ok.getExpireTime());
        assertEquals(13, ok.getPlatform());
    }

    @Test
    public void exchangeTokenErrorsMapToTheirCodes() {
        // Empty text and non-JSON text both give the parse-failure code rather than an exception.
        assertEquals(GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode(), ExchangeTokenResp.parse("").getErrorCode());
        assertEquals(GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode(), ExchangeTokenResp.parse("<html>").getErrorCode());
        assertEquals(GGErrorCode.ERROR_USER_BANNED.getCode(), ExchangeTokenResp.parse("{\"error\":\"error_user_ban\"}").getErrorCode());
        assertEquals(GGErrorCode.ACCESS_TOKEN_INVALID_GRANT.getCode(), ExchangeTokenResp.parse("{\"error\":\"invalid_grant\"}").getErrorCode());
        // Only the exact name invalid_grant maps to ACCESS_TOKEN_INVALID_GRANT, and a longer name
        // falls to the generic exchange failure. On an error reply the open id stays empty even
        // when the reply carries one.
        ExchangeTokenResp other = ExchangeTokenResp.parse("{\"error\":\"invalid_grant_x\",\"open_id\":\"o\"}");
        assertEquals(GGErrorCode.ACCESS_TOKEN_EXCHANGE_FAILED.getCode(), other.getErrorCode());
        assertEquals("", other.getOpenId());
    }

    @Test
    public void baseReplyResultAndErrorNamesMapAsCommented() throws Exception {
        BaseResp resp = new BaseResp();
        // A missing result field yields ERR_PARSE, while a present one, such as 7, is returned as
        // it is.
        assertEquals(ResultCode.ERR_PARSE.getCode(), resp.parseResultCode(new JSONObject("{}")));
        assertEquals(7, resp.parseResultCode(new JSONObject("{\"result\":7}")));
        // A fresh BaseResp is not a failure, but the anonymous subclass stores ERR_PARSE in
        // resultCode and then reports failure, so isFailure follows resultCode.
        assertFalse(resp.isFailure());
        assertTrue(new BaseResp() {
            { resultCode = parseResultCode(new JSONObject("{}")); }
        }.isFailure());

        // null and unknown names count as success. When several names share one string,
        // error_params wins over error_token, and the bare word error maps to UNKNOWN_ERROR.
        assertEquals(GGErrorCode.SUCCESS.getCode(), resp.parseErrorCode(null));
        assertEquals(GGErrorCode.SUCCESS.getCode(), resp.parseErrorCode("fine"));
        assertEquals(GGErrorCode.ERROR_IN_PARAMS.getCode(), resp.parseErrorCode("error_params error_token"));
        assertEquals(GGErrorCode.GOP_ERROR_SCOPE.getCode(), resp.parseErrorCode("error_scope"));
        assertEquals(GGErrorCode.GOP_ERROR_SERVER.getCode(), resp.parseErrorCode("server_error"));
        assertEquals(GGErrorCode.GOP_ERROR_TOKEN.getCode(), resp.parseErrorCode("error_token"));
        assertEquals(GGErrorCode.UNKNOWN_ERROR.getCode(), resp.parseErrorCode("error"));
    }
}
