/*
 * Starts the SelfNotification service with different intent extras and checks what the
 * notification manager received: type 1 with a title and message posts a notification with that
 * title and text, the app's small icon and a tap intent that opens UnityPlayerActivity, while an
 * intent without a type posts nothing.
 */
package com.zalvenia.swordmaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SelfNotificationTest {
	@Test
	public void postsTheNotificationOpeningTheGame() {
		run(new Intent().putExtra("type", 1).putExtra("title", "Energy").putExtra("msg", "Full"));
		Notification posted = notifications().getNotification(0);
		assertEquals("Energy", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Full", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_stat_ic_notification, posted.getSmallIcon().getResId());
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void typeZeroPostsNothing() {
		// The intent carries no type extra, which this test treats as type 0.
		run(new Intent().putExtra("title", "Energy"));
		assertEquals(0, notifications().size());
	}

	private void run(Intent intent) {
		Robolectric.buildService(SelfNotification.class, intent).create().startCommand(0, 1);
		// Every looper is idled, so any work the service posted, on the main looper or another,
		// runs before the checks.
		for (android.os.Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}
}
