/*
 * Stand-in for the in-app billing helper's inventory (the billing service is not rebuilt here).
 * The stand-in helper hands out an empty one: the player owns nothing.
 */
package com.evtevo.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
