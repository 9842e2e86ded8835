package com.zalvenia.swordmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingStandIn;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Plays the hosts: Android launches the game, the device sells two items, Unity's scripts call. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"),
				new InAppBillingStandIn(activity, Map.of("gems", "$0.99", "sword", "$4.99")));

		// The private half is discarded, so no purchase in this run could pass signature
		// verification.
		byte[] key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
		PurchaseEvent purchases = activity.InitPurchaseEvent(Base64.encodeToString(key, Base64.NO_WRAP));
		ShadowLooper.idleMainLooper();
		System.out.println("IsBillingSupport: " + purchases.IsBillingSupport());
		for (int i = 0; i < 2; i++) {
			// crown is not in the catalogue; the query runs twice, each posted and finished before
			// the next.
			purchases.getNonCommitPurchaseItem(new ArrayList<>(List.of("gems", "sword", "crown")));
			ShadowLooper.idleMainLooper();
		}
		purchases.purchaseItem(1001, "gems");
		// Cancels the gem flow with code 1001, the code given to purchaseItem.
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
		// Buying crown fails at getBuyIntent, since the catalogue lacks it.
		purchases.purchaseItem(1001, "crown");
		System.out.println("retryNonCommitPurchaseItem: " + purchases.retryNonCommitPurchaseItem("gems"));
		System.out.println("ResetProductList: " + purchases.ResetProductList());

		Intent remind = new Intent().putExtra("type", 1).putExtra("title", "Stamina").putExtra("msg", "Full again");
		Robolectric.buildService(SelfNotification.class, remind).create().startCommand(0, 1);
		for (android.os.Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		Notification posted = shadowOf(activity.getApplication().getSystemService(NotificationManager.class)).getNotification(0);
		System.out.println("Notification: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / "
				+ posted.extras.getString(Notification.EXTRA_TEXT) + " -> " + shadowOf(posted.contentIntent).getSavedIntent().getComponent());
	}
}
