package com.ixtefen.pay.android;

import c.g_2;
import c.i;

import com.android.billingclient.api.SkuDetails;

/**
 * Returns the given SkuDetails once checkEligibility accepts the task's result; otherwise it
 * throws.
 */
final class EligibilityChecker implements g_2 {

	private final SkuDetails skuDetails;

	EligibilityChecker(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	@Override
	public Object then(i task) {
		final SkuDetails skuDetails = this.skuDetails;
		NewGoogleIabPayRequestHandler.checkEligibility(skuDetails, task);
		return skuDetails;
	}

}
