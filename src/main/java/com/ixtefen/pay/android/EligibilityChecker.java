/*
 * Bolts continuation that runs NewGoogleIabPayRequestHandler.checkEligibility on the eligibility
 * task, which throws when payment is not allowed, and otherwise passes on its stored SkuDetails.
 */
package com.ixtefen.pay.android;

import bolts.Continuation;
import bolts.Task;

import com.android.billingclient.api.SkuDetails;

final class EligibilityChecker implements Continuation {

	private final SkuDetails skuDetails;

	EligibilityChecker(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	@Override
	public Object then(Task task) {
		NewGoogleIabPayRequestHandler.checkEligibility(skuDetails, task);
		return skuDetails;
	}

}
