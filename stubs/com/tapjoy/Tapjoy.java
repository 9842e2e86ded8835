/*
 * Stand-in for the Tapjoy ad network's SDK, which is not rebuilt here: it logs each purchase it is
 * told of.
 */
package com.tapjoy;

import android.util.Log;

public class Tapjoy {
	public static void trackPurchase(String sku, String purchaseData, String signature, String campaignId) {
		Log.i("Tapjoy", "trackPurchase " + sku);
	}
}
