/*
 * Holds one SkuDetails and one Purchase per SKU, filled by IabHelper's inventory query; each map
 * keeps the order entries were first added, and a later entry for the same SKU replaces the
 * earlier one.
 */
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the item listings known to the game, by SKU.
 */
public class Inventory
{
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();
	
	/**
	 * The list getters return copies, so changing a list leaves the inventory as it was.
	 */
	public List<SkuDetails> getAllSkuDetails() { return new ArrayList<SkuDetails>(mSkuMap.values()); }
	public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public void addPurchase(Purchase purchase) { mPurchaseMap.put(purchase.getSku(), purchase); }
	public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }
	void addSkuDetails(SkuDetails details) { mSkuMap.put(details.getSku(), details); }
	
	public void ResetSkuDetails()
	{
		mSkuMap.clear();
	}
}
