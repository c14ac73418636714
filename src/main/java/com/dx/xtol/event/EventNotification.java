/*
 * Posts a status-bar notification each time this receiver gets a broadcast. Tapping the
 * notification opens the XTOL activity, and its body text depends on whether the current hour is
 * 12.
 */
package com.dx.xtol.event;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dx.util.Logger;
import com.dx.xtol.DK.R;
import com.dx.xtol.DK.XTOL;

import java.util.Calendar;

public class EventNotification extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Logger.warn("Corwin", "[XTOL] EventNotification onReceive");

		NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notify = new Notification(R.drawable.icon, context.getResources().getString(R.string.notify_tile), 0);
		
		Intent finalIntent = new Intent(context, XTOL.class);
		finalIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 1122, so the new
		// intent replaces it.
		PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 1122, finalIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// The noon notification gets its own text
		Calendar c = Calendar.getInstance();    
		c.setTimeInMillis(System.currentTimeMillis());
		String content;
		// HOUR_OF_DAY runs 0–23 in local time, so any time from 12:00 to 12:59 picks the first
		// text; e.g. 12:45 gives notify_content_1 and 13:00 gives notify_content_2.
		if( c.get(Calendar.HOUR_OF_DAY) == 12 )
		{
			content = context.getResources().getString(R.string.notify_content_1);
		}else
		{
			content = context.getResources().getString(R.string.notify_content_2);
		}
		notify.setLatestEventInfo(context, context.getResources().getString(R.string.notify_tile), content, pendingIntent);
		// Auto-cancel removes the notification once the user taps it.
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		// Cancelling id 1122 before notifying leaves a single notification, replacing the previous
		// one.
		notifyMgr.cancel(1122);
		notifyMgr.notify(1122, notify);
	}

}
