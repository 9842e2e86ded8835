/*
 * Binds to the Play Store's in-app billing service and uses it to check support, list owned
 * purchases and item prices, start a purchase and consume one, reporting each outcome to a
 * listener as an IabResult. startSetup must run first: its ServiceConnection fills mService, and
 * every service call goes through service(), which turns a missing connection into a
 * RemoteException and so into a failing result. A purchase is split in two: launchPurchaseFlow
 * saves the request code and listener, and handleActivityResult, to which the activity must pass
 * its results, picks them up and clears the listener.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Play Store billing (API 3, in-app items), each purchase verified against the app's public key;
 * queries and consumes run on the main looper after the call returns.
 */
public class IabHelper
{
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
	
	private static final int API_VERSION = 3;
	/**
	 * Setup reports this same code for a failed bind and for a RemoteException during the support
	 * check, so its listener cannot tell the two apart.
	 */
	private static final int BILLING_UNAVAILABLE = 3;
	// IabHelper's own codes, below Play's.
	private static final int REMOTE_ERROR = -1001;
	private static final int VERIFICATION_FAILED = -1003;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	
	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper whatever thread builds the helper, so posted queries and consumes,
	 * and their listeners, run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ServiceConnection mServiceConn;
	private IInAppBillingService mService;
	private boolean mSetupDone;
	/**
	 * Set by every launchPurchaseFlow, even one that fails, and never cleared; getDBKey and the
	 * verification-failure message read it.
	 */
	private String mPurchasingSku;
	/**
	 * Only one purchase is tracked at a time: a second successful launchPurchaseFlow before the
	 * first result replaces this code and the listener, and the first listener is then never
	 * called.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;
	
	public IabHelper(Context context, String base64PublicKey)
	{
		// The application context outlives any activity, so the bind in startSetup and the unbind
		// in dispose use the same context.
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}
	
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				mService = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					// Response 0 means supported; any other code becomes a failing result and
					// leaves mSetupDone false, as does a RemoteException.
					result = new IabResult(service().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP), "Billing support");
				} catch (RemoteException e) {
					result = new IabResult(BILLING_UNAVAILABLE, e.toString());
				}
				mSetupDone = result.isSuccess();
				listener.onIabSetupFinished(result);
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Until onServiceConnected runs again, every call fails through service(); a
				// reconnect also reruns the support check and calls the setup listener again.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// False means the bind did not take; the connection is dropped so dispose will not unbind
		// it, and the listener hears of the failure before startSetup returns.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "No billing service."));
		}
	}
	
	public boolean IsSetupDone()
	{
		return mSetupDone;
	}
	
	public String getDBKey()
	{
		return mPurchasingSku;
	}
	
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				Inventory inventory = new Inventory();
				IabResult result;
				try {
					// Prices are asked for only when the owned list succeeded; the listener gets
					// the inventory even on failure, holding whatever was added before the error.
					result = queryPurchases(inventory);
					if (result.isSuccess() && querySkuDetails)
						result = querySkuDetails(inventory, moreSkus);
				} catch (RemoteException | JSONException e) {
					result = new IabResult(REMOTE_ERROR, e.toString());
				}
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}
	
	private IabResult queryPurchases(Inventory inventory) throws RemoteException
	{
		Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		if (response != 0)
			return new IabResult(response, "Error refreshing inventory.");
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are read in step, signature i for purchase i; a purchase whose signature
		// fails is dropped without failing the query.
		for (int i = 0; i < data.size(); i++)
		{
			Purchase purchase = verified(data.get(i), signatures.get(i));
			if (purchase != null)
				inventory.addPurchase(purchase);
		}
		return new IabResult(0, "Inventory refresh successful.");
	}
	
	private IabResult querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException
	{
		// Owned SKUs come first, then the extra ones in order, without duplicates: owned [gem]
		// plus [sword, gem] asks for [gem, sword].
		ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus());
		if (moreSkus != null)
			for (String sku : moreSkus)
				if (!skus.contains(sku))
					skus.add(sku);
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != 0)
			return new IabResult(response, "Error querying SKU details.");
		// Only the entries the service returns are added; a requested SKU it leaves out gets no
		// SkuDetails.
		for (String json : details.getStringArrayList("DETAILS_LIST"))
			inventory.addSkuDetails(new SkuDetails(json));
		return new IabResult(0, "Inventory refresh successful.");
	}
	
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		mPurchasingSku = sku;
		IabResult failure;
		try {
			Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buy.getInt(RESPONSE_CODE);
			if (response == 0)
			{
				// Stored only once the buy intent is in hand, so a launch that fails leaves an
				// earlier pending listener in place.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				// The purchase screen's answer comes back later through the activity's
				// onActivityResult, which must hand it to handleActivityResult.
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item " + sku);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			failure = new IabResult(REMOTE_ERROR, e.toString());
		}
		// Failures are reported synchronously, before launchPurchaseFlow returns.
		listener.onIabPurchaseFinished(failure, null);
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// False tells the caller to handle the result itself; because the listener is cleared
		// before it is called, each launched purchase is reported at most once.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		
		IabResult result;
		Purchase purchase = null;
		// A null Intent counts as REMOTE_ERROR unless the result is a cancel; an Intent with no
		// RESPONSE_CODE extra reads as 0 and goes on to verification.
		int response = data == null ? REMOTE_ERROR : data.getIntExtra(RESPONSE_CODE, 0);
		if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(1, "User canceled.");
		else if (response != 0)
			result = new IabResult(response, "Problem purchasing item.");
		else
		{
			// Missing data or signature extras make verified throw inside its try and return null,
			// so the result is VERIFICATION_FAILED.
			purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			result = purchase != null ? new IabResult(0, "Success.")
					: new IabResult(VERIFICATION_FAILED, "Signature verification failed for sku " + mPurchasingSku);
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}
	
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				IabResult result;
				try {
					// A purchase whose JSON had no purchaseToken sends an empty token, since
					// Purchase reads it with optString.
					result = new IabResult(service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken()), "Consume " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(REMOTE_ERROR, e.toString());
				}
				// The listener may be null here, unlike in the other asynchronous calls.
				if (listener != null)
					listener.onConsumeFinished(purchase, result);
			}
		});
	}
	
	public void dispose()
	{
		mSetupDone = false;
		// Unbinds only a bind that succeeded; because the connection is nulled, a second dispose
		// unbinds nothing.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
	}
	
	private IInAppBillingService service() throws RemoteException
	{
		if (mService == null)
			throw new RemoteException("Billing service not connected.");
		return mService;
	}
	
	/** The purchase when signature is data's SHA1withRSA signature under the app's key, else null. */
	private Purchase verified(String data, String signature)
	{
		try {
			// The key is decoded and parsed on every call and must be a Base64 X.509 public-key
			// encoding, as PublicKey.getEncoded produces.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			verifier.update(data.getBytes("UTF-8"));
			// The data is checked as UTF-8 bytes, so the signer must have signed exactly this
			// string; a Purchase is built only after a match, and a JSON error there also ends in
			// null.
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(data, signature) : null;
		} catch (Exception e) {
			// A missing or malformed key, data or signature verifies nothing.
			return null;
		}
	}
}
