/*
 * Reads the SKU and price from a listing's JSON; a missing field becomes an empty string, and text
 * that is not JSON throws.
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's listing as Play Billing reports it.
 */
public class SkuDetails
{
	private final String mSku;
	private final String mPrice;
	
	public SkuDetails(String json) throws JSONException
	{
		JSONObject object = new JSONObject(json);
		mSku = object.optString("productId");
		mPrice = object.optString("price");
	}
	
	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
}
