/*
 * Parses a purchase's JSON, keeping the raw text and signature with the SKU and token read from
 * it; a missing productId or purchaseToken becomes an empty string, while text that is not JSON
 * makes the constructor throw.
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play Billing reports it: its JSON and the signature over it.
 */
public class Purchase
{
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;
	
	public Purchase(String originalJson, String signature) throws JSONException
	{
		JSONObject json = new JSONObject(originalJson);
		mOriginalJson = originalJson;
		mSignature = signature;
		mSku = json.optString("productId");
		mToken = json.optString("purchaseToken");
	}
	
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
