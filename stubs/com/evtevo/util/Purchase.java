/*
 * Stand-in for the in-app billing helper's purchase record (the billing service is not rebuilt
 * here). The stand-in helper never makes one; only a purchase flow that succeeds would.
 */
package com.evtevo.util;

public class Purchase {
	String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}

	public String toString() {
		return "PurchaseInfo: sku " + mSku;
	}
}
