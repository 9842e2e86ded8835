package com.zalvenia.swordmaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingStandIn;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseEventTest {
	/**
	 * Replacing "gem" with "axe" changes both productId and token, so a signature over this text
	 * no longer matches the result.
	 */
	private static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"token-gem\"}";
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private final Map<String, String> catalogue = Map.of("gem", "$0.99", "sword", "$4.99");
	/**
	 * Tokens PaidBilling was asked to consume, in order.
	 */
	private final List<String> consumed = new ArrayList<>();
	private final ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class);
	private UnityPlayerActivity activity;
	private KeyPair keys;
	private String gemSignature;

	/** The Play service for a player who has paid for a gem, set up here among the tests alone. */
	private class PaidBilling extends InAppBillingStandIn {
		PaidBilling() { super(activity, catalogue); }

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
			// The axe data carries the gem's signature, so only the gem should pass IabHelper's
			// check and be owned.
			owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(GEM, GEM.replace("gem", "axe"))));
			owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of(gemSignature, gemSignature)));
			return owned;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			consumed.add(purchaseToken);
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The private key signs purchases; start gives the public key to InitPurchaseEvent.
		gemSignature = sign(GEM);
		// setup takes the activity through create, start and resume, so it shows the UnityPlayer
		// before each test.
		activity = controller.setup().get();
	}

	@Test
	public void activityShowsUnityPlayerAndMessagesReachIt() throws Exception {
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
		UnityPlayerActivity.SendUnityMessage("{\"status\":1}");
		assertEquals(1, messages().get(0).getInt("status"));
	}

	@Test
	public void setupSucceedsOnlyWithTheBillingService() {
		// With no service registered for the billing intent, setup is expected to report no
		// support; declareActionUnbindable then makes bindService itself return false, covering
		// IabHelper's failed-bind path.
		assertFalse(start(null).IsBillingSupport());
		assertTrue(start(new InAppBillingStandIn(activity, catalogue)).IsBillingSupport());
		shadowOf(activity.getApplication()).declareActionUnbindable(BIND);
		assertFalse(start(null).IsBillingSupport());
	}

	@Test
	public void nonCommitItemsGivePricesThenVerifiedPurchases() throws Exception {
		PurchaseEvent event = start(new PaidBilling());
		// Expected: a price message for the owned gem and one for sword, in that order; unknown is
		// not sold and gets none.
		event.getNonCommitPurchaseItem(new ArrayList<>(List.of("sword", "unknown")));
		// Nothing is sent until the looper runs the posted query.
		assertTrue(messages().isEmpty());
		ShadowLooper.idleMainLooper();
		assertEquals("[{\"status\":205,\"key\":\"gem\",\"price\":\"$0.99\"}, {\"status\":205,\"key\":\"sword\",\"price\":\"$4.99\"}]",
				messages().toString());

		// Clears the log so the next messages() holds only the second call's output.
		ShadowLog.clear();
		// No looper idle follows, so the expected status 200 message listing the gem purchase must
		// be sent within the call itself.
		event.getNonCommitPurchaseItem(new ArrayList<String>());
		assertEquals(List.of(gemMessage(200)).toString(), messages().toString());

		assertTrue(event.ResetProductList());
		// mInventory is package-visible on PurchaseEvent, which lets the test see the cleared
		// listings.
		assertTrue(event.mInventory.getAllSkuDetails().isEmpty());
	}

	@Test
	public void paidPurchaseIsSentRetriedAndConsumed() throws Exception {
		PurchaseEvent event = start(new PaidBilling());
		// Before any purchase flow, retrying the gem returns false.
		assertFalse(event.retryNonCommitPurchaseItem("gem"));
		event.purchaseItem(7, "gem");
		// The signed gem result is fed back under the request code the activity actually launched
		// with.
		finishPurchase(Activity.RESULT_OK, GEM, gemSignature);
		assertTrue(event.retryNonCommitPurchaseItem("gem"));
		assertFalse(event.retryNonCommitPurchaseItem("sword"));
		// By this point two identical status 210 messages listing the gem are expected, and the
		// sword retry adds none.
		assertEquals(List.of(gemMessage(210), gemMessage(210)).toString(), messages().toString());

		event.consumePurchaseItem("gem");
		ShadowLooper.idleMainLooper();
		// The gem's token reaches the service, after which the gem can no longer be retried.
		assertEquals(List.of("token-gem"), consumed);
		assertFalse(event.retryNonCommitPurchaseItem("gem"));
	}

	@Test
	public void failedPurchasesReportCancelOrError() throws Exception {
		PurchaseEvent event = start(new InAppBillingStandIn(activity, catalogue));
		event.purchaseItem(7, "gem");
		// A result under request code 8 is expected to send nothing.
		shadowOf(activity).callOnActivityResult(8, Activity.RESULT_CANCELED, null);
		finishPurchase(Activity.RESULT_CANCELED, null, null);
		event.purchaseItem(7, "gem");
		// Gem data under the axe's signature fails verification.
		finishPurchase(Activity.RESULT_OK, GEM, sign(GEM.replace("gem", "axe")));
		// unknown is not sold, so getBuyIntent fails and the failure is reported at once, with no
		// activity result.
		event.purchaseItem(7, "unknown");
		List<JSONObject> sent = messages();
		// One message per attempt: the cancel gives 202, the failed check and the unsold item both
		// give 203, and the first and last name their SKU under db.
		assertEquals(3, sent.size());
		assertEquals(202, sent.get(0).getInt("status"));
		assertEquals("gem", sent.get(0).getString("db"));
		assertEquals(203, sent.get(1).getInt("status"));
		assertEquals(203, sent.get(2).getInt("status"));
		assertEquals("unknown", sent.get(2).getString("db"));
		// No inventory query ran in this test, and mInventory is expected to remain null.
		assertNull(event.mInventory);
	}

	@Test
	public void destroyingTheActivityUnbindsBilling() {
		start(new InAppBillingStandIn(activity, catalogue));
		controller.pause().stop().destroy();
		// onDestroy calls PurchaseEvent.Destroy, which is expected to unbind exactly the one
		// billing connection.
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	private PurchaseEvent start(InAppBillingStandIn billing) {
		if (billing != null)
			shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), billing);
		PurchaseEvent event = activity.InitPurchaseEvent(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		// Idling the looper delivers onServiceConnected, which Robolectric posts rather than
		// calling inside bindService.
		ShadowLooper.idleMainLooper();
		return event;
	}

	private void finishPurchase(int resultCode, String data, String signature) {
		Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
		// Uses the request code of the last startIntentSenderForResult, so tests need not know
		// what PurchaseEvent passes.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, result);
	}

	/** The message of the given status that lists the gem purchase. */
	private String gemMessage(int status) throws Exception {
		return new JSONObject("{\"status\":" + status + ",\"sku_list\":[{\"sku\":\"gem\",\"data\":" + GEM + ",\"sign\":\"" + gemSignature + "\"}]}").toString();
	}

	private static List<JSONObject> messages() throws Exception {
		List<JSONObject> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			messages.add(new JSONObject(item.msg.substring(item.msg.indexOf('{'))));
		return messages;
	}

	private String sign(String data) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes("UTF-8"));
		// Signed the way IabHelper verifies: SHA1withRSA over the UTF-8 bytes, then Base64 without
		// line breaks.
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}
}
