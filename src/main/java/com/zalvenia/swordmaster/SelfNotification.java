/*
 * Turns an intent carrying "type", "title" and "msg" extras into a status-bar notification that
 * opens UnityPlayerActivity when tapped. A missing or zero type shows nothing, and any exception
 * during building is swallowed.
 */
package com.zalvenia.swordmaster;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

public class SelfNotification extends IntentService {

	public SelfNotification() {
		super("SelfNotification");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent == null)
			return;
		
		try
		{
			int type = intent.getIntExtra("type", 0);
			// A type of 0 means there is nothing to show
			if(type != 0)
			{
				String title = intent.getStringExtra("title");
				String msg = intent.getStringExtra("msg");

				// The millisecond clock truncated to int serves as a request code that differs
				// between calls, and FLAG_ONE_SHOT lets the tap intent fire once.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
						new Intent(this, UnityPlayerActivity.class),
						PendingIntent.FLAG_ONE_SHOT);

				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (manager != null) { 
					NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this)
					.setContentTitle(title)
					.setContentText(msg)
					.setAutoCancel(true)
					.setColor(Color.argb(255, 183, 183, 183))
					.setVibrate(new long[]{0, 500})
					.setContentIntent(pendingIntent);

					String pkgName = getApplicationContext().getPackageName();
					if(getResources() != null)
						notiBuilder.setSmallIcon(getResources().getIdentifier("ic_stat_ic_notification", "drawable", pkgName));
					// Fixed id 0 means each new notification replaces the previous one.
					manager.notify(0, notiBuilder.build());
				}
			}
		}
		catch(Exception e)
		{
		}
	}
}
