/*
 * Runs email sign-in by starting an email auth activity with the request in the intent, then
 * turning the intent it returns into an AuthClient result. startAuth has to run first, because
 * onActivityResult matches the request code and checks auth ids against the client's pending
 * request. A non-null result goes to the client's listener, and a null one falls back to
 * client.tryHandler().
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.helper.BBLogger;
import com.ixtefen.pay.android.GGErrorCode;

public class EmailAuthRequestHandler extends AuthRequestHandler {
	protected EmailAuthRequestHandler(AuthClient client) {
		super(client);
	}
	
	private void onResult(AuthClient.Result result) {
		if (result != null) {
			BBLogger.d(result.toString());
			client.notifyListener(result);
		}
		else
			client.tryHandler();
	}
	
	@Override
	boolean onActivityResult(int requestCode, int resultCode, Intent data, AuthClient.AuthClientRequest request) {
		AuthClient.Result result;
		// Returning false means this handler did not take the result; true means it did, even when
		// it reports an error.
		if (requestCode != request.getRequestCode()) {
			return false;
		}
		AuthClient.AuthClientRequest pendingRequest = client.getPendingRequest();
		// On a mismatch, REQUEST_ID_MISMATCH is reported against the pending request, not the one
		// passed in.
		if (!pendingRequest.getAuthId().equals(request.getAuthId())) {
			result = AuthClient.Result.createErrorResult(pendingRequest, GGErrorCode.REQUEST_ID_MISMATCH.getCode());
			onResult(result);
			return true;
		}
		
		// Error results travel in the intent under RESULT_CANCELED; without one it is a cancel.
		if (resultCode == Activity.RESULT_CANCELED) {
            result = data != null && data.hasExtra(EmailAuthActivity.RESULT_INTENT_KEY) ? (AuthClient.Result) data.getSerializableExtra(EmailAuthActivity.RESULT_INTENT_KEY)
                    : AuthClient.Result.createErrorResult(pendingRequest, GGErrorCode.USER_CANCELLED.getCode());
        } else if (resultCode == Activity.RESULT_OK) {
            result = (AuthClient.Result) data.getSerializableExtra(EmailAuthActivity.RESULT_INTENT_KEY);
            // Before delivery, the returned token gets a provider looked up from its main
            // platform.
            AuthToken token = result.token;
			token.setTokenProvider(getTokenProviderFromPlatform(token.getMainPlatform()));
        } else {
            result = AuthClient.Result.createErrorResult(pendingRequest, GGErrorCode.UNKNOWN_ERROR.getCode());
        }
		onResult(result);
		return true;
	}
	
	@Override
	boolean startAuth(AuthClient.AuthClientRequest request) {
		if (request == null) return false;
		BBLogger.d("start email auth");
		Intent intent = new Intent();
		intent.setClass(client.getActivityLauncher().getContext(), EmailAuthActivity.class);
		intent.putExtra(EmailAuthActivity.REQUEST_INFO_INTENT_KEY, request);
		client.getActivityLauncher().startActivityForResult(intent, request.getRequestCode());
		// Once the activity is launched, the inherited state is set to email provider and
		// non-native.
		this.defaultProvider = TokenProvider.EMAIL;
		this.isNative = false;
		return true;
	}
}
