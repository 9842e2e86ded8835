/*
 * Connects in-app billing to the Unity side, reporting each outcome as a JSON string with a
 * numeric "status" through UnityPlayerActivity.SendUnityMessage. The constructor builds the
 * IabHelper and starts setup with this object as listener. A purchase started by purchaseItem
 * comes back through onActivityResult, which must be forwarded to handleActivityResult so that
 * onIabPurchaseFinished fires. mInventory is the shared state: the inventory-query callback and
 * successful purchases fill it, while consume, retry and the owned-item listing read it. Destroy
 * disposes and clears the helper, so it belongs last.
 */
package com.zalvenia.swordmaster;

import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseEvent implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener
{
	/**
	 * Null until an inventory query succeeds or a purchase succeeds; each method that reads it
	 * first checks for null.
	 */
	Inventory mInventory;
	
	private final UnityPlayerActivity mActivity;
	
	IabHelper mbillingHelper;
	
	public PurchaseEvent(UnityPlayerActivity activity, String base64PublicKey)
	{
		mActivity = activity;
		mbillingHelper = new IabHelper(mActivity, base64PublicKey);
		mbillingHelper.startSetup(this);
	}
	
	/**
	 * Reports the helper's setup-done flag, not whether setup succeeded.
	 */
	public boolean IsBillingSupport()
	{
		return mbillingHelper.IsSetupDone();
	}
	
	public void onIabSetupFinished(IabResult result) {
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            Log.i("Unity", "Problem setting up In-app Billing: " + result);
            dealWithIabSetupFailure();
            return;
        }
        // IAB is fully set up.
        Log.i("Unity","In-app Billing set up" + result);
        dealWithIabSetupSuccess();
        
	}
	
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        Log.i("Unity","Query inventory finished.");
        if (result.isFailure()) {
            Log.i("Unity","Failed to query inventory: " + result);
            return;
        }
        
        // Replaces any earlier inventory, dropping purchases added locally since the last query.
        mInventory = inventory;

        List<SkuDetails> skuList= mInventory.getAllSkuDetails();
        for(SkuDetails skuDetail: skuList)
        {
			// Sends one message per SKU, e.g. sku "gem_100" priced "$0.99" gives
			// {"status":205,"key":"gem_100","price":"$0.99"}.
			String strPrice = String.format("{\"status\":%d,\"key\":\"%s\",\"price\":\"%s\"}", 
					205,
					skuDetail.getSku(), skuDetail.getPrice());
			UnityPlayerActivity.SendUnityMessage(strPrice);

        } 
    }
	
	public void consumePurchaseItem(String strKey)
	{
		// 상품 정보가 없다면 소모 할 것도 없음.
		if(mInventory == null)
			return;
		
		// Only a purchase still held in the local inventory is consumed; an unknown key does
		// nothing.
		Purchase premiumPurchase = mInventory.getPurchase(strKey);
        if (premiumPurchase != null) {
        	// Passes no listener, so the consume outcome is not reported. The local entry is
        	// erased right away, so a later retryNonCommitPurchaseItem for this key returns false.
        	mbillingHelper.consumeAsync(premiumPurchase, null);
        	// Inventory에서 삭제.
        	mInventory.erasePurchase(strKey);
        }
	}
	
	// 미처리 구입상품 가져오기
	public void getNonCommitPurchaseItem(ArrayList<String> strList)
	{
		// 상품 정보 가져오기
		mbillingHelper.queryInventoryAsync(true, strList, this);
		// The listing reads mInventory as last stored by onQueryInventoryFinished; while no query
		// has finished it is null and nothing is sent.
		if(mInventory == null)
			return;
		
		List<String> strSkuList =  mInventory.getAllOwnedSkus();
		JSONObject messageObject;
		
		try {
			messageObject = new JSONObject();
			
			messageObject.put("status", 200);
			JSONArray jsonSkuList = new JSONArray();
			for(String strSku : strSkuList)
			{
				Purchase purchase = mInventory.getPurchase(strSku);
				if(purchase != null)
				{
					JSONObject jsonGroceryObject = new JSONObject();
					jsonGroceryObject.put("sku", strSku);
					// Original JSON is parsed back into an object so it nests in the message
					// instead of appearing as an escaped string.
					jsonGroceryObject.put("data", new JSONObject(purchase.getOriginalJson()));
					jsonGroceryObject.put("sign", purchase.getSignature());
					jsonSkuList.put(jsonGroceryObject);
				}
			}
			messageObject.put("sku_list", jsonSkuList);
			
			UnityPlayerActivity.SendUnityMessage(messageObject.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	void SendPurchaseMessage(Purchase purchase)
	{
		JSONObject messageObject;
		
		try {
			messageObject = new JSONObject();
			
			// Same shape as the owned-item listing but with status 210 and a single entry.
			messageObject.put("status", 210);

			JSONArray jsonSkuList = new JSONArray();
			JSONObject jsonGroceryObject = new JSONObject();
			jsonGroceryObject.put("sku", purchase.getSku());

			jsonGroceryObject.put("data", new JSONObject(purchase.getOriginalJson()));
			jsonGroceryObject.put("sign", purchase.getSignature());
			jsonSkuList.put(jsonGroceryObject);
			
			messageObject.put("sku_list", jsonSkuList);
			
			UnityPlayerActivity.SendUnityMessage(messageObject.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Reached when the purchase's original JSON cannot be parsed, so Unity still gets a
			// status 203 reply with the helper's DB key.
			String strJson = String.format("{\"status\":%d,\"db\":\"%s\",\"msg\":\"%s\"}", 
					203 ,mbillingHelper.getDBKey(), "SendPurchaseMessage Error");
			UnityPlayerActivity.SendUnityMessage(strJson);
		}
	}
	
	public boolean ResetProductList()
	{
		if(mInventory != null)
		{
			mInventory.ResetSkuDetails();
		}
		// Always returns true, with or without an inventory.
		return true;
	}
	
	public boolean retryNonCommitPurchaseItem(String strSku)
	{
		if(mInventory == null)
			return false;
		
		Purchase purchase = mInventory.getPurchase(strSku);
		if(purchase == null)
		{
			return false;
		}
		else
		{
			// Re-sends the stored purchase in the same form as a fresh success.
			SendPurchaseMessage(purchase);
		}
		
		return true;
	}
	
	// key 기반 instance에 해당하는 구입 모듈 인증을 묻는 주체로 구글 플레이 사용
	public void purchaseItem(int requestCode, String strSkuCode)
	{
		mbillingHelper.launchPurchaseFlow(mActivity, strSkuCode, requestCode, this);
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns whether the helper recognised and handled this result.
		return mbillingHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // A null purchase counts as failure even when the result reports success.
        if (result.isFailure() || purchase == null) {
        	dealWithPurchaseFailed(result);
        	return;
        }
	    
        dealWithPurchaseSuccess(result, purchase);
	}
	
	protected void dealWithIabSetupFailure()
	{
		return;
	}
	
	protected void dealWithIabSetupSuccess()
	{
		return;
	}
	
	protected void dealWithPurchaseFailed(IabResult result)
	{
		Log.i("Unity","Error purchasing: " + result);
		// Response code 1 is sent as status 202; any other code as 203. Both carry the DB key and
		// the result message.
		if(result.getResponse() == 1)
		{
			String strJson = String.format("{\"status\":%d,\"db\":\"%s\",\"msg\":\"%s\"}", 
					202, mbillingHelper.getDBKey(), result.getMessage());
			UnityPlayerActivity.SendUnityMessage(strJson);
		}
		else
		{
			String strJson = String.format("{\"status\":%d,\"db\":\"%s\",\"msg\":\"%s\"}", 
					203, mbillingHelper.getDBKey(), result.getMessage());
			UnityPlayerActivity.SendUnityMessage(strJson);
		}
		
        return;
	}
	
	protected void dealWithPurchaseSuccess(IabResult result, Purchase purchase)
	{
        // 구매 성공. 
		Log.i("Unity","Item purchased: " + result);
        
        // Creates an inventory when no query has stored one, so this purchase can still be retried
        // or consumed.
        if(mInventory == null)
			mInventory = new Inventory();
        
        mInventory.addPurchase(purchase);
        
        // Unity에게 보낼 정보
		SendPurchaseMessage(purchase);
		
		try
		{
			// Tracking errors are swallowed so they never affect the purchase already reported to
			// Unity.
			Tapjoy.trackPurchase(purchase.getSku(), null, null, null);
		}
		catch(Exception e)
		{
			
		}
	}
	
	public void Destroy()
	{
		if(mbillingHelper != null)
		{
			mbillingHelper.dispose();
		}
	
		// Cleared even when already null; later calls that use the helper will find null.
		mbillingHelper = null;
	}
}
